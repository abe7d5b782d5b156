/*
 * Exercises SubCondition through expressions: event names, property comparisons, accumulated sums
 * with clear, day windows measured against the first-start timestamp, occurrence counts and
 * rejected formats. The tests share LocalStorage.instance, so the ones that depend on the
 * first-start time set it first.
 */
package com.norvomex.sdk.core.track.reframe

import com.norvomex.sdk.base.storage.LocalStorage
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SubConditionTest {
    //每个测试用新的 reEvent，存储文件里以前运行的状态不影响结果
    private val reEvent = "test-${System.nanoTime()}"

    private fun condition(expression: String) = SubCondition.format(reEvent, 0, expression)

    @Test
    fun eventName() {
        val login = condition("login")
        assertFalse(login.isMeet("pay"))
        assertTrue(login.isMeet("login"))
    }

    @Test
    fun propertyRules() {
        val pay = condition("pay[amount]>=5")
        assertFalse(pay.isMeet("pay"))
        assertFalse(pay.isMeet("pay", mapOf("price" to 9)))
        assertFalse(pay.isMeet("pay", mapOf("amount" to 4)))
        // The bound is inclusive: 4 fails and 5 meets >=5.
        assertTrue(pay.isMeet("pay", mapOf("amount" to 5)))
        //没有事件名：任意事件
        val level = condition("[level]=gold")
        assertFalse(level.isMeet("any", mapOf("level" to "silver")))
        assertTrue(level.isMeet("any", mapOf("level" to "gold")))
        assertTrue(condition("[vip]=true").isMeet("any", mapOf("vip" to true)))
    }

    @Test
    fun accumulateAndClear() {
        val pay = condition("pay[amount]++>100")
        assertFalse(pay.isMeet("pay", mapOf("amount" to 60)))
        // The sum builds up: 60 alone fails, and 60+50=110 exceeds 100.
        assertTrue(pay.isMeet("pay", mapOf("amount" to 50)))
        pay.clear()
        // After clear the sum restarts, so 60 fails again.
        assertFalse(pay.isMeet("pay", mapOf("amount" to 60)))
    }

    @Test
    fun daysWindow() {
        val tenDaysAgo = System.currentTimeMillis() - 10L * SubCondition.ONE_DAY
        LocalStorage.instance.encodeLong("_first_start_timestamp", tenDaysAgo)
        // With the first start ten days back, the 7d expression fails and the 30d one meets.
        assertFalse(condition("login|>=7d1").isMeet("login"))
        assertTrue(condition("login|>=30d1").isMeet("login"))
    }

    @Test
    fun countRule() {
        LocalStorage.instance.encodeLong("_first_start_timestamp", System.currentTimeMillis())
        val login = condition("login|>=7d3")
        assertFalse(login.isMeet("login"))
        assertFalse(login.isMeet("pay"))
        assertFalse(login.isMeet("login"))
        // The pay at 168 is not counted, so the third login is what meets; after that, pay meets
        // too.
        assertTrue(login.isMeet("login"))
        assertTrue(login.isMeet("pay"))
    }

    @Test
    fun formatRefuses() {
        // A count rule without an event name and a property without a comparison are both
        // rejected.
        assertFailsWith<IllegalArgumentException> { condition("|>=7d3") }
        assertFailsWith<IllegalArgumentException> { condition("pay[amount]") }
    }
}

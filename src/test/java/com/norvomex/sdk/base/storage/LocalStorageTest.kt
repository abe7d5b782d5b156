/*
 * Checks that values and the first-start timestamp persist across LocalStorage instances on one
 * file.
 */
package com.norvomex.sdk.base.storage

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class LocalStorageTest {
    @Test
    fun keptAcrossRuns() {
        val file = File("target/restart-storage.properties").apply { delete() }
        val first = LocalStorage(file)
        first.encodeDouble("total", 2.5)
        val second = LocalStorage(file)
        assertEquals(2.5, second.decodeDouble("total"))
        // The defaults differ, so a missing key on either side fails the comparison.
        assertEquals(first.decodeLong("_first_start_timestamp", 0), second.decodeLong("_first_start_timestamp", -1))
    }
}

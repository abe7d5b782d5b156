/*
 * Parses an expression of the form name[property]rule|daterule into a condition and answers, event
 * by event, whether it is met. Counters, running sums and a met flag are kept in LocalStorage
 * under keys hashed from the condition's identity, so results carry across instances built from
 * the same expression. Instances come only from format(). Once isMeet records true, it keeps
 * returning true until clear() removes the stored keys.
 */
package com.norvomex.sdk.core.track.reframe

import com.norvomex.sdk.base.storage.LocalStorage

/*
    单个逻辑条件：事件名[属性]属性条件|日期条件
  */
class SubCondition private constructor() {
    /**
     * Part of every storage key, together with index, so that equal sub-expressions under
     * different owners keep separate state.
     */
    private var reEvent: String = ""
    /**
     * Also part of the storage key, so the same text at two positions keeps separate counters.
     */
    var index: Int = 0
    private var eventName: String? = null
    private var property: PropertyCondition? = null       //property & param property   -> true & false
    private var date: DateCondition? = null               //days        -> true & false

    /*
        逻辑条件 销毁
      */
    fun clear(){
        // Removes all three persisted values, so the next isMeet starts with no sticky result,
        // count or sum; any storage exception is ignored.
        try {
            LocalStorage.instance.removeValueForKey(formatKey("meet-times"))
            LocalStorage.instance.removeValueForKey(formatKey("accumulate-value"))
            LocalStorage.instance.removeValueForKey(formatKey("record-status"))
        }catch (e:Exception){}
    }

    /**
     * With no date part, or days equal to 0, there is no limit. Otherwise the day number counts
     * from the first start, with the first day as 1: a start 36 hours ago gives 129600000 /
     * 86400000 = 1 by integer division, plus 1, so 2, which passes when days is at least 2. If no
     * first start timestamp is stored, the default is now, so the day number is 1.
     */
    private fun compareDate(): Boolean {
        date?.run {
            if (this.days == 0) return true          //无限制
            val first = LocalStorage.instance.decodeLong("_first_start_timestamp", System.currentTimeMillis())
            val distance = (System.currentTimeMillis() - first) / ONE_DAY + 1
            return if (distance > this.days) false else true
        } ?: return true
    }

    /**
     * A null or empty event name matches every event.
     */
    private fun compareEventName(eventName:String):Boolean{
        return if(this.eventName.isNullOrEmpty()) true
         else eventName == this.eventName
    }

    private fun compareProperty(propertys:Map<String,Any>? = null): Boolean {
        property?.run {
            if (propertys==null || !propertys.containsKey(this.property)) return false
            val proValue = propertys[this.property]
            // For "=" the stored value is the text after "=", so it is compared to the event value's
            // text.
            if(this.operation == "="){
                return this.value == proValue.toString()
            }else if(this.operation == "++>" || this.operation == "++<"){
                // The running sum is saved before the comparison, so each matching event adds to
                // it whether or not it crosses the limit: with ++>100 and values 40 then 70, the
                // sums are 40 (false) and 110 (true).
                val beat = proValue.toString().toDouble()
                val standard = this.value.toString().toDouble()
                //累加属性值并保存
                val accumulatekey = formatKey("accumulate-value")
                val result = LocalStorage.instance.decodeDouble(accumulatekey) + beat
                LocalStorage.instance.encodeDouble(accumulatekey,result)
                return when (this.operation) {
                    "++>" -> {
                        result > standard
                    }
                    "++<" -> {
                        result < standard
                    }
                    else -> false
                }
            }
            val beat = proValue.toString().toDouble()
            val standard = this.value.toString().toDouble()
            return when (this.operation) {
                ">=" -> beat >= standard
                "<=" -> {
                    beat <= standard
                }
                ">" -> {
                    beat > standard
                }
                "<" -> {
                    beat < standard
                }
                else -> false
            }
        } ?: return true
    }

    /**
     * Builds the identity text and returns its hashCode as the key, e.g. reEvent r, index 0, event
     * buy, no property and subKey record-status gives "r-0-buy--record-status".
     */
    private fun formatKey(subKey:String):String{
        val propertyKey = this.property?.let { "${it.property}-${it.operation}" } ?: ""
        val format = "$reEvent-$index-${this.eventName ?: ""}-$propertyKey-$subKey"
        return format.hashCode().toString()
    }

    /*
        返回 是否满足条件
      */
    fun isMeet(event:String,propertys:Map<String,Any>? = null): Boolean {
        // A stored true short-circuits every later check, including the date window.
        val recordkey = formatKey("record-status")
        if(loadRecordedState(recordkey)){
            return true
        }
        // The && short-circuits, so the property sum only grows for events that already pass the
        // date and name checks.
        if (compareDate() && compareEventName(event) && compareProperty(propertys)) {
            date?.run {
                // With days equal to 0 the date part adds no count, so the first match is recorded
                // as met.
                if(this.days == 0){
                    recordStatus(recordkey,true)
                    return true
                }
                // Counts matching events. With ">=" and times 3, the third match gives 3 and is
                // met. With "<" and times 3, the first match gives 1 and is met at once.
                val mettimeskey = formatKey("meet-times")
                val result = LocalStorage.instance.decodeInt(mettimeskey) + 1
                LocalStorage.instance.encodeInt(mettimeskey,result)
                val times = this.times
                val rst = when (this.operation) {
                    "=" -> result == times
                    ">=" -> result >= times
                    "<=" -> result <= times
                    ">" -> result > times
                    "<" -> result < times
                    else -> false
                }
                // A false result is stored too, but loadRecordedState only short-circuits on true,
                // so later events are still evaluated.
                recordStatus(recordkey,rst)
                return rst
            }
            // Without a date part the first full match is recorded as met.
            recordStatus(recordkey,true)
            return true
        } else {
            return false
        }
    }

    private fun loadRecordedState(recordkey:String): Boolean {
        return LocalStorage.instance.decodeBoolean(recordkey,false)
    }

    private fun recordStatus(recordkey:String,value:Boolean){
        LocalStorage.instance.encodeBoolean(recordkey,value)
    }


    companion object {
        /**
         * Milliseconds per day, used as the divisor in compareDate.
         */
        const val ONE_DAY = 1000 * 60 * 60 * 24

        /**
         * Example: "buy[price]>=100|>=7d3" gives event buy, property price with ">=" and 100, and
         * DateCondition(">=", 7, 3) from the text split at "d".
         */
        fun format(reEvent:String, index:Int,expression: String): SubCondition {
            val startIndex = expression.indexOf("[")
            val endIndex = expression.indexOf("]")
            // Points to the end of the rule part: the "|" if there is one, otherwise the end of
            // the text.
            val firstIndex = expression.indexOf("|").run {
                if (this == -1) {
                    expression.length
                } else {
                    this
                }
            }
            val condition = SubCondition()
            condition.reEvent = reEvent
            condition.index = index
            if(startIndex != -1){
                // With brackets the event name is the text before "["; without them it is the text
                // before "|". It may be empty when a property is given.
                condition.eventName = expression.substring(0,startIndex)
            }else{
                condition.eventName = expression.substring(0,firstIndex)
            }

            val propertyConditionString: String?
            val propertyRuleString: String?
            if (startIndex != endIndex && startIndex != -1) {             //[xxxx]
                propertyConditionString = expression.substring(startIndex + 1, endIndex)
                // The rule is the text between "]" and "|", e.g. ">=100".
                propertyRuleString = expression.substring(endIndex + 1, firstIndex)
            } else {
                propertyConditionString = null
                propertyRuleString = null
            }
            //没有 "|" 时日期条件为空
            val pointDateString = if (firstIndex < expression.length) {
                expression.substring(firstIndex + 1, expression.length)
            } else {
                ""
            }
            //属性条件、事件名 至少存在一个
            if (propertyConditionString.isNullOrEmpty()) {
                if (condition.eventName.isNullOrEmpty()) {
                    throw IllegalArgumentException("$expression-->事件名、属性同时不存在!!!")
                }
            }
            if (!propertyConditionString.isNullOrEmpty()) {
                if (propertyRuleString.isNullOrEmpty()) {
                    throw IllegalArgumentException("$expression-->属性条件 缺失!!!")
                }
                // The two-character prefixes are tested before ">", "<" and "=", so ">=5" is not
                // read as ">" followed by "=5". If the number does not parse, property stays null
                // and compareProperty later returns true.
                if (propertyRuleString.startsWith("++>")) {
                    val durationCount =
                        propertyRuleString.replace("++>", "").toFloatOrNull()
                    if (durationCount != null) {
                        condition.property = PropertyCondition(
                            propertyConditionString,
                            "++>",
                            durationCount
                        )
                    }
                } else if (propertyRuleString.startsWith("++<")) {
                    val durationCount =
                        propertyRuleString.replace("++<", "").toFloatOrNull()
                    if (durationCount != null) {
                        condition.property = PropertyCondition(
                            propertyConditionString,
                            "++<",
                            durationCount
                        )
                    }
                } else if (propertyRuleString.startsWith(">=")) {
                    val durationCount =
                        propertyRuleString.replace(">=", "").toFloatOrNull()
                    if (durationCount != null) {
                        condition.property = PropertyCondition(
                            propertyConditionString,
                            ">=",
                            durationCount
                        )
                    }
                } else if (propertyRuleString.startsWith("<=")) {
                    val durationCount =
                        propertyRuleString.replace("<=", "").toFloatOrNull()
                    if (durationCount != null) {
                        condition.property = PropertyCondition(
                            propertyConditionString,
                            "<=",
                            durationCount
                        )
                    }
                } else if (propertyRuleString.startsWith(">")) {
                    val durationCount =
                        propertyRuleString.replace(">", "").toFloatOrNull()
                    if (durationCount != null) {
                        condition.property = PropertyCondition(
                            propertyConditionString,
                            ">",
                            durationCount
                        )
                    }
                } else if (propertyRuleString.startsWith("<")) {
                    val durationCount =
                        propertyRuleString.replace("<", "").toFloatOrNull()
                    if (durationCount != null) {
                        condition.property = PropertyCondition(
                            propertyConditionString,
                            "<",
                            durationCount
                        )
                    }
                } else if (propertyRuleString.startsWith("=")) {
                    // The value is kept as text. Every "=" is removed, not just the first, so
                    // "=a=b" becomes "ab".
                    condition.property = PropertyCondition(
                        propertyConditionString,
                        "=",
                        propertyRuleString.replace("=", "")
                    )
                }
            }
            // The date part uses the same prefix order. A prefix outside these five leaves date
            // null, so only the name and property checks apply.
            if (pointDateString.isNotEmpty()) {
                if(pointDateString.startsWith(">=")){
                    val value = pointDateString.replace(">=","").split("d")
                    // The text after the operator must be two integers joined by "d", e.g. "7d3"
                    // gives 7 and 3.
                    condition.date = DateCondition(">=",value[0].toInt(),value[1].toInt())
                }else if(pointDateString.startsWith("<=")){
                    val value = pointDateString.replace("<=","").split("d")
                    condition.date = DateCondition("<=",value[0].toInt(),value[1].toInt())
                }else if(pointDateString.startsWith(">")){
                    val value = pointDateString.replace(">","").split("d")
                    condition.date = DateCondition(">",value[0].toInt(),value[1].toInt())
                }else if(pointDateString.startsWith("<")){
                    val value = pointDateString.replace("<","").split("d")
                    condition.date = DateCondition("<",value[0].toInt(),value[1].toInt())
                }else if(pointDateString.startsWith("=")){
                    val value = pointDateString.replace("=","").split("d")
                    condition.date = DateCondition("=",value[0].toInt(),value[1].toInt())
                }
            }
            return condition
        }
    }
}

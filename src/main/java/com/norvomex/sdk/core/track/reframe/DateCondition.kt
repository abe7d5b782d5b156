package com.norvomex.sdk.core.track.reframe

/*
    日期条件：操作符、天数（0 为无限制）、次数
  */
class DateCondition(val operation: String, val days: Int, val times: Int)

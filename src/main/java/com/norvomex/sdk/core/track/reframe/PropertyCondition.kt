package com.norvomex.sdk.core.track.reframe

/*
    属性条件：属性名、操作符、比较值（数值规则为 Float，"=" 为文本）
  */
class PropertyCondition(val property: String, val operation: String, val value: Any)

/*
 * Parses a condition from the first argument and prints, for each later event argument, whether it
 * is met.
 */
import com.norvomex.sdk.core.track.reframe.SubCondition

/*
    示例：第一个参数为条件表达式，其后每个参数为一个事件 name,key=value,...
    能解析为数字的值按数字传入；逐个打印事件及 isMeet 结果
  */
fun main(args: Array<String>) {
    val condition = SubCondition.format("example", 0, args[0])
    for (event in args.drop(1)) {
        val parts = event.split(",")
        val propertys = parts.drop(1).associate {
            val (key, value) = it.split("=", limit = 2)
            // Int is tried before Double: "5" gives 5, "2.5" gives 2.5, and "gold" stays text.
            key to (value.toIntOrNull() ?: value.toDoubleOrNull() ?: value)
        }
        println("$event -> ${condition.isMeet(parts[0], propertys)}")
    }
}

/*
 * Conversion lambdas passed as the cast of CastField subclasses, bridging Int and Long.
 */
package unnamed

object DefaultTemplates {
  val stringConverter: (value: Any) -> String = { it as String }
  /**
   * A Long such as 5L narrows with toInt, keeping the low 32 bits; any other non-Int type throws
   * ClassCastException.
   */
  val intConverter: (value: Any) -> Int = { if (it is Long) it.toInt() else it as Int }
  val intListConverter: (value: Any) -> List<Int> = { (it as List<Number>).map { number -> number.toInt() } }
  val longConverter: (value: Any) -> Long = { if (it is Int) it.toLong() else it as Long }
}

package unnamed

object Defaults {
    /**
     * No conversion: the raw value is taken as it is, and a value of another type throws
     * ClassCastException, which the field ignores.
     */
    inline fun <reified T> none(): (Any) -> T = { it as T }
}

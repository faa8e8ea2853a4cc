package cloud.zalvimex.adapter.core

// One typed SQL parameter. The variant carries the SQL type, so callers never guess
// conversions: a "5" stays text, 5 is an integer, 5.0 is a real.
sealed class SqlParam {
    data class Text(val value: String) : SqlParam()
    data class Integer(val value: Long) : SqlParam()
    data class Real(val value: Double) : SqlParam()
    data class Bool(val value: Boolean) : SqlParam()
    /**
     * Null binds as SQL NULL through bindArgs, never as the text "null".
     */
    data object Null : SqlParam()
}

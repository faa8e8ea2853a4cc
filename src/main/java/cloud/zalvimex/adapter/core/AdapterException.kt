package cloud.zalvimex.adapter.core

/** An error with a short snake_case code, such as bad_sql, and a message a person can read. */
class AdapterException(val code: String, message: String) : Exception(message)

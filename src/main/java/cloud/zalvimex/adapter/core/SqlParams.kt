/*
 * Turns the "params" array of a JSON request payload into typed SqlParam values, and then into the
 * string-or-null array that a SQL bind call takes. parse walks the array in order, parseOne picks
 * the variant from the JSON kind, and numberParam splits numbers into Integer or Real by their
 * literal text. Each rejection is an AdapterException with code "bad_sql" and a 1-based position
 * in its message.
 */
package cloud.zalvimex.adapter.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object SqlParams {
    // Parses the optional "params" array from a decoded request payload, in order.
    @Throws(AdapterException::class)
    fun parse(payload: JsonObject): List<SqlParam> {
        // A missing key and an explicit JSON null both mean no parameters, so the caller gets an
        // empty list rather than an error.
        if (!payload.has("params") || payload["params"].isJsonNull) return emptyList()
        val params = payload["params"]
        if (!params.isJsonArray) {
            throw AdapterException("bad_sql", "SQL params must be a list.")
        }
        return params.asJsonArray.mapIndexed { index, raw -> parseOne(raw, index) }
    }

    private fun parseOne(raw: JsonElement, index: Int): SqlParam {
        if (raw.isJsonNull) return SqlParam.Null
        // Arrays and objects are refused; index + 1 turns the zero-based position into the count a
        // user sees, so the third element is reported as param 3.
        if (!raw.isJsonPrimitive) {
            throw AdapterException("bad_sql", "SQL param ${index + 1} must be text, a number, true, false, or null.")
        }
        val primitive = raw.asJsonPrimitive
        return when {
            primitive.isBoolean -> SqlParam.Bool(primitive.asBoolean)
            primitive.isString -> SqlParam.Text(primitive.asString)
            primitive.isNumber -> numberParam(primitive, index)
            else -> throw AdapterException("bad_sql", "SQL param ${index + 1} must be text, a number, true, false, or null.")
        }
    }

    private fun numberParam(primitive: JsonPrimitive, index: Int): SqlParam {
        // Gson keeps the number's source text, so "30", "30.0", and "3e1" are
        // distinguishable here before any numeric conversion loses that width.
        val literal = primitive.asString
        // Any dot or exponent marks a real, so "30.0" and "3e1" both become Real(30.0), while "30"
        // goes on to the integer path.
        if (literal.any { it == '.' || it == 'e' || it == 'E' }) {
            val value = primitive.asDouble
            if (value.isInfinite() || value.isNaN()) {
                throw AdapterException("bad_sql", "SQL param ${index + 1} must be a finite number.")
            }
            return SqlParam.Real(value)
        }
        // A whole literal past the Long range, such as 9223372036854775808, throws
        // NumberFormatException and is reported as not a whole number.
        return try {
            SqlParam.Integer(literal.toLong())
        } catch (error: NumberFormatException) {
            throw AdapterException("bad_sql", "SQL param ${index + 1} is not a whole number.")
        }
    }

    // Converts typed params to bind args: null stays null, numbers become their
    // text form, and booleans become "1" or "0".
    fun bindArgs(params: List<SqlParam>): Array<String?> =
        params.map { param ->
            when (param) {
                is SqlParam.Null -> null
                is SqlParam.Text -> param.value
                is SqlParam.Integer -> param.value.toString()
                is SqlParam.Real -> {
                    if (param.value.isInfinite() || param.value.isNaN()) {
                        throw AdapterException("bad_sql", "SQL numbers must be finite.")
                    }
                    param.value.toString()
                }
                is SqlParam.Bool -> if (param.value) "1" else "0"
            }
        }.toTypedArray()
}

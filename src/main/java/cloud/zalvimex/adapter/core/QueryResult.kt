/*
 * Holds a query's column names alongside its rows of nullable cell values.
 */
package cloud.zalvimex.adapter.core

data class QueryResult(
    val columns: List<String>,
    val rows: List<List<Any?>>
)

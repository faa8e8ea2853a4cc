/*
 * Vets one SQL string before it runs and returns the single statement to use. check rejects
 * oversized text and null characters, then uses splitStatements to cut the text at semicolons
 * outside quotes and comments, and requires exactly one piece. keywords then lists that piece's
 * bare words in upper case, ignoring quoted text and comments. The first word must suit the
 * caller: checkQuery allows SELECT or WITH, and checkExecute allows writes and transaction
 * control. Banned words are refused anywhere, and queries also refuse any write word.
 */
package cloud.zalvimex.adapter.core

object SqlGuard {
    private val queryStarts = setOf("SELECT", "WITH")
    private val executeStarts = setOf(
        "INSERT", "UPDATE", "DELETE", "REPLACE",
        "CREATE", "DROP", "ALTER",
        "BEGIN", "COMMIT", "ROLLBACK", "SAVEPOINT", "RELEASE"
    )
    private val banned = setOf(
        "ATTACH", "DETACH", "PRAGMA", "VACUUM",
        "REINDEX", "ANALYZE", "LOAD_EXTENSION"
    )
    private val writes = setOf(
        "INSERT", "UPDATE", "DELETE", "REPLACE", "DROP", "ALTER", "CREATE", "ATTACH"
    )

    fun checkQuery(sql: String): String = check(sql, allowWrites = false)
    fun checkExecute(sql: String): String = check(sql, allowWrites = true)

    private fun check(sql: String, allowWrites: Boolean): String {
        if (sql.length > 20000) {
            throw AdapterException("bad_sql", "SQL is longer than 20000 characters.")
        }
        if (sql.any { it.code == 0 }) {
            throw AdapterException("bad_sql", "SQL contains a null character.")
        }
        val statements = splitStatements(sql)
        // Text with no statement at all, such as ";" or only a comment, fails here too, because
        // empty pieces are never added.
        if (statements.size != 1) {
            throw AdapterException("bad_sql", "Only one SQL statement is allowed.")
        }
        val stmt = statements[0]
        val words = keywords(stmt)
        // Reached when the statement has no bare letters, for example "123" or "'abc'".
        if (words.isEmpty()) {
            throw AdapterException("bad_sql", "SQL is empty.")
        }
        val first = words.first()
        val allowed = if (allowWrites) executeStarts else queryStarts
        if (first !in allowed) {
            throw AdapterException("bad_sql", "SQL statement $first is not allowed.")
        }
        // Banned words are refused in both modes and at any position, not only at the start.
        val bad = words.firstOrNull { it in banned }
        if (bad != null) {
            throw AdapterException("bad_sql", "SQL statement $bad is not allowed.")
        }
        if (!allowWrites) {
            // This catches writes behind an allowed start, such as WITH x AS (SELECT 1) DELETE
            // FROM t.
            val write = words.firstOrNull { it in writes }
            if (write != null) {
                throw AdapterException("bad_sql", "A query cannot contain $write.")
            }
        }
        // splitStatements does not copy comments, so the returned text is trimmed and has none.
        return stmt
    }

    /**
     * Quoted text, including doubled quotes like 'it''s', is copied whole, so a semicolon inside
     * it does not split the statement; for example "SELECT 'a;b'; ;" yields just "SELECT 'a;b'".
     */
    internal fun splitStatements(sql: String): List<String> {
        val statements = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        val n = sql.length
        var quote: Char? = null
        while (i < n) {
            val c = sql[i]
            if (quote != null) {
                current.append(c)
                if (c == quote) {
                    // A doubled quote is an escape; bracketed names have no such form.
                    if (quote != ']' && i + 1 < n && sql[i + 1] == quote) {
                        current.append(sql[i + 1])
                        i += 2
                        continue
                    }
                    quote = null
                }
                i += 1
                continue
            }
            when {
                c == '\'' || c == '"' || c == '`' -> {
                    quote = c
                    current.append(c)
                }
                c == '[' -> {
                    quote = ']'
                    current.append(c)
                }
                c == '-' && i + 1 < n && sql[i + 1] == '-' -> {
                    var end = sql.indexOf('\n', i)
                    // An unterminated line comment runs to the end of the text, and i stops on the
                    // newline, so that newline is still copied as whitespace.
                    if (end < 0) end = n
                    i = end
                    continue
                }
                c == '/' && i + 1 < n && sql[i + 1] == '*' -> {
                    val end = sql.indexOf("*/", i + 2)
                    if (end < 0) {
                        throw AdapterException("bad_sql", "SQL comment is not closed.")
                    }
                    i = end + 2
                    continue
                }
                c == ';' -> {
                    val statement = current.toString().trim()
                    if (statement.isNotEmpty()) {
                        statements.add(statement)
                    }
                    current.clear()
                }
                else -> current.append(c)
            }
            i += 1
        }
        if (quote != null) {
            throw AdapterException("bad_sql", "SQL quote is not closed.")
        }
        val rest = current.toString().trim()
        if (rest.isNotEmpty()) {
            statements.add(rest)
        }
        return statements
    }

    /**
     * Words are runs of letters and underscores, so update_time stays UPDATE_TIME and never
     * matches UPDATE, while digits split a run: x1y gives X and Y.
     */
    internal fun keywords(sql: String): List<String> {
        val words = mutableListOf<String>()
        val current = StringBuilder()
        fun flush() {
            if (current.isNotEmpty()) {
                words.add(current.toString().uppercase())
                current.clear()
            }
        }
        var i = 0
        val n = sql.length
        var quote: Char? = null
        while (i < n) {
            val c = sql[i]
            if (quote != null) {
                if (c == quote) {
                    if (quote != ']' && i + 1 < n && sql[i + 1] == quote) {
                        i += 2
                        continue
                    }
                    quote = null
                }
                i += 1
                continue
            }
            when {
                c == '\'' || c == '"' || c == '`' -> {
                    flush()
                    quote = c
                }
                c == '[' -> {
                    flush()
                    quote = ']'
                }
                c == '-' && i + 1 < n && sql[i + 1] == '-' -> {
                    flush()
                    val end = sql.indexOf('\n', i)
                    // A line comment with no newline ends the text, so the words gathered so far
                    // are final.
                    if (end < 0) return words
                    i = end + 1
                    continue
                }
                c == '/' && i + 1 < n && sql[i + 1] == '*' -> {
                    flush()
                    val end = sql.indexOf("*/", i + 2)
                    if (end < 0) {
                        throw AdapterException("bad_sql", "SQL comment is not closed.")
                    }
                    i = end + 2
                    continue
                }
                // Quoted text never reaches here, so SELECT * FROM t WHERE note = 'drop' gives no
                // DROP.
                c.isLetter() || c == '_' -> current.append(c)
                else -> flush()
            }
            i += 1
        }
        flush()
        return words
    }
}

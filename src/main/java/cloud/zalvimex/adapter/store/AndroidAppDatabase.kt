package cloud.zalvimex.adapter.store

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram

import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.QueryResult
import cloud.zalvimex.adapter.core.SqlGuard
import cloud.zalvimex.adapter.core.SqlParam
import cloud.zalvimex.adapter.core.SqlParams

import java.io.File

/**
 * One SQLite database per app id, in that app's own folder. Each is opened once and kept open, so
 * a transaction begun in one bridge call can be committed or rolled back in a later one.
 */
class AndroidAppDatabase(private val root: File) {
    private val open = HashMap<String, SQLiteDatabase>()
    private val changing = setOf("INSERT", "UPDATE", "DELETE", "REPLACE")

    fun query(appId: String, sql: String, params: List<SqlParam>): QueryResult {
        val args = SqlParams.bindArgs(params)
        val cursor = database(appId).rawQueryWithFactory(
            { _, driver, table, query -> query.bind(args); SQLiteCursor(driver, table, query) },
            sql,
            null,
            null,
        )
        return cursor.use {
            val rows = mutableListOf<List<Any?>>()
            while (it.moveToNext()) {
                rows.add((0 until it.columnCount).map { column -> cell(it, column) })
            }
            QueryResult(it.columnNames.toList(), rows)
        }
    }

    /** Only INSERT, UPDATE, DELETE and REPLACE change rows; SQLite keeps the last such count. */
    fun execute(appId: String, sql: String, params: List<SqlParam>): Int {
        val args = SqlParams.bindArgs(params)
        return database(appId).compileStatement(sql).use { statement ->
            statement.bind(args)
            if (SqlGuard.keywords(sql).firstOrNull() in changing) {
                statement.executeUpdateDelete()
            } else {
                statement.execute()
                0
            }
        }
    }

    @Synchronized
    private fun database(appId: String): SQLiteDatabase {
        val dir = StorageLayout.appDir(root, appId)
        return open.getOrPut(dir.name) {
            if (!dir.isDirectory && !dir.mkdirs()) {
                throw AdapterException("db_io", "Could not create the database for ${dir.name}.")
            }
            SQLiteDatabase.openOrCreateDatabase(File(dir, "app.db"), null)
        }
    }

    /** Null binds as SQL NULL, every other value as its text. */
    private fun SQLiteProgram.bind(args: Array<String?>) {
        args.forEachIndexed { index, value ->
            if (value == null) bindNull(index + 1) else bindString(index + 1, value)
        }
    }

    private fun cell(cursor: Cursor, column: Int): Any? = when (cursor.getType(column)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(column)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(column)
        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(column)
        else -> cursor.getString(column)
    }
}

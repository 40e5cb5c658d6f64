/*
 * Thin wrappers over SQLiteDatabase that work on one table at a time. Column-value pairs become
 * ContentValues for insert and update. Select returns a query builder whose final query runs
 * through db.query. Update takes two steps: update() only collects the values, and nothing is
 * written until the optional where() and then execute() are called.
 */
package db.query

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Insert, select, update and delete on one table, with values given as column to value pairs.
 */
object DbOps {

    /**
     * Supplies the database to SqlQueryBuilder: its runQuery passes all nine arguments unchanged
     * to SQLiteDatabase.query.
     */
    private class DbQueryBuilder(private val db: SQLiteDatabase, table: String) : SqlQueryBuilder(table) {
        override fun runQuery(
            distinct: Boolean, table: String, columns: Array<String>, selection: String?,
            selectionArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?, limit: String?
        ): Cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
    }

    class UpdateQueryBuilder(
        private val db: SQLiteDatabase,
        private val table: String,
        private val values: ContentValues
    ) {
        /**
         * Stays null until where() is called; execute() then passes a null where clause, which
         * SQLite applies to every row of the table.
         */
        private var selection: String? = null

        fun where(selection: String): UpdateQueryBuilder {
            this.selection = selection
            return this
        }

        /** @return the number of rows changed */
        fun execute(): Int = db.update(table, values, selection, null)
    }

    /**
     * Maps each pair by the value's runtime type: null stays SQL NULL, true and false become 1 and
     * 0, and any other type, say a Short 5, is stored as its text "5".
     */
    private fun contentValues(values: Array<out Pair<String, Any?>>) = ContentValues().apply {
        for ((key, value) in values) {
            when (value) {
                null -> putNull(key)
                is String -> put(key, value)
                is Int -> put(key, value)
                is Long -> put(key, value)
                is Double -> put(key, value)
                is Float -> put(key, value)
                is Boolean -> put(key, if (value) 1 else 0)
                is ByteArray -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }

    /** @return the new row id; throws when the row can't be inserted */
    fun insert(db: SQLiteDatabase, table: String, vararg values: Pair<String, Any?>): Long =
        db.insertOrThrow(table, null, contentValues(values))

    /**
     * Each call adds the columns to a fresh builder, so two selects never share state.
     */
    fun select(db: SQLiteDatabase, table: String, vararg columns: String): SqlQueryBuilder =
        DbQueryBuilder(db, table).addColumns(*columns)

    fun selectAll(db: SQLiteDatabase, table: String): SqlQueryBuilder = DbQueryBuilder(db, table)

    fun update(db: SQLiteDatabase, table: String, vararg values: Pair<String, Any?>) =
        UpdateQueryBuilder(db, table, contentValues(values))

    /** @return the number of rows deleted */
    fun delete(db: SQLiteDatabase, table: String, whereClause: String): Int = db.delete(table, whereClause, null)
}

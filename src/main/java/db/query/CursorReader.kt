/*
 * Reads a query's first row into a column-name map for a RowMapper; it never closes the cursor,
 * which stays with the caller.
 */
package db.query

import android.database.Cursor

object CursorReader {
    /**
     * Maps the cursor's first row, or gives null when there is none.
     */
    fun <T> read(cursor: Cursor, mapper: RowMapper<T>): T? {
        if (!cursor.moveToFirst()) return null
        val row = HashMap<String, Any?>()
        for (i in 0 until cursor.columnCount) {
            // Every integer comes out as a Long and every real as a Double, whatever its declared
            // width; a repeated column name keeps the last value.
            row[cursor.getColumnName(i)] = when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                else -> null
            }
        }
        return mapper.map(row)
    }
}

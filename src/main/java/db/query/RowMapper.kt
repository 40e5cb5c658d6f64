/*
 * Callers implement this to turn CursorReader's column map into one value.
 */
package db.query

/**
 * Builds a value from one row, given as column name to value (Long, Double, String, ByteArray or null).
 */
interface RowMapper<T> {
    fun map(columns: Map<String, Any?>): T
}

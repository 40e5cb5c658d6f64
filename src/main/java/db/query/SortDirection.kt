/*
 * Ascending or descending order for a sorted query.
 */
package db.query

enum class SortDirection { ASC, DESC }

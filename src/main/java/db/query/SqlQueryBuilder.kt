/*
 * Collects the parts of a SQL SELECT through chained calls and hands them to a subclass's
 * runQuery, which returns a Cursor. The builder methods append columns, group-by terms and
 * order-by terms, and they set at most one selection. query() joins the lists with ", " and passes
 * selection args only when whereArgs supplied them. read runs the query, gives the cursor to a
 * block, and closes it afterwards.
 */
package db.query

import android.database.Cursor
import app.errors.MessageException

abstract class SqlQueryBuilder(private val tableName: String) {
	private val columns = arrayListOf<String>()
	private var distinct: Boolean = false

	private val groupBy = arrayListOf<String>()
	private var having: String? = null
	private val orderBy = arrayListOf<String>()
	private var hasSelection: Boolean = false
	private var hasSelectionArgs: Boolean = false
	private var selection: String? = null
	private var selectionArgs: Array<String>? = null

	private var limit: String? = null

	fun addColumns(vararg column: String): SqlQueryBuilder {
		columns.addAll(column)
		return this
	}

	fun groupBy(groupByStatement: String): SqlQueryBuilder {
		this.groupBy.add(groupByStatement)
		return this
	}

	/**
	 * Only DESC adds a suffix, so orderBy("name", DESC) followed by orderBy("id", any other
	 * direction) yields "name DESC, id".
	 */
	fun orderBy(columnName: String, sortDirection: SortDirection): SqlQueryBuilder {
		var name = columnName
		if (sortDirection == SortDirection.DESC)
			name += " DESC"

		this.orderBy.add(name)
		return this
	}

	fun where(selection: String): SqlQueryBuilder {
		// A builder takes a single selection, so a second where or whereArgs call throws.
		if (hasSelection)
			throw MessageException("Query selection was already applied.")
		else {
			this.hasSelection = true
			// Clearing the flag makes query() pass null args.
			this.hasSelectionArgs = false
			this.selection = selection
		}

		return this
	}

	fun whereArgs(selection: String, vararg args: Pair<String, Any?>): SqlQueryBuilder {
		if (hasSelection)
			throw MessageException("Query selection was already applied.")
		else {
			this.hasSelection = true
			this.hasSelectionArgs = true
			this.selection = formatSelection(selection, *args)
			this.selectionArgs = selectionValues(selection, *args)
		}

		return this
	}

	fun query(): Cursor {
		// Empty group-by or order-by lists join to "" rather than null.
		return runQuery(
			distinct = distinct,
			table = tableName,
			columns = columns.toTypedArray(),
			selection = if (hasSelection) selection else null,
			selectionArgs = if (hasSelection && hasSelectionArgs) selectionArgs else null,
			groupBy = groupBy.joinToString(", "),
			orderBy = orderBy.joinToString(", "),
			having = having,
			limit = limit
		)
	}

	protected abstract fun runQuery(
		distinct: Boolean,
		table: String,
		columns: Array<String>,
		selection: String?,
		selectionArgs: Array<String>?,
		groupBy: String?,
		having: String?,
		orderBy: String?,
		limit: String?
	): Cursor

	fun <T> read(block: (Cursor) -> T): T {
		val cursor = query()
		try {
			return block(cursor)
		} finally {
			// Exceptions thrown while closing are dropped, so they cannot replace the block's
			// result or its exception.
			try {
				cursor.close()
			} catch (_: Exception) {
			}
		}
	}
}

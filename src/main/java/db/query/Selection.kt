/*
 * Turns named {name} placeholders into SQLite ? parameters. Both functions scan with the same
 * pattern, so the SQL text and the argument array stay in the same order.
 */
package db.query

private val placeholder = Regex("\\{([^}]+)\\}")

private fun argMap(args: Array<out Pair<String, Any?>>) = args.toMap()

/**
 * Replaces each {name} of the selection by a ? parameter; [selectionValues] gives their values.
 */
fun formatSelection(selection: String, vararg args: Pair<String, Any?>): String {
    val values = argMap(args)
    return placeholder.replace(selection) {
        // A name with no matching pair fails here rather than at query time.
        if (!values.containsKey(it.groupValues[1])) throw IllegalArgumentException("No value for ${it.value}")
        "?"
    }
}

/**
 * The values of the {name} placeholders of the selection, in order, as bound parameters.
 */
fun selectionValues(selection: String, vararg args: Pair<String, Any?>): Array<String> {
    val values = argMap(args)
    return placeholder.findAll(selection).map {
        // true binds as "1", the same way DbOps stores it; 2.5 binds as "2.5".
        when (val v = values[it.groupValues[1]]) {
            is Boolean -> if (v) "1" else "0"
            else -> v.toString()
        }
    }.toList().toTypedArray()
}

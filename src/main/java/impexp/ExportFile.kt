/*
 * Supplies the fixed file name suggested when the user creates an export.
 */
package impexp

/**
 * The name offered for a new export document.
 */
object ExportFile {
    fun defaultName(): String = "cards.bdd"
}

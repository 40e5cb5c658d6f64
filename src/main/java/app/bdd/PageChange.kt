package app.bdd

/**
 * A change of the pages: type 1 = page appended (pageIndex the new last one), 2 = trailing page
 * removed (pageIndex the removed one), 3 = content of page pageIndex changed (-1 = every page).
 */
class PageChange(val type: Int, val pageIndex: Int)

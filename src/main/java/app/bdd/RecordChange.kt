package app.bdd

import model.CardRecord

/**
 * A change of one card: -1 inserted, -2 updated, -3 removed from its page, -4 added to its new
 * page, -5 deleted.
 */
class RecordChange(val type: Int, val card: CardRecord)

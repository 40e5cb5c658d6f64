/*
 * Stores card records in the wallet table and reads them back by id, value, view index and owner.
 * Each method runs one DbOps statement, or two for delete, inside a database.use block and reads
 * the cursor inside that block. A record's id field tracks whether it is stored: negative before
 * insert, then set from the inserted row id. Instances come only through the companion's
 * SingletonHolder, built from a Context.
 */
package app.coupon

import android.content.Context
import android.database.DatabaseUtils
import android.graphics.Bitmap
import app.util.SingletonHolder
import db.query.CursorReader
import db.query.DbOps
import db.query.RowMapper
import db.query.SortDirection
import model.CardRecord

class WalletStore private constructor(context: Context) {
    private val database = DatabaseFactory.create(context)

    fun insertRecord(rec: CardRecord) {
        // A negative id marks a record not yet stored, so
        // inserting an already stored record is rejected.
        if (rec.id >= 0) throw IllegalArgumentException("Record id is set")
        val id = database.use { db ->
            DbOps.insert(
                db = db,
                table = "wallet",
                "NAME" to rec.title,
                "VALUE" to rec.number,
                "FORMAT" to rec.format,
                "VALIDITY" to rec.validity,
                "LOGO" to rec.filePath,
                "OWNER" to rec.owner,
                "VIEW_INDEX" to rec.sortIndex
            )
        }
        // From here the record counts as stored, so a second insertRecord call throws and
        // updateRecord accepts it.
        rec.id = id.toInt()
    }

    val countRecords: Int
        get() = database.use { db -> DatabaseUtils.queryNumEntries(db, "wallet").toInt() }

    /**
     * Returns the ids of every record with this view index, sorted by NAME ascending. The result
     * is an empty array when none match.
     */
    fun getIdsByViewIndex(viewIndex: Int): IntArray {
        return database.use { db ->
            DbOps.select(db, "wallet", "ID")
                .where("VIEW_INDEX = $viewIndex")
                .orderBy("NAME", SortDirection.ASC)
                .read { cursor ->
                    cursor.moveToFirst()
                    // Each element reads the current row and then advances, so the moveToFirst
                    // above is needed. Three rows give [row0, row1, row2].
                    IntArray(cursor.count) {
                        val id = cursor.getInt(0)
                        cursor.moveToNext()
                        id
                    }
                }
        }
    }

    /**
     * Returns null when no row has this id.
     */
    fun getNameById(id: Int): String? {
        return database.use { db ->
            DbOps.select(db, "wallet", "NAME")
                .where("ID = $id")
                .read { cursor ->
                    if (!cursor.moveToNext()) null else cursor.getString(0)
                }
        }
    }

    /**
     * The value is passed as a named argument, not spliced into the SQL. Returns -1 when no record
     * has it, or the first match's id if several do.
     */
    fun getIdByValue(value: String): Int {
        return database.use { db ->
            DbOps.select(db, "wallet", "ID")
                .whereArgs("VALUE = {cardValue}", "cardValue" to value)
                .read { cursor ->
                    if (!cursor.moveToNext()) -1 else cursor.getInt(0)
                }
        }
    }

    /**
     * Returns -1 for an empty table, so callers can use the result plus one as the next free
     * index, which starts at 0.
     */
    fun getMaxViewIndex(): Int {
        return database.use { db ->
            DbOps.select(db, "wallet", "MAX(VIEW_INDEX)")
                .read { cursor ->
                    cursor.moveToFirst()
                    // MAX over no rows is one row holding NULL.
                    if (cursor.count == 0 || cursor.isNull(0)) -1 else cursor.getInt(0)
                }
        }
    }

    fun getOwners(): Array<String> {
        return database.use { db ->
            DbOps.select(db, "wallet", "OWNER")
                .groupBy("OWNER")
                .orderBy("OWNER", SortDirection.ASC)
                .read { cursor ->
                    cursor.moveToFirst()
                    // GROUP BY yields one row per distinct OWNER. Null and empty names are dropped
                    // after reading, so owners "", "A", "A" and "B" give [A, B].
                    Array(cursor.count) {
                        val name = cursor.getString(0)
                        cursor.moveToNext()
                        name
                    }
                }
        }.filter { !it.isNullOrEmpty() }.toTypedArray()
    }

    fun getRecordById(id: Int): CardRecord? {
        return database.use { db ->
            DbOps.selectAll(db, "wallet")
                .where("ID = $id")
                .read { cursor ->
                    CursorReader.read(cursor, object : RowMapper<CardRecord> {
                        // Integer columns arrive as Long and are narrowed to Int. A null OWNER
                        // becomes "", while LOGO may stay null.
                        override fun map(columns: Map<String, Any?>): CardRecord {
                            val recordId = (columns["ID"] as Long).toInt()
                            return CardRecord(recordId).apply {
                                title = columns["NAME"] as String
                                number = columns["VALUE"] as String
                                format = columns["FORMAT"] as String
                                validity = columns["VALIDITY"] as Long
                                filePath = columns["LOGO"] as String?
                                owner = (columns["OWNER"] as String?) ?: ""
                                sortIndex = (columns["VIEW_INDEX"] as Long).toInt()
                            }
                        }
                    })
                }
        }
    }

    fun deleteRecord(id: Int) {
        // Only the wallet delete's result is kept, since it is the block's last expression.
        val count = database.use { db ->
            // Coupons linked to the card are removed before the card itself
            DbOps.delete(db, "coupons", "CARD = $id")
            DbOps.delete(db, "wallet", "ID = $id")
        }
        // A count other than 1 means no card had this id. The coupon rows for that id are deleted
        // before this check runs.
        if (count != 1) throw IllegalArgumentException("Delete error")
    }

    fun updateRecord(rec: CardRecord) {
        // Only a stored record, one with a non-negative id, can be updated. The update matches on
        // that id.
        if (rec.id < 0) throw IllegalArgumentException("Record id not set")
        val count = database.use { db ->
            DbOps.update(
                db = db,
                table = "wallet",
                "NAME" to rec.title,
                "VALUE" to rec.number,
                "FORMAT" to rec.format,
                "VALIDITY" to rec.validity,
                "LOGO" to rec.filePath,
                "OWNER" to rec.owner,
                "VIEW_INDEX" to rec.sortIndex
            ).where("ID = ${rec.id}").execute()
        }
        // A count of 0 means no row had this id.
        if (count != 1) throw IllegalArgumentException("Update error")
    }

    companion object : SingletonHolder<WalletStore, Context>(::WalletStore) {
        var bitmap: Bitmap? = null
    }
}

package app.coupon

import android.content.Context
import app.bdd.Coupon
import db.query.CursorReader
import db.query.DbOps
import db.query.RowMapper
import db.query.SortDirection
import app.util.SingletonHolder

/**
 * Instances come only from the companion, which hands ::CouponStore to SingletonHolder with a
 * Context argument.
 */
class CouponStore private constructor(context: Context) {
    private val db = DatabaseFactory.create(context)

    /**
     * A negative id marks an unsaved coupon, so -1 is accepted and 0 or above is rejected; on
     * success the generated row id, converted to Int, is written back into rec.id.
     */
    fun insert(rec: Coupon) {
        if (rec.id >= 0)
            throw IllegalArgumentException("Record id is set")

        rec.id = db.use { DbOps.insert(it,
            "coupons",
            "VALUE" to rec.value,
            "CARD" to rec.card,
            "FORMAT" to rec.format,
            "VALIDITY" to rec.validity,
            "AMOUNT" to rec.amount,
            "USED" to if (rec.used) 1 else 0,
            "NOTE" to rec.note
        ) }.toInt()
    }

    fun countByCard(card: Int) = db.use { DbOps.select(it,
        "coupons",
        "count(*)")
        .where("CARD = ${card}")
        .read {
            // count(*) yields one row, so the cursor is moved onto it before reading column 0.
            it.moveToFirst()
            it.getInt(0)
        }
    }

    /**
     * Returns the card's coupon ids ordered by earliest VALIDITY first; with no rows the array has
     * size 0 and the loop never reads.
     */
    fun getIdsByCard(card: Int): IntArray = db.use { DbOps.select(it,
        "coupons",
        "ID")
        .where("CARD = ${card}")
        .orderBy("VALIDITY", SortDirection.ASC)
        .read {
            it.moveToFirst();
            val ids = IntArray(it.count)
            for (i in ids.indices) {
                ids[i] = it.getInt(0)
                // Advancing after each read keeps ids[i] aligned with row i.
                it.moveToNext()
            }
            ids
        }
    }

    fun findIdByValue(value: String) = db.use { DbOps.select(it,
        "coupons",
        "ID")
        .whereArgs("VALUE = {couponValue}", "couponValue" to value)
        .read {
            // A fresh cursor sits before the first row, so moveToNext lands on the first match;
            // with no match the result is -1.
            when (it.moveToNext()) {
                true -> it.getInt(0)
                else -> -1
            }
        }
    }

    fun getCoupon(id: Int): Coupon? = db.use { DbOps.selectAll(it,
        "coupons")
        .where("ID = ${id}")
        .read { CursorReader.read(it, object : RowMapper<Coupon> {
            override fun map(columns: Map<String, Any?>): Coupon {
                val coupon = Coupon(
                    (columns["ID"] as Long).toInt(),
                    (columns["CARD"] as Long).toInt())
                coupon.value = columns["VALUE"] as String
                coupon.format = columns["FORMAT"] as String
                coupon.validity = columns["VALIDITY"] as Long
                coupon.amount = columns["AMOUNT"] as Double
                coupon.used = (columns["USED"] as Long) != 0L
                coupon.note = columns["NOTE"] as String
                return coupon
            }
        }) }
    }

    fun delete(id: Int) {
        // Exactly one deleted row counts as success; an unknown id deletes zero rows and throws.
        if (db.use { DbOps.delete(it,
            "coupons",
            "ID = $id") } == 1) return

        throw IllegalArgumentException("Delete error")
    }

    fun update(rec: Coupon) {
        if (rec.id < 0)
            throw IllegalArgumentException("Record id not set")

        // CARD is not written here, so an update never moves a coupon to another card.
        if (db.use { DbOps.update(it,
            "coupons",
            "VALUE" to rec.value,
            "FORMAT" to rec.format,
            "VALIDITY" to rec.validity,
            "AMOUNT" to rec.amount,
            "USED" to if (rec.used) 1 else 0,
            "NOTE" to rec.note)
            .where("ID = ${rec.id}")
            .execute() } == 1) return

        throw IllegalArgumentException("Update error")
    }

    /** Inserts a new coupon (negative id), else updates the stored one. */
    fun save(rec: Coupon) = if (rec.id < 0) insert(rec) else update(rec)

    companion object: SingletonHolder<CouponStore, Context>(::CouponStore)
}

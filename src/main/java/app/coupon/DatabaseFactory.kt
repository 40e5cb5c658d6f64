/*
 * Defines the SQLite schema for cards and coupons and hands out a single helper for the whole
 * process; callers reach the database through DatabaseFactory.create and then use.
 */
package app.coupon

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.util.SingletonHolder

/**
 * The one database of the app: the cards (`wallet`) and their coupons (`coupons`).
 */
class WalletDatabase(context: Context) : SQLiteOpenHelper(context, "wallet.db", null, 1) {

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet; coupons.CARD
     * holds a wallet ID by value, with no foreign key declared.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE wallet (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, " +
                "VALUE TEXT NOT NULL, FORMAT TEXT NOT NULL, VALIDITY INTEGER NOT NULL, LOGO TEXT, " +
                "OWNER TEXT, VIEW_INDEX INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE coupons (ID INTEGER PRIMARY KEY AUTOINCREMENT, CARD INTEGER NOT NULL, " +
                "VALUE TEXT NOT NULL, FORMAT TEXT NOT NULL, VALIDITY INTEGER NOT NULL, AMOUNT REAL NOT NULL, " +
                "USED INTEGER NOT NULL, NOTE TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Runs [block] on the open database and gives its result; the database stays open for the next
     * call. SQLiteDatabase serialises the calls of several threads.
     */
    fun <T> use(block: (SQLiteDatabase) -> T): T = block(writableDatabase)
}

/**
 * Built from the application context, so the helper does not keep an Activity alive; a context
 * passed on later calls is ignored.
 */
object DatabaseFactory : SingletonHolder<WalletDatabase, Context>({ WalletDatabase(it.applicationContext) }) {
    fun create(context: Context): WalletDatabase = get(context)
}

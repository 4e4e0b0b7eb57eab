/*
 * Wraps one SQLite file in a small JSON-oriented data layer. exec runs writes, query turns every
 * result row into a JSONObject, and one and long narrow that to the first row or its first value.
 * Schema setup runs through onConfigure, then onCreate or onUpgrade. Settings are key/value
 * strings built on exec and get, and tx groups several calls so they commit or roll back together.
 */
package com.quaroren.kiosk.server

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single SQLite store for the kiosk.
 * WAL mode allows concurrent reads while writes are in progress.
 */
class Db(context: Context) :
  SQLiteOpenHelper(context, NAME, null, VERSION) {

  /**
   * Runs on every connection open, before onCreate or onUpgrade, so the cascade from groups to
   * prizes is always enforced.
   */
  override fun onConfigure(db: SQLiteDatabase) {
    db.setForeignKeyConstraintsEnabled(true)
    db.enableWriteAheadLogging()
  }

  override fun onCreate(db: SQLiteDatabase) {
    listOf(
      "CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)",
      """CREATE TABLE groups (id INTEGER PRIMARY KEY, name TEXT NOT NULL, color TEXT, icon TEXT,
                 sort INTEGER DEFAULT 0, active INTEGER DEFAULT 1)""",
      """CREATE TABLE prizes (id INTEGER PRIMARY KEY, group_id INTEGER NOT NULL REFERENCES groups(id) ON DELETE CASCADE,
                 label TEXT NOT NULL, color TEXT, weight REAL DEFAULT 1, stock INTEGER, awarded INTEGER DEFAULT 0,
                 sort INTEGER DEFAULT 0, active INTEGER DEFAULT 1)""",
      """CREATE TABLE slides (id INTEGER PRIMARY KEY, type TEXT NOT NULL, title TEXT, media TEXT, data TEXT,
                 duration INTEGER DEFAULT 10, starts_at TEXT, ends_at TEXT, sort INTEGER DEFAULT 0, active INTEGER DEFAULT 1)""",
      """CREATE TABLE plays (id INTEGER PRIMARY KEY, phone TEXT NOT NULL, group_id INTEGER, group_name TEXT,
                 prize_id INTEGER, prize_label TEXT, claim_code TEXT, game TEXT, created_at TEXT DEFAULT (datetime('now')),
                 redeemed_at TEXT, sms_status TEXT, sms_detail TEXT, sms_at TEXT,
                 mode TEXT DEFAULT 'first', status TEXT DEFAULT 'active', replaces_id INTEGER)""",
      "CREATE INDEX plays_phone ON plays(phone)",
    ).forEach(db::execSQL)
    // Creates only the version-1 tables, then replays every migration from 1, so fresh and
    // upgraded installs end with the same columns; new columns belong in onUpgrade only.
    onUpgrade(db, 1, VERSION)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // The blocks are cumulative: a version-1 database runs both, and a version-2 database runs
    // only the second.
    if (oldVersion < 2) {
      listOf(
        "ALTER TABLE groups ADD COLUMN module TEXT DEFAULT 'prizes'",
        "ALTER TABLE prizes ADD COLUMN discount_type TEXT",
        "ALTER TABLE prizes ADD COLUMN discount_value REAL",
        "ALTER TABLE plays ADD COLUMN module TEXT DEFAULT 'prizes'",
        "ALTER TABLE plays ADD COLUMN name TEXT",
        "ALTER TABLE plays ADD COLUMN email TEXT",
        "ALTER TABLE plays ADD COLUMN marketing INTEGER DEFAULT 0",
        "ALTER TABLE plays ADD COLUMN discount_type TEXT",
        "ALTER TABLE plays ADD COLUMN discount_value REAL",
        "ALTER TABLE plays ADD COLUMN expires_at TEXT",
        "ALTER TABLE plays ADD COLUMN coupon_status TEXT",
        "ALTER TABLE plays ADD COLUMN coupon_detail TEXT",
        "ALTER TABLE plays ADD COLUMN coupon_attempts INTEGER DEFAULT 0",
        "ALTER TABLE plays ADD COLUMN email_status TEXT",
        "ALTER TABLE plays ADD COLUMN email_detail TEXT",
        "ALTER TABLE plays ADD COLUMN customer_status TEXT",
      ).forEach(db::execSQL)
    }
    if (oldVersion < 3) {
      listOf(
        "ALTER TABLE groups ADD COLUMN collection_id TEXT",
        "ALTER TABLE groups ADD COLUMN collection_title TEXT",
        "ALTER TABLE plays ADD COLUMN collection_id TEXT",
        "ALTER TABLE plays ADD COLUMN collection_title TEXT",
      ).forEach(db::execSQL)
    }
  }

  private val writable get() = writableDatabase

  /** Bind JSON-ish args (null / JSONObject.NULL / String / Number / Boolean). */
  private fun bind(st: SQLiteProgram, args: Array<out Any?>) {
    args.forEachIndexed { i, a ->
      val pos = i + 1
      when {
        a == null || a == JSONObject.NULL -> st.bindNull(pos)
        // Int, Long and Boolean are bound as integers (Boolean as 1 or 0); any other Number, such
        // as Short or BigDecimal, falls through to a double, and everything else is bound as its
        // string form.
        a is Boolean -> st.bindLong(pos, if (a) 1 else 0)
        a is Int -> st.bindLong(pos, a.toLong())
        a is Long -> st.bindLong(pos, a)
        a is Double -> st.bindDouble(pos, a)
        a is Float -> st.bindDouble(pos, a.toDouble())
        a is Number -> st.bindDouble(pos, a.toDouble())
        else -> st.bindString(pos, a.toString())
      }
    }
  }

  /** Execute a write; returns affected rows (or new id for INSERT). */
  fun exec(sql: String, vararg args: Any?): Long {
    writable.compileStatement(sql).use { st ->
      bind(st, args)
      // The check ignores leading whitespace and case, so "insert or replace ..." also returns the
      // row id rather than a change count.
      return if (sql.trimStart().startsWith("INSERT", true)) st.executeInsert()
      else st.executeUpdateDelete().toLong()
    }
  }

  /** All rows as JSONObjects; Boolean args are passed as "1" / "0". */
  fun query(sql: String, vararg args: Any?): JSONArray {
    val out = JSONArray()
    // Each argument is stringified, as rawQuery would, but bound through bind so that nulls stay
    // null; Booleans become "1"/"0" to match what bind writes for them.
    val strings = args.map { if (it is Boolean) (if (it) "1" else "0") else it?.toString() }.toTypedArray()
    writable.rawQueryWithFactory({ _, driver, table, q -> bind(q, strings); SQLiteCursor(driver, table, q) }, sql, null, null).use { c ->
      while (c.moveToNext()) out.put(row(c))
    }
    return out
  }

  fun one(sql: String, vararg args: Any?): JSONObject? =
    query(sql, *args).let { if (it.length() > 0) it.getJSONObject(0) else null }

  /**
   * Reads the first column of the first row whatever its name; for example, SELECT COUNT(*)
   * returning {"COUNT(*)":5} gives 5, while no row or a NULL value gives 0.
   */
  fun long(sql: String, vararg args: Any?): Long =
    one(sql, *args)?.let { it.optLong(it.keys().next(), 0) } ?: 0

  private fun row(c: Cursor): JSONObject = JSONObject().apply {
    for (i in 0 until c.columnCount) {
      // Values keep the cursor's storage type, and other types are read through getString; if two
      // columns share a name, the later one overwrites the earlier.
      put(c.getColumnName(i), when (c.getType(i)) {
        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
        else -> c.getString(i)
      })
    }
  }

  /** Run a block inside a transaction. */
  fun <T> tx(block: () -> T): T {
    val db = writable
    // The non-exclusive start lets WAL readers continue while this writer holds the lock.
    db.beginTransactionNonExclusive()
    // The transaction is marked successful only if block returns; an exception skips that, so
    // endTransaction rolls everything back and the exception propagates.
    return try { block().also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
  }

  // ---- settings ----
  fun get(key: String, def: String? = null): String? =
    writable.rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key))
      .use { if (it.moveToFirst()) it.getString(0) else def } ?: def

  /**
   * The value is stored through toString, null becomes SQL NULL, and any existing row for the key
   * is replaced.
   */
  fun set(key: String, value: Any?) {
    exec("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", key, value?.toString())
  }

  /**
   * Only the exact string "1" reads as true; a missing key or NULL value falls back to def.
   */
  fun flag(key: String, def: Boolean = false): Boolean = (get(key) ?: if (def) "1" else "0") == "1"

  /** Increment the content_version setting. */
  fun bump() { set("content_version", (get("content_version", "0")!!).toLong() + 1) }

  /** Flush the WAL into the main database file. */
  fun checkpoint() { writable.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() } }

  companion object {
    const val NAME = "kiosk.db"
    const val VERSION = 3
  }
}

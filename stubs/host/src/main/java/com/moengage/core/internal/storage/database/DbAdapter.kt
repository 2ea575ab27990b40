/* Stand-in for the host SDK (not the real one): the instance's SQLite database with its CARDS table. */
package com.moengage.core.internal.storage.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import com.moengage.core.internal.model.database.QueryParams

private const val CREATE_CARDS = "CREATE TABLE IF NOT EXISTS CARDS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    "card_id TEXT, category TEXT, campaign_state TEXT, visibility_status TEXT, last_updated_time INTEGER, " +
    "campaign_payload TEXT, is_pinned INTEGER, deletion_time INTEGER, is_new_card INTEGER, " +
    "is_deleted INTEGER, priority INTEGER)"

class DbAdapter(context: Context, name: String) {
    private val helper = object : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(CREATE_CARDS)
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private val db: SQLiteDatabase get() = helper.writableDatabase

    fun query(tableName: String, queryParams: QueryParams): Cursor? = query(
        tableName, queryParams.projection, queryParams.selection, queryParams.selectionArgs, queryParams.orderBy
    )

    fun query(
        tableName: String,
        projection: Array<String>,
        selection: String? = null,
        selectionArguments: Array<String>? = null,
        orderBy: String? = null
    ): Cursor? = db.query(tableName, projection, selection, selectionArguments, null, null, orderBy)

    fun insert(tableName: String, contentValues: ContentValues): Long = db.insert(tableName, null, contentValues)

    fun update(tableName: String, contentValues: ContentValues, selection: String?, selectionArguments: Array<String>?): Int =
        db.update(tableName, contentValues, selection, selectionArguments)

    fun delete(tableName: String, selection: String?, selectionArguments: Array<String>?): Int =
        db.delete(tableName, selection, selectionArguments)

    fun compileStatement(sql: String): SQLiteStatement = db.compileStatement(sql)
}

/*
 * Table, column and selection names of the cards table, and the helper that runs a block against
 * the instance's database.
 */
package com.moengage.cards.core.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteStatement
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.storage.database.DbAdapter

internal const val TABLE_CARDS = "CARDS"

internal const val COLUMN_COMMON_LAST_UPDATED_TIME = "last_updated_time"

internal object Columns {
    const val CARD_ID = "card_id"
    const val IS_NEW_CARD = "is_new_card"
    const val IS_PINNED = "is_pinned"
}

internal object CommonSelection {
    fun idSelection() = "${Columns.CARD_ID} = ?"

    fun categorySelection() = "category = ?"
}

internal object TimeSelection {
    /**
     * Cards with a deletion time, in seconds, before a time that the caller binds as the first
     * argument; [extraSelection] is added with AND.
     */
    @Suppress("UNUSED_PARAMETER")
    fun campaignDeletionTime(time: Long, extraSelection: String?): String =
        "deletion_time != -1 AND deletion_time < ?" + (extraSelection?.let { " AND $it" } ?: "")
}

internal const val removeExpiredCardsQuery = "DELETE FROM $TABLE_CARDS WHERE deletion_time != -1 AND deletion_time < ?"

internal class DbOperation(val database: DbAdapter) {
    fun compileStatement(sql: String): SQLiteStatement = database.compileStatement(sql)

    fun update(tableName: String, contentValues: ContentValues, selection: String, selectionArguments: Array<String>): Int =
        database.update(tableName, contentValues, selection, selectionArguments)
}

internal inline fun <T> Context.executeDbOperation(sdkInstance: SdkInstance, block: DbOperation.() -> T): T =
    DbOperation(StorageProvider.getDbAdapter(this, sdkInstance)).block()

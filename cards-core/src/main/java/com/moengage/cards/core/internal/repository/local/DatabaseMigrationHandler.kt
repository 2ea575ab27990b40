/*
 * Copies rows of the CARDS table from the unencrypted database into the encrypted one. Each side
 * has its own MarshallingHelper: the source helper turns a cursor row into a card entity, and the
 * target helper turns that entity into content values for the insert. Source rows are not removed.
 * Any thrown error is logged and stops the copy, and rows already inserted stay in the encrypted
 * database.
 */
package com.moengage.cards.core.internal.repository.local

import android.content.Context
import android.database.Cursor

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.PROJECTION_CARD

class DatabaseMigrationHandler(
    private val context: Context,
    private val unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DbAdapter,
    private val encryptedDbAdapter: DbAdapter
) {

    private val tag = "CardsCore_2.4.0_DatabaseMigrationHelper"

    internal fun migrate() {
        val unEncryptedMarshallingHelper = MarshallingHelper(context, unencryptedSdkInstance)
        val encryptedMarshallingHelper = MarshallingHelper(context, encryptedSdkInstance)
        // The cursor is declared outside the try so that the finally block can close it even when
        // the query or a row fails.
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log {
                "$tag migrateCardTable() : will migrate data"
            }
            cursor = unencryptedDbAdapter.query(
                "CARDS",
                QueryParams(PROJECTION_CARD, null)
            )
            // A null cursor or an empty table skips the loop entirely.
            if (cursor?.moveToFirst() == true) {
                do {
                    // A row that cannot be read is skipped; the rows after it are still copied.
                    val cardEntity =
                        unEncryptedMarshallingHelper.cardModelFromCursor(cursor) ?: continue
                    val contentValue =
                        encryptedMarshallingHelper.cardModelToContentValues(cardEntity)
                    encryptedDbAdapter.insert("CARDS", contentValue)
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log {
                "$tag migrateCardTable() : migration completed"
            }
        } catch (t: Throwable) {
            // Throwable is caught, so a failed insert ends the loop without undoing earlier
            // inserts.
            encryptedSdkInstance.logger.log(LogLevel.ERROR, t) { "$tag migrateCardTable() : " }
        } finally {
            cursor?.close()
        }
    }
}

/*
 * Keeps the cards of one SDK instance in two stores. The first is the cards table, written and
 * read through executeDbOperation, with MarshallingHelper turning rows to and from CardEntity. The
 * second is a SharedPreferences file for that instance, holding sync times, categories, the sync
 * interval, the show-all-tab flag, the sets of deleted and shown card ids, and a device id.
 * Visible-card reads keep only rows whose visibility_status is SHOW and whose is_deleted is 0, and
 * most list reads sort by last_updated_time, newest first. Most database methods catch exceptions,
 * log them and return an empty list, null, false or 0, so a failure looks the same to callers as
 * having no data.
 */
package com.moengage.cards.core.internal.repository.local

import android.content.Context
import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.model.SyncInterval
import com.moengage.cards.core.internal.repository.defaultSyncInterval
import com.moengage.cards.core.internal.repository.syncIntervalFromJson
import com.moengage.cards.core.internal.repository.syncIntervalToJson
import com.moengage.cards.core.model.CampaignState
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.model.network.BaseRequest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Each filter string ends in a space so it can be joined straight to "AND ...". For example, the
 * combined filter plus "AND is_new_card = 1" reads 'visibility_status = "SHOW"  AND is_deleted = 0
 * AND is_new_card = 1'.
 */
private const val VISIBILITY_STATUS_FILTER = "visibility_status = \"SHOW\" "
private const val DELETED_FILTER = "is_deleted = 0 "
/**
 * Matches rows that are both shown and not soft-deleted; these are the only rows the visible-card
 * reads return.
 */
private const val FILTER_HIDDEN_CARDS_AND_DELETED_CARDS = "$VISIBILITY_STATUS_FILTER AND $DELETED_FILTER"
/**
 * Most recently updated cards come first.
 */
private const val DEFAULT_SORT_ORDER = "last_updated_time DESC"

// Column order must match the indices read in MarshallingHelper.cardModelFromCursor().
private val PROJECTION = arrayOf(
    "_id",
    "card_id",
    "category",
    "campaign_state",
    "visibility_status",
    "last_updated_time",
    "campaign_payload",
    "is_pinned",
    "deletion_time",
    "is_new_card",
    "is_deleted",
    "priority"
)

/**
 * These keys live in the preferences file of the instance; clearData removes every key listed here
 * except the device id.
 */
private const val PREF_KEY_LAST_SYNC_TIME = "card_last_sync_time"
private const val PREF_KEY_CATEGORIES = "card_categories"
private const val PREF_KEY_SYNC_INTERVAL = "card_sync_interval"
private const val PREF_KEY_DELETED_CARDS = "card_deleted_ids"
private const val PREF_KEY_STATS_LAST_SYNC_TIME = "card_stats_last_sync_time"
private const val PREF_KEY_SHOW_ALL_TAB = "card_show_all_tab"
private const val PREF_KEY_SHOWN_CARDS = "card_shown_ids"
/**
 * Left out of clearData's removal list, so a generated device id survives a data clear.
 */
private const val PREF_KEY_DEVICE_UNIQUE_ID = "card_device_unique_id"

/**
 * A value of 0 means no sync has been stored yet.
 */
const val DEFAULT_LAST_SYNC_TIME = 0L
const val DEFAULT_LAST_STATS_SYNC_TIME = 0L
const val DEFAULT_SHOW_ALL_TAB_STATE = false

/**
 * Implements LocalRepository over the cards table and a preferences file named after the instance
 * id, so each SdkInstance keeps separate preferences.
 */
@Suppress("TooManyFunctions")
internal class LocalRepositoryImpl(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : LocalRepository {

    private val tag = "CardsCore_2.4.0_LocalRepositoryImpl"
    /**
     * Uses the same context and instance, so payload encryption follows that instance's settings.
     */
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    /**
     * Synchronized, so two batches on the same object never interleave. New cards are inserted
     * first, which also sets their row ids; updates follow, matched by card_id. An exception stops
     * the remaining items, but rows already written stay written.
     */
    @Synchronized
    override fun addOrUpdateCards(newCardList: List<CardEntity>, updateCardList: List<CardEntity>) {
        try {
            newCardList.forEach { cardEntity ->
                insertCard(cardEntity)
            }
            updateCardList.forEach { cardEntity ->
                val contentValues = marshallingHelper.cardModelToContentValues(cardEntity)
                context.executeDbOperation(sdkInstance) {
                    // The update is keyed by the card_id argument. Its ContentValues carry _id
                    // only when the entity's id is not -1.
                    update(TABLE_CARDS, contentValues, CommonSelection.idSelection(), arrayOf(cardEntity.cardId))
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag addOrUpdateCards() : " }
        }
    }

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    override fun insertCard(cardEntity: CardEntity): Long {
        val contentValues = marshallingHelper.cardModelToContentValues(cardEntity)
        val insertedRowId = context.executeDbOperation(sdkInstance) {
            database.insert(TABLE_CARDS, contentValues)
        }

        // A row id of -1 means the insert failed; such cards keep their old id.
        if (insertedRowId != -1L) {
            // Later calls to cardModelToContentValues for this entity will then include this _id.
            cardEntity.id = insertedRowId
        }
        return insertedRowId
    }

    /**
     * Returns the ids of rows matched by the deletion-time selection, with currentTime bound as
     * the argument. A set collapses duplicate ids, and an exception yields an empty set.
     */
    override fun getCampaignsEligibleForDeletion(currentTime: Long): Set<String> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor = database.query(
                    TABLE_CARDS, PROJECTION,
                    selection = TimeSelection.campaignDeletionTime(
                        currentTime,
                        null
                    ),
                    selectionArguments = arrayOf("$currentTime")
                )
                // Rows that fail to parse are dropped by cardListFromCursor, so their ids are not
                // returned.
                return marshallingHelper.cardListFromCursor(cursor).map { it.cardId }.toSet()
            }
            return emptySet()
        } catch (e: Exception) {
            sdkInstance.logger.log(
                1,
                e
            ) { "$tag getCampaignsEligibleForDeletion() : " }
            return emptySet()
        }
    }

    /**
     * An entity with id -1 was never stored, so the method returns false without touching the
     * database. The delete itself matches on card_id. It returns true only when exactly one row
     * was removed, so zero rows and duplicate rows both give false, even though duplicate rows are
     * still deleted.
     */
    override fun deleteCard(cardEntity: CardEntity): Boolean {
        try {
            if (cardEntity.id == -1L) {
                return false
            }
            val rowsDeleted = context.executeDbOperation(sdkInstance) {
                database.delete(TABLE_CARDS, CommonSelection.idSelection(), arrayOf(cardEntity.cardId))
            }
            return rowsDeleted == 1
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deleteCard() : " }
        }
        return false
    }

    /**
     * Returns visible cards whose is_new_card flag is 1, newest first.
     */
    override fun getNewCards(): List<CardEntity> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor = database.query(
                    TABLE_CARDS, PROJECTION,
                    selection = "${FILTER_HIDDEN_CARDS_AND_DELETED_CARDS}AND ${Columns.IS_NEW_CARD} = 1",
                    orderBy = "$COLUMN_COMMON_LAST_UPDATED_TIME DESC"
                )

                return marshallingHelper.cardListFromCursor(cursor)
            }
            return emptyList()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getNewCards() : " }
            return emptyList()
        }
    }

    /**
     * Returns visible pinned cards, newest first.
     */
    override fun getPinnedCards(): List<CardEntity> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor = database.query(
                    TABLE_CARDS, PROJECTION,
                    selection = "${FILTER_HIDDEN_CARDS_AND_DELETED_CARDS}AND ${Columns.IS_PINNED} = 1",
                    orderBy = DEFAULT_SORT_ORDER
                )
                return marshallingHelper.cardListFromCursor(cursor)
            }
            return emptyList()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getPinnedCards() : " }
            return emptyList()
        }
    }

    /**
     * Returns visible pinned cards of one category; the category is passed as the only selection
     * argument.
     */
    override fun getPinnedCardsForCategory(category: String): List<CardEntity> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor = database.query(
                    TABLE_CARDS, PROJECTION,
                    selection = "${FILTER_HIDDEN_CARDS_AND_DELETED_CARDS}AND ${CommonSelection.categorySelection()} AND ${Columns.IS_PINNED} = 1",
                    selectionArguments = arrayOf(category),
                    orderBy = DEFAULT_SORT_ORDER
                )
                return marshallingHelper.cardListFromCursor(cursor)
            }
            return emptyList()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getPinnedCardsForCategory() : " }
            return emptyList()
        }
    }

    /**
     * The flag is written into the SQL as 1 or 0 and the card id is bound to the single
     * placeholder. The method returns the number of rows changed, or 0 after an exception.
     */
    override fun updateNewCardState(cardId: String, state: Boolean): Int {
        try {
            val updateQuery =
                "UPDATE $TABLE_CARDS SET ${Columns.IS_NEW_CARD} = ${if (state) 1 else 0} WHERE ${Columns.CARD_ID} = ?"

            return context.executeDbOperation(sdkInstance) {
                compileStatement(updateQuery).apply { bindString(1, cardId) }.executeUpdateDelete()
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag updateNewCardState() : " }
        }
        return 0
    }

    /**
     * Reads card_id from every row, including hidden and deleted ones. toSet keeps the first
     * occurrence of each id in order, so [a, b, a] becomes [a, b].
     */
    override fun getCardIds(): List<String> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor =
                    database.query(
                        TABLE_CARDS,
                        arrayOf(Columns.CARD_ID)
                    )
                return marshallingHelper.cardIdListFromCursor(cursor).toSet().toList()
            }
            // Reached only when the block does not run; an empty list also stands in for a failed
            // query.
            return listOf()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getCardIds() : " }
            return listOf()
        }
    }

    /**
     * Writes only campaign_state (as JSON), is_pinned (1 or 0) and deletion_time for rows with
     * this card_id; other columns are unchanged. Returns the number of updated rows, or 0 after an
     * exception.
     */
    override fun updateCardState(
        cardId: String,
        campaignState: CampaignState,
        isPinned: Boolean,
        deletionTime: Long
    ): Int {
        try {
            val contentValues = marshallingHelper.campaignStateToContentValues(campaignState)
            contentValues.put(Columns.IS_PINNED, if (isPinned) 1 else 0)
            contentValues.put("deletion_time", deletionTime)
            return context.executeDbOperation(sdkInstance) {
                update(
                    TABLE_CARDS,
                    contentValues,
                    selection = CommonSelection.idSelection(),
                    selectionArguments = arrayOf(cardId)
                )
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag updateCardState() : " }
        }
        return 0
    }

    /**
     * Unlike the pinned queries, this one has no visibility or deletion filter, so hidden and
     * deleted cards are included.
     */
    override fun getCardsForCategory(category: String): List<CardEntity> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor =
                    database.query(
                        TABLE_CARDS,
                        PROJECTION,
                        CommonSelection.categorySelection(),
                        arrayOf(category),
                        orderBy = DEFAULT_SORT_ORDER
                    )
                // Duplicate card ids collapse to one entry: the key keeps its first position but
                // takes the value of the last row. For example, rows a(t=5), b(t=3), a(t=1) give
                // [a(t=1), b].
                return marshallingHelper.cardMapFromCursor(cursor).values.toList()
            }
            return emptyList()
        } catch (e: Exception) {
            sdkInstance.logger.log(
                1,
                e
            ) { "$tag getCardsForCategory() : " }
            return emptyList()
        }
    }

    /**
     * Binds time to the first placeholder of removeExpiredCardsQuery and returns the number of
     * rows removed, or 0 after an exception.
     */
    override fun removeExpiredCards(time: Long): Int {
        try {
            return context.executeDbOperation(sdkInstance) {
                compileStatement(removeExpiredCardsQuery).apply { bindLong(1, time) }.executeUpdateDelete()
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag removeExpiredCards() : " }
        }
        return 0
    }

    /**
     * Returns the first parsable row with this card_id, or null when there is none or the query
     * fails.
     */
    override fun getCardById(cardId: String): CardEntity? {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor = database.query(
                    TABLE_CARDS,
                    PROJECTION,
                    CommonSelection.idSelection(),
                    selectionArguments = arrayOf(cardId)
                )
                return marshallingHelper.cardListFromCursor(cursor).firstOrNull()
            }
            return null
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getCardById() : " }
        }
        return null
    }

    /**
     * The file name includes the instance id, so instances never share these keys.
     */
    private val preferences = context.getSharedPreferences(
        "moe_cards_${sdkInstance.instanceMeta.instanceId}",
        Context.MODE_PRIVATE
    )

    /**
     * Copies the stored set, because the set that SharedPreferences returns must not be modified.
     * A missing key gives an empty set.
     */
    private fun getStringSet(key: String): Set<String> = preferences.getStringSet(key, null)?.toSet() ?: emptySet()

    /**
     * Shared by getVisibleCards, getAllActiveCards and getCards. Returns shown, non-deleted cards,
     * newest first, and closes the cursor after parsing. Exceptions are not caught here.
     */
    private fun queryVisibleCards(): List<CardEntity> {
        context.executeDbOperation(sdkInstance) {
            val cursor = database.query(
                TABLE_CARDS, PROJECTION,
                selection = FILTER_HIDDEN_CARDS_AND_DELETED_CARDS,
                orderBy = DEFAULT_SORT_ORDER
            )
            return marshallingHelper.cardListFromCursor(cursor).also { cursor?.close() }
        }
    }

    /**
     * Returns every row, hidden and deleted ones included, keyed by card id in newest-first order.
     */
    override fun getAllCards(): Map<String, CardEntity> {
        context.executeDbOperation(sdkInstance) {
            val cursor = database.query(TABLE_CARDS, PROJECTION, orderBy = DEFAULT_SORT_ORDER)
            return marshallingHelper.cardMapFromCursor(cursor).also { cursor?.close() }
        }
    }

    override fun getUserUniqueId(): String? = CoreInternalHelper.getUserUniqueId(context, sdkInstance)

    /**
     * A delete with a null where-clause removes every card row. The preference keys are then
     * removed in one edit.
     */
    override fun clearData() {
        context.executeDbOperation(sdkInstance) { database.delete(TABLE_CARDS, null, null) }
        preferences.edit().apply {
            listOf(
                PREF_KEY_LAST_SYNC_TIME, PREF_KEY_CATEGORIES, PREF_KEY_SYNC_INTERVAL, PREF_KEY_DELETED_CARDS,
                PREF_KEY_STATS_LAST_SYNC_TIME, PREF_KEY_SHOW_ALL_TAB, PREF_KEY_SHOWN_CARDS
            ).forEach { remove(it) }
        }.apply()
    }

    /**
     * Stores the union with the ids already saved, so repeated calls add to the set and re-saving
     * an id changes nothing.
     */
    override fun saveDeletedCardId(cardIds: Set<String>) {
        preferences.edit().putStringSet(PREF_KEY_DELETED_CARDS, getDeletedCardIds() + cardIds).apply()
    }

    override fun getDeletedCardIds(): Set<String> = getStringSet(PREF_KEY_DELETED_CARDS)

    override fun clearDeletedIds() {
        preferences.edit().remove(PREF_KEY_DELETED_CARDS).apply()
    }

    override fun getVisibleCards(): List<CardEntity> = queryVisibleCards()

    /**
     * Categories are stored as a JSON array string; a missing key gives an empty list.
     */
    override fun getCategories(): List<String> {
        val categories = JSONArray(preferences.getString(PREF_KEY_CATEGORIES, null) ?: return emptyList())
        return (0 until categories.length()).map { categories.getString(it) }
    }

    override fun getAllActiveCards(): List<CardEntity> = queryVisibleCards()

    override fun isStorageAndAPICallEnabled(): Boolean = getSdkStatus().isEnabled

    /**
     * A random device id is created on the first call, persisted, and reused afterwards.
     */
    override fun getBaseRequest(): BaseRequest {
        val uniqueId = preferences.getString(PREF_KEY_DEVICE_UNIQUE_ID, null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit().putString(PREF_KEY_DEVICE_UNIQUE_ID, it).apply()
            }
        val queryParams = buildJsonObject {
            put("app_id", sdkInstance.instanceMeta.instanceId)
            put("os", "ANDROID")
        }
        return BaseRequest(sdkInstance.instanceMeta.instanceId, uniqueId, "ANDROID", queryParams)
    }

    /**
     * Parses the stored JSON; when nothing is stored, the default interval is returned.
     */
    override fun getSyncInterval(): SyncInterval =
        preferences.getString(PREF_KEY_SYNC_INTERVAL, null)?.let { syncIntervalFromJson(JSONObject(it)) }
            ?: defaultSyncInterval()

    override fun storeSyncInterval(syncInterval: SyncInterval) {
        preferences.edit().putString(PREF_KEY_SYNC_INTERVAL, syncIntervalToJson(syncInterval).toString()).apply()
    }

    override fun storeCategories(categories: JSONArray) {
        preferences.edit().putString(PREF_KEY_CATEGORIES, categories.toString()).apply()
    }

    override fun storeLastCardSyncTime(time: Long) {
        preferences.edit().putLong(PREF_KEY_LAST_SYNC_TIME, time).apply()
    }

    /**
     * Returns 0 until a sync time has been stored.
     */
    override fun getLastCardSyncTime(): Long = preferences.getLong(PREF_KEY_LAST_SYNC_TIME, DEFAULT_LAST_SYNC_TIME)

    override fun storeLastStatsSyncTime(time: Long) {
        preferences.edit().putLong(PREF_KEY_STATS_LAST_SYNC_TIME, time).apply()
    }

    /**
     * Returns 0 until a stats sync time has been stored.
     */
    override fun getLastStatsSyncTime(): Long =
        preferences.getLong(PREF_KEY_STATS_LAST_SYNC_TIME, DEFAULT_LAST_STATS_SYNC_TIME)

    override fun isShowAllTabEnabled(): Boolean =
        preferences.getBoolean(PREF_KEY_SHOW_ALL_TAB, DEFAULT_SHOW_ALL_TAB_STATE)

    override fun storeShowAllTabState(state: Boolean) {
        preferences.edit().putBoolean(PREF_KEY_SHOW_ALL_TAB, state).apply()
    }

    override fun getCards(): List<CardEntity> = queryVisibleCards()

    /**
     * Like saveDeletedCardId, this adds to the stored set instead of replacing it.
     */
    override fun storeShownCards(cardIds: Set<String>) {
        preferences.edit().putStringSet(PREF_KEY_SHOWN_CARDS, getShownCards() + cardIds).apply()
    }

    override fun getShownCards(): Set<String> = getStringSet(PREF_KEY_SHOWN_CARDS)

    override fun clearShownCards() {
        preferences.edit().remove(PREF_KEY_SHOWN_CARDS).apply()
    }

    /**
     * Reads the instance's current status on every call, so a change takes effect without
     * rebuilding this object.
     */
    override fun getSdkStatus(): SdkStatus = sdkInstance.sdkStatus

    override fun isSdkEnabled(): Boolean = getSdkStatus().isEnabled
}

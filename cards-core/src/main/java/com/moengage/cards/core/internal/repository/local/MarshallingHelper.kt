/*
 * Converts between CardEntity and rows of the cards table. Entities become ContentValues for
 * writes, and cursor rows in PROJECTION column order become entities again, with rows that fail to
 * parse skipped. The campaign payload goes through the encrypt and decrypt helpers according to
 * the instance's settings, and campaign state is stored as a JSON string. The cursor readers start
 * at the first row and leave closing the cursor to the caller.
 */
package com.moengage.cards.core.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.repository.campaignStateFromJson
import com.moengage.cards.core.internal.repository.campaignStateToJson
import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.VisibilityStatus
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.decryptValueIfRequired
import com.moengage.core.internal.storage.encryptValueIfRequired
import org.json.JSONObject

internal class MarshallingHelper(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {
    private val tag = "CardsCore_2.4.0_MarshallingHelper"

    /**
     * Note: Clients are responsible for closing the cursor after parsing.
     */
    fun cardListFromCursor(cursor: Cursor?): List<CardEntity> {
        val cards = ArrayList<CardEntity>()
        // A null cursor, or one with no rows (moveToFirst returns false), gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val card = cardModelFromCursor(cursor)
                if (card != null) {
                    cards.add(card)
                }
            } while (cursor.moveToNext())
        }

        return cards
    }

    /**
     * Reads column 0, so the query must select card_id first, as getCardIds does. Duplicate ids
     * are kept.
     */
    fun cardIdListFromCursor(cursor: Cursor?): List<String> {
        val idList = ArrayList<String>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0)
                idList.add(id)
            } while (cursor.moveToNext())
        }

        return idList
    }

    fun cardModelToContentValues(cardEntity: CardEntity): ContentValues {
        val contentValue = ContentValues()

        // An id of -1 marks an entity not yet inserted; leaving _id out lets the database assign
        // one.
        if (cardEntity.id != -1L) {
            contentValue.put("_id", cardEntity.id)
        }
        contentValue.put("card_id", cardEntity.cardId)
        contentValue.put("category", cardEntity.category)
        contentValue.put("campaign_state", campaignStateToJson(cardEntity.campaignState).toString())
        contentValue.put("visibility_status", cardEntity.visibilityStatus.name)
        contentValue.put("last_updated_time", cardEntity.lastUpdatedTime)
        // The payload is stored as the JSON string of campaignPayload, encrypted only when the
        // instance requires it.
        contentValue.put("campaign_payload", context.encryptValueIfRequired(sdkInstance, cardEntity.campaignPayload.toString()))
        contentValue.put("is_pinned", if (cardEntity.isPinned) 1 else 0)
        contentValue.put("deletion_time", cardEntity.deletionTime)
        contentValue.put("is_new_card", if (cardEntity.isNewCard) 1 else 0)
        contentValue.put("is_deleted", if (cardEntity.isDeleted) 1 else 0)
        contentValue.put("priority", cardEntity.priority)

        return contentValue
    }

    /**
     * Column indices must match PROJECTION. Any failure, such as an unknown visibility name,
     * invalid JSON or a failed decryption, is logged and returns null, so callers skip the row.
     */
    fun cardModelFromCursor(cursor: Cursor): CardEntity? {
        return try {
            CardEntity(
                id = cursor.getLong(0),
                cardId = cursor.getString(1),
                visibilityStatus = VisibilityStatus.valueOf(cursor.getString(4)),
                category = cursor.getString(2),
                lastUpdatedTime = cursor.getLong(5),
                campaignPayload = JSONObject(
                    context.decryptValueIfRequired(sdkInstance, cursor.getString(6))
                ),
                isPinned = cursor.getInt(7) == 1,
                campaignState = campaignStateFromJson(JSONObject(cursor.getString(3))),
                deletionTime = cursor.getLong(8),
                isNewCard = cursor.getInt(9) == 1,
                isDeleted = cursor.getInt(10) == 1,
                priority = cursor.getInt(11),
            )
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag cardModelFromCursor() : " }
            null
        }
    }

    /**
     * Creates a map of card id to card, keeping the order of the cursor rows.
     */
    fun cardMapFromCursor(cursor: Cursor?): Map<String, CardEntity> {
        // When a card id repeats, the later row's card replaces the value but the key keeps its
        // first position.
        val cardMap = LinkedHashMap<String, CardEntity>()

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val card = cardModelFromCursor(cursor)
                if (card != null) {
                    cardMap[card.cardId] = card
                }
            } while (cursor.moveToNext())
        }

        return cardMap
    }

    /**
     * Holds only the campaign_state column, so callers such as updateCardState add any other
     * columns themselves.
     */
    fun campaignStateToContentValues(campaignState: CampaignState): ContentValues {
        return ContentValues().apply {
            put("campaign_state", campaignStateToJson(campaignState).toString())
        }
    }
}

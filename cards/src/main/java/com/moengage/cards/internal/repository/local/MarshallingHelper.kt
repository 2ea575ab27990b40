/*
 * Converts card models to and from SQLite rows. A card is written as ContentValues keyed by column
 * name and read back by column position from a cursor. Campaign state and payload are stored as
 * JSON text, booleans as the integers 1 and 0, and the visibility status as its enum name. The
 * list and map readers walk the cursor from its first row and skip any row that fails to convert,
 * so one corrupt row drops out instead of stopping the read. The cursors belong to the callers,
 * and none of them is closed here.
 */
package com.moengage.cards.internal.repository.local

import android.content.ContentValues
import android.database.Cursor
import com.moengage.cards.internal.model.CardModel
import com.moengage.cards.internal.repository.campaignStateFromJson
import com.moengage.cards.internal.repository.campaignStateToJson
import com.moengage.cards.model.CampaignState
import com.moengage.cards.model.enums.VisibilityStatus
import com.moengage.core.internal.logger.Logger
import org.json.JSONObject

internal class MarshallingHelper {

    private val tag = "Cards_2.1.00_MarshallingHelper"

    fun cardModelToContentValues(cardModel: CardModel): ContentValues {
        val contentValue = ContentValues()
        // -1 marks a model with no row id, so _id is written only when the model already has one.
        if (cardModel.id != -1L) {
            contentValue.put("_id", cardModel.id)
        }
        contentValue.put("card_id", cardModel.cardId)
        contentValue.put("category", cardModel.category)
        // Stored as JSON text and read back through campaignStateFromJson in cardModelFromCursor.
        contentValue.put("campaign_state", campaignStateToJson(cardModel.campaignState).toString())
        contentValue.put("visibility_status", cardModel.visibilityStatus.name)
        contentValue.put("last_updated_time", cardModel.lastUpdatedTime)
        contentValue.put("campaign_payload", cardModel.campaignPayload.toString())
        contentValue.put("is_pinned", if (cardModel.isPinned) 1 else 0)
        contentValue.put("deletion_time", cardModel.deletionTime)
        contentValue.put("is_new_card", if (cardModel.isNewCard) 1 else 0)
        contentValue.put("is_deleted", if (cardModel.isDeleted) 1 else 0)
        contentValue.put("priority", cardModel.priority)

        return contentValue
    }

    // Column indices follow the layout of the cards table.
    fun cardModelFromCursor(cursor: Cursor): CardModel? =
        try {
            // The constructor order differs from the column order: column 4 (visibility) is passed
            // third, column 2 (category) fourth, and the state in column 3 eighth. A change to the
            // columns must be matched here.
            CardModel(
                cursor.getLong(0),
                cursor.getString(1),
                VisibilityStatus.valueOf(cursor.getString(4)),
                cursor.getString(2),
                cursor.getLong(5),
                JSONObject(cursor.getString(6)),
                cursor.getInt(7) == 1,
                campaignStateFromJson(JSONObject(cursor.getString(3))),
                cursor.getLong(8),
                cursor.getInt(9) == 1,
                cursor.getInt(10) == 1,
                cursor.getInt(11)
            )
        } catch (e: Exception) {
            // Any failure, such as an unknown visibility name or invalid JSON, returns null, and
            // the list and map readers skip that row.
            Logger.e("$tag cardModelFromCursor() : ", e)
            null
        }

    fun cardListFromCursor(cursor: Cursor?): List<CardModel> {
        val cardList = mutableListOf<CardModel>()
        // A null or empty cursor gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val cardModel = cardModelFromCursor(cursor)
                if (cardModel != null) {
                    cardList.add(cardModel)
                }
            } while (cursor.moveToNext())
        }
        return cardList
    }

    fun cardIdListFromCursor(cursor: Cursor?): List<String> {
        val idList = mutableListOf<String>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Reads only column 0, so the query behind this cursor must select the card id
                // first.
                idList.add(cursor.getString(0))
            } while (cursor.moveToNext())
        }
        return idList
    }

    fun cardMapFromCursor(cursor: Cursor?): Map<String, CardModel> {
        val cardMap = mutableMapOf<String, CardModel>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val cardModel = cardModelFromCursor(cursor)
                if (cardModel != null) {
                    // Keyed by cardId, so when two rows share a card id, the later row replaces
                    // the earlier one.
                    cardMap[cardModel.cardId] = cardModel
                }
            } while (cursor.moveToNext())
        }
        return cardMap
    }

    /**
     * Holds only the campaign_state column, for updates that change nothing else.
     */
    fun campaignStateToContentValues(campaignState: CampaignState): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("campaign_state", campaignStateToJson(campaignState).toString())
        return contentValues
    }
}

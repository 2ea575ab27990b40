package com.moengage.cards.core.internal.repository.local

import android.content.Context
import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.model.CampaignState
import com.moengage.core.internal.model.SdkInstance

private const val VISIBILITY_STATUS_FILTER = "visibility_status = \"SHOW\" "
private const val DELETED_FILTER = "is_deleted = 0 "
/**
 * Both fragments end in a trailing space, so callers append "AND ..." directly without adding one;
 * the combined filter keeps only visible, non-deleted rows.
 */
private const val FILTER_HIDDEN_CARDS_AND_DELETED_CARDS = "$VISIBILITY_STATUS_FILTER AND $DELETED_FILTER"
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

private const val PREF_KEY_LAST_SYNC_TIME = "card_last_sync_time"
private const val PREF_KEY_CATEGORIES = "card_categories"
private const val PREF_KEY_SYNC_INTERVAL = "card_sync_interval"
private const val PREF_KEY_DELETED_CARDS = "card_deleted_ids"
private const val PREF_KEY_STATS_LAST_SYNC_TIME = "card_stats_last_sync_time"
private const val PREF_KEY_SHOW_ALL_TAB = "card_show_all_tab"
private const val PREF_KEY_SHOWN_CARDS = "card_shown_ids"

const val DEFAULT_LAST_SYNC_TIME = 0L
const val DEFAULT_LAST_STATS_SYNC_TIME = 0L
const val DEFAULT_SHOW_ALL_TAB_STATE = false

@Suppress("TooManyFunctions")
internal class LocalRepositoryImpl(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : LocalRepository {

    private val tag = "CardsCore_2.4.0_LocalRepositoryImpl"
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    @Synchronized
    override fun addOrUpdateCards(cards: List<CardEntity>): List<CardEntity> {
        try {
            val updatedCards = ArrayList<CardEntity>()
            cards.forEach { cardEntity ->
                val contentValues = marshallingHelper.cardModelToContentValues(cardEntity)
                val insertedRowId = context.executeDbOperation(sdkInstance) {
                    database.insert(TABLE_CARDS, contentValues)
                }

                // A row id of -1 means the insert failed; such cards are left out of the returned
                // list and keep their old id.
                if (insertedRowId != -1L) {
                    // The generated row id is written back onto the caller's entity, so the same
                    // object can later be passed to deleteCard().
                    cardEntity.id = insertedRowId
                    updatedCards.add(cardEntity)
                }
            }
            // Only cards that were actually stored are returned, so the result can be shorter than
            // the input and is empty for an empty input.
            return updatedCards
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag addOrUpdateCards() : " }
            // Any exception discards the cards collected so far, even though rows inserted before
            // the failure stay in the table.
            return emptyList()
        }
    }

    override fun getCampaignsEligibleForDeletion(): List<CardEntity> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor = database.query(
                    TABLE_CARDS, PROJECTION,
                    selection = TimeSelection.campaignDeletionTime(
                        TimeUtils.currentTimeMillis(),
                        null
                    )
                )
                return marshallingHelper.cardListFromCursor(cursor)
            }
            // Reached only when executeDbOperation does not run the block, because the block
            // itself returns from this function.
            return emptyList()
        } catch (e: Exception) {
            sdkInstance.logger.log(
                1,
                e
            ) { "$tag getCampaignsEligibleForDeletion() : " }
            return emptyList()
        }
    }

    override fun deleteCard(cardEntity: CardEntity): Boolean {
        try {
            // An id of -1 marks an entity that never got a row id, so there is no row to delete.
            if (cardEntity.id == -1L) {
                return false
            }
            val rowsDeleted = context.executeDbOperation(sdkInstance) {
                database.delete(TABLE_CARDS, CommonSelection.idSelection(), arrayOf("${cardEntity.id}"))
            }
            // True only when exactly one row matched the id; zero matches or a failure report
            // false.
            return rowsDeleted == 1
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag deleteCard() : " }
        }
        return false
    }

    override fun getNewCards(category: String): List<CardEntity> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor = database.query(
                    TABLE_CARDS, PROJECTION,
                    selection = "${FILTER_HIDDEN_CARDS_AND_DELETED_CARDS}AND ${CommonSelection.categorySelection()} AND ${Columns.IS_NEW_CARD} = 1",
                    selectionArguments = arrayOf(category),
                    orderBy = "$COLUMN_COMMON_LAST_UPDATED_TIME DESC"
                )

                return marshallingHelper.cardListFromCursor(cursor)
            }
            return emptyList()
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag getNewCards() : " }
            return emptyList()
        }
    }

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
            sdkInstance.logger.log(1, e) { "$tag getPinnedCards() : " }
            return emptyList()
        }
    }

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
            sdkInstance.logger.log(1, e) { "$tag getPinnedCardsForCategory() : " }
            return emptyList()
        }
    }

    override fun updateNewCardState(isNewCard: Boolean, cardId: String) {
        try {
            val updateQuery =
                "UPDATE $TABLE_CARDS SET ${Columns.IS_NEW_CARD} = ${if (isNewCard) 1 else 0} WHERE ${Columns.CARD_ID} = ?"

            context.executeDbOperation(sdkInstance) {
                compileStatement(updateQuery).apply { bindString(1, cardId) }.executeUpdateDelete()
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag updateNewCardState() : " }
        }
    }

    override fun getCardIds(category: String): Set<String> {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor =
                    database.query(
                        TABLE_CARDS,
                        arrayOf(Columns.CARD_ID),
                        selection = CommonSelection.categorySelection(),
                        selectionArguments = arrayOf(category)
                    )
                // Reads column 0, which is the card id because this query projects only that
                // column; duplicates collapse in the set.
                return marshallingHelper.cardIdListFromCursor(cursor).toSet()
            }
            // Reached only when the block does not run; an empty set also stands in for a failed
            // query.
            return setOf()
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag getCardIds() : " }
            return setOf()
        }
    }

    override fun updateCardState(campaignState: CampaignState, cardId: String) {
        try {
            val contentValues = marshallingHelper.campaignStateToContentValues(campaignState)
            context.executeDbOperation(sdkInstance) {
                update(
                    TABLE_CARDS,
                    contentValues,
                    selection = CommonSelection.idSelection(),
                    selectionArguments = arrayOf(cardId)
                )
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag updateCardState() : " }
        }
    }

    override fun getCardsForCategory(category: String): Map<String, CardEntity> {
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
                return marshallingHelper.cardMapFromCursor(cursor)
            }
            // A LinkedHashMap keeps the last_updated_time DESC order of the rows.
            return linkedMapOf()
        } catch (e: Exception) {
            sdkInstance.logger.log(
                1,
                e
            ) { "$tag getCardsForCategory() : " }
            return linkedMapOf()
        }
    }

    override fun removeExpiredCards() {
        try {
            context.executeDbOperation(sdkInstance) {
                compileStatement(removeExpiredCardsQuery).executeUpdateDelete()
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag removeExpiredCards() : " }
        }
    }

    override fun getCardById(cardId: String): CardEntity? {
        try {
            context.executeDbOperation(sdkInstance) {
                val cursor = database.query(
                    TABLE_CARDS,
                    PROJECTION,
                    CommonSelection.idSelection(),
                    selectionArguments = arrayOf(cardId)
                )
                // If several rows match, only the first is returned; a row that fails to parse
                // yields null.
                return marshallingHelper.cardListFromCursor(cursor).firstOrNull()
            }
            return null
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag getCardById() : " }
        }
        // Null means either no matching row or an exception while querying.
        return null
    }
}

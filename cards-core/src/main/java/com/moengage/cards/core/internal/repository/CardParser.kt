/*
 * Turns the cards of a sync response into stored CardEntity rows, stored rows into CardMeta, and
 * CardMeta into the public Card model with its parsed template.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.model.CardMeta
import com.moengage.cards.core.internal.model.CardPayload
import com.moengage.cards.core.internal.serializers.CardPayloadSerializer
import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.DisplayControl
import com.moengage.cards.core.model.MetaData
import com.moengage.cards.core.model.VisibilityStatus
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys read from a card's campaign payload JSON.
 */
private const val CATEGORY = "category"
private const val UPDATED_AT = "updated_at"
private const val PRIORITY = "priority"
private const val DISPLAY_CONTROLS = "display_controls"
private const val META_DATA = "meta_data"
private const val TEMPLATE_DATA = "template_data"

/**
 * Every failure is logged through this logger. Each method decides whether a bad card is dropped
 * or the error is thrown.
 */
internal class CardParser(private val logger: Logger) {

    private val tag = "CardsCore_2.4.0_CardParser"

    /**
     * One serializer decodes both card payloads and display controls.
     */
    private val json = getDefaultJsonSerializer()

    /**
     * A card that cannot be read is logged and left out; the others are kept.
     */
    fun cardDataFromResponse(cardsJson: JSONArray): List<CardPayload> {
        // Elements keep their array order.
        val payloads = mutableListOf<CardPayload>()
        for (i in 0 until cardsJson.length()) {
            try {
                // Each element is turned back into a string and decoded. A non-object element
                // throws here and is skipped like a bad payload; for example, three elements with
                // a bad middle one give two payloads.
                payloads.add(json.decodeFromString(CardPayloadSerializer, cardsJson.getJSONObject(i).toString()))
            } catch (e: Exception) {
                logger.log(LogLevel.ERROR, e) { "$tag cardDataFromResponse() : " }
            }
        }
        return payloads
    }

    /**
     * Cards that fail the conversion below give null and are dropped.
     */
    fun cardDataToCardModel(cardPayloads: List<CardPayload>): List<CardEntity> =
        cardPayloads.mapNotNull { cardDataToCardModel(it) }

    /**
     * A new card: the server's user activity seeds its state, and it is received now unless the
     * server says otherwise.
     */
    fun cardDataToCardModel(cardPayload: CardPayload): CardEntity? = try {
        // Server values seed the local state. For example, show counts {"a":2,"b":3} give
        // totalShowCount 5, and a first-delivered time of -1 or 0 becomes the current seconds.
        val globalState = cardPayload.globalCampaignState
        val campaignState = CampaignState(
            localShowCount = 0,
            isClicked = globalState.isClicked,
            firstReceived = if (globalState.firstReceived > 0) globalState.firstReceived else currentSeconds(),
            firstSeen = globalState.firstSeen,
            totalShowCount = globalState.showCounts.values.sum()
        )
        // Id -1 marks a row that is not stored yet, and a fresh card always counts as new.
        cardEntity(cardPayload, -1, campaignState, true)
    } catch (e: Exception) {
        logger.log(LogLevel.ERROR, e) { "$tag cardDataToCardModel() : " }
        null
    }

    /**
     * A changed card keeps its row, its local state and its new-card flag.
     */
    fun updateExistingCard(cardPayload: CardPayload, cardEntity: CardEntity): CardEntity {
        // The stored state object is changed in place and reused.
        val state = cardEntity.campaignState
        // Once clicked locally, a card stays clicked even if the server reports it unclicked.
        state.isClicked = state.isClicked || cardPayload.globalCampaignState.isClicked
        return cardEntity(cardPayload, cardEntity.id, state, cardEntity.isNewCard)
    }

    /**
     * A clicked card is no longer pinned; the card expires at the earliest of its expiry times.
     */
    private fun cardEntity(cardPayload: CardPayload, id: Long, state: CampaignState, isNewCard: Boolean): CardEntity {
        // Any exception from building the entity escapes updateExistingCard, because only
        // cardDataToCardModel catches.
        val payload = cardPayload.campaignPayload
        val displayControl = cardPayload.displayControl
        // Each expiry uses -1 for not set, and the after-seen expiry counts only once the card was
        // seen. For example, expireAt 1000 and firstReceived 100 with expireAfterDelivered 500
        // give 600; the smallest wins, so deletionTime is 600. With none set, deletionTime is -1.
        val expiries = listOfNotNull(
            displayControl.expireAt.takeIf { it != -1L },
            displayControl.expireAfterDelivered.takeIf { it != -1L }?.let { state.firstReceived + it },
            displayControl.expireAfterSeen.takeIf { it != -1L && state.firstSeen != -1L }?.let { state.firstSeen + it }
        )
        // A missing category throws, while updated_at and priority fall back to now and 0.
        return CardEntity(
            id = id,
            cardId = cardPayload.cardId,
            visibilityStatus = VisibilityStatus.SHOW,
            category = payload.getString(CATEGORY),
            lastUpdatedTime = payload.optLong(UPDATED_AT, currentSeconds()),
            campaignPayload = payload,
            isPinned = displayControl.isPinned && !state.isClicked,
            campaignState = state,
            deletionTime = expiries.minOrNull() ?: -1L,
            isNewCard = isNewCard,
            isDeleted = false,
            priority = payload.optInt(PRIORITY, 0)
        )
    }

    /**
     * display_controls is required and meta_data is optional; an entity that fails is logged and
     * left out.
     */
    fun cardMetaFromEntity(cardEntities: List<CardEntity>): List<CardMeta> = cardEntities.mapNotNull { entity ->
        try {
            val payload = entity.campaignPayload
            CardMeta(
                id = entity.id,
                cardId = entity.cardId,
                category = entity.category,
                isPinned = entity.isPinned,
                campaignState = entity.campaignState,
                deletionTime = entity.deletionTime,
                displayControl = json.decodeFromString(
                    DisplayControl.serializer(),
                    payload.getJSONObject(DISPLAY_CONTROLS).toString()
                ),
                metaData = CoreUtils.jsonToMap(payload.optJSONObject(META_DATA)),
                isNewCard = entity.isNewCard,
                updatedTime = entity.lastUpdatedTime,
                campaignPayload = payload
            )
        } catch (e: Exception) {
            logger.log(LogLevel.ERROR, e) { "$tag cardMetaFromEntity() : " }
            null
        }
    }

    /**
     * Cards whose template cannot be parsed are left out.
     */
    fun cardTemplateFromMeta(cardMetaList: List<CardMeta>): List<Card> = cardMetaList.mapNotNull { meta ->
        val template = TemplateParser(meta.campaignPayload.getJSONObject(TEMPLATE_DATA), logger).parse()
            ?: return@mapNotNull null
        // A missing template_data object throws from getJSONObject above, outside any catch, and
        // ends the whole call instead of dropping one card.
        Card(
            meta.id,
            meta.cardId,
            meta.category,
            template,
            MetaData(
                meta.isPinned,
                meta.campaignState,
                meta.deletionTime,
                meta.displayControl,
                meta.metaData,
                meta.isNewCard,
                meta.updatedTime,
                meta.campaignPayload
            )
        )
    }

    /**
     * Builds a card as if newly received, with id -1 and state seeded from the payload.
     */
    @Throws(Exception::class)
    fun cardFromJson(cardJson: JSONObject): Card {
        val payload = json.decodeFromString(CardPayloadSerializer, cardJson.toString())
        // A payload the entity step rejects becomes an IllegalArgumentException.
        val entity = cardDataToCardModel(payload) ?: throw IllegalArgumentException("Invalid card: $cardJson")
        // first() throws if the entity was dropped for bad display controls or if its template
        // failed to parse.
        return cardTemplateFromMeta(cardMetaFromEntity(listOf(entity))).first()
    }
}

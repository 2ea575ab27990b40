/*
 * Tests the public MoECardHelper calls against CardsServer's default data: which cards each
 * category gives and in what order, and the new and unclicked counts. It also covers shown,
 * clicked and deleted handling with the analytics events they track, and the callbacks of section
 * load and refresh. Calls that answer through a listener go through capture, so the value is read
 * only after settle has run the queued work. sync starts a sync by sending the app to the
 * foreground.
 */
package com.moengage.cards.core

import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.cards.core.listener.NewCardCountAvailableListener
import com.moengage.cards.core.listener.UnClickedCountListener
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.NewCardCountData
import com.moengage.cards.core.model.UnClickedCountData
import com.moengage.cards.core.model.RefreshData
import com.moengage.cards.core.model.SyncCompleteData
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.HostSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoECardHelperTest : CardsTestBase() {

    private fun sync() {
        HostSdk.onAppForeground(context)
        settle()
    }

    private fun card(cardId: String): Card =
        MoECardHelper.getCardsForCategory(context, "All", appId)!!.cards.first { it.cardId == cardId }

    /**
     * Throws if the data is null, so a null result fails the test.
     */
    private fun ids(data: CardData?) = data!!.cards.map { it.cardId }

    private fun cardAvailable(call: (CardAvailableListener) -> Unit) = capture<CardData?> { done ->
        call(object : CardAvailableListener {
            override fun onCardAvailable(cardData: CardData?) = done(cardData)
        })
    }

    @Test
    fun fetchCardsSyncsThenGivesEveryActiveCard() {
        val data = cardAvailable { MoECardHelper.fetchCards(context, appId, it) }
        // With no sync before it, fetchCards makes exactly one sync request and returns three
        // cards, with the pinned one first.
        assertEquals(listOf("offer_pinned", "news_welcome", "offer_limited"), ids(data))
        assertEquals(1, server.syncRequests.size)
    }

    @Test
    fun cardsForCategoryPutThePinnedCardFirstAndLeaveExpiredOut() {
        sync()
        assertEquals(listOf("offer_pinned", "offer_limited"), ids(MoECardHelper.getCardsForCategory(context, "Offers", appId)))
        assertEquals(listOf("news_welcome"), ids(MoECardHelper.getCardsForCategory(context, "News", appId)))
        // All gives three cards, although the repository stores four after a sync.
        assertEquals(3, MoECardHelper.getCardsForCategory(context, "All", appId)!!.cards.size)
        // A blank category name gives empty card data, not null.
        assertTrue(MoECardHelper.getCardsForCategory(context, " ", appId)!!.cards.isEmpty())
        val async = cardAvailable { MoECardHelper.getCardsForCategoryAsync(context, "Offers", appId, it) }
        assertEquals(listOf("offer_pinned", "offer_limited"), ids(async))
    }

    @Test
    fun newCardCountDropsOnceCardsAreDelivered() {
        sync()
        val count = { capture<Long> { done -> MoECardHelper.getNewCardCountAsync(context, appId, object : NewCardCountAvailableListener {
                override fun onCountAvailable(newCardCountData: NewCardCountData?) = done(newCardCountData!!.count)
            }) } }
        // All three cards count as new until onCardSectionLoaded runs, after which the count is
        // zero.
        assertEquals(3L, count())
        MoECardHelper.onCardSectionLoaded(context, appId) {}
        settle()
        assertEquals(0L, count())
    }

    @Test
    fun unClickedCountDropsWhenACardIsClicked() {
        sync()
        val count = { capture<Long> { done -> MoECardHelper.getUnClickedCardCountAsync(context, appId, object : UnClickedCountListener {
                override fun onCountAvailable(data: UnClickedCountData?) = done(data!!.count)
            }) } }
        assertEquals(3L, count())
        MoECardHelper.cardClicked(context, card("news_welcome"), -1)
        settle()
        // One click on news_welcome lowers the unclicked count from 3 to 2.
        assertEquals(2L, count())
    }

    @Test
    fun categoriesAndAllTabComeFromTheLastSync() {
        // Before any sync the list is empty rather than null.
        assertTrue(MoECardHelper.getCardCategories(context, appId).isEmpty())
        sync()
        assertEquals(listOf("Offers", "News"), MoECardHelper.getCardCategories(context, appId))
        assertTrue(MoECardHelper.isAllCategoryEnabled(context, appId))
    }

    @Test
    fun cardShownCountsOncePerInboxSessionAndSetsExpiry() {
        sync()
        // Kept in seconds because firstSeen is compared with it, and deletionTime is expected
        // exactly 86400 seconds, one day, after firstSeen.
        val before = System.currentTimeMillis() / 1000
        MoECardHelper.cardShown(context, card("news_welcome"))
        // The second call in the same inbox session is not counted, so the show count stays 1 with
        // one impression event.
        MoECardHelper.cardShown(context, card("news_welcome"))
        settle()
        val state = card("news_welcome").metaData
        assertEquals(1L, state.campaignState.totalShowCount)
        assertTrue(state.campaignState.firstSeen >= before)
        assertEquals(state.campaignState.firstSeen + 86400, state.deletionTime)
        assertEquals(1, events("MOE_CARD_IMPRESSION").size)
        // Unloading ends the session, so the next show raises the count to 2.
        MoECardHelper.onCardSectionUnloaded(context, appId)
        MoECardHelper.cardShown(context, card("news_welcome"))
        settle()
        assertEquals(2L, card("news_welcome").metaData.campaignState.totalShowCount)
    }

    @Test
    fun cardClickedMarksClickedUnpinsAndTracksTheWidget() {
        sync()
        // Widget id 3 is expected as the moe_widget_id attribute, and clicking clears the pinned
        // flag.
        MoECardHelper.cardClicked(context, card("offer_pinned"), 3)
        settle()
        val clicked = events("MOE_CARD_CLICKED").single()
        assertEquals(3, clicked.attributes["moe_widget_id"])
        assertEquals("Offers", clicked.attributes["moe_card_category"])
        assertTrue(card("offer_pinned").metaData.campaignState.isClicked)
        assertFalse(card("offer_pinned").metaData.isPinned)
    }

    @Test
    fun deletedCardIsGoneAndSentToTheServer() {
        sync()
        MoECardHelper.deleteCard(context, card("offer_limited"))
        settle()
        // The deleted card leaves the list and tracks a dismissal at once, but reaches the server
        // only on app background.
        assertFalse("offer_limited" in ids(MoECardHelper.getCardsForCategory(context, "All", appId)))
        assertEquals(1, events("MOE_CARD_DISMISSED").size)
        HostSdk.onAppBackground(context)
        settle()
        assertEquals(setOf("offer_limited"), server.deletedCards.values.single())
    }

    @Test
    fun cardSectionLoadedTracksAndReportsTheInboxSync() {
        val data = capture<SyncCompleteData?> { done -> MoECardHelper.onCardSectionLoaded(context, appId) { done(it) } }
        assertEquals(SyncType.INBOX_OPEN, data!!.syncType)
        assertTrue(data.hasUpdates)
        assertEquals(1, events("MOE_CARD_INBOX_CLICKED").size)
        // The first load tracks one delivery event per active card, and the second load adds none.
        assertEquals(3, events("MOE_CARD_DELIVERED").size)
        MoECardHelper.onCardSectionLoaded(context, appId) {}
        settle()
        assertEquals(3, events("MOE_CARD_DELIVERED").size)
    }

    @Test
    fun refreshCardsReportsTheSyncToTheListener() {
        val data = capture<RefreshData?> { done -> MoECardHelper.refreshCards(context, appId) { done(it) } }
        assertTrue(data!!.hasUpdates)
        assertEquals(appId, data.accountMeta.appId)
        // The refresh is expected to set the last sync time.
        assertNotEquals(0, CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).getLastCardSyncTime())
    }
}

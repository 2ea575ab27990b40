/*
 * Checks how host calls drive card work: app open and campaign sync store server cards, app
 * background and logout upload deletions and show stats, and identity changes trigger syncs. It
 * also checks that clearing empties the store and that encryption migrates every card. Each test
 * calls a HostSdk or MoECardHelper method and runs settle so queued jobs finish. It then compares
 * what CardsServer recorded in syncRequests, deletedCards and activity with what the repository
 * holds.
 */
package com.moengage.cards.core

import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.internal.repository.local.MarshallingHelper
import com.moengage.cards.server.CardsServer
import com.moengage.core.HostSdk
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.storage.database.contract.PROJECTION_CARD
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HostJobsTest : CardsTestBase() {

    /** Stats may be sent once an hour. */
    override fun serverData() = CardsServer.defaultData().replace("\"user_activity\": 0", "\"user_activity\": 3600")

    /**
     * This is a getter rather than a stored value, because sdkInstance is set only in startSdk,
     * after the test object is built.
     */
    private val repository get() = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    private fun appOpen() {
        HostSdk.onAppForeground(context)
        settle()
    }

    private fun card(cardId: String) =
        MoECardHelper.getCardsForCategory(context, "All", appId)!!.cards.first { it.cardId == cardId }

    /**
     * Gives one entry per sync request, in order, with null where the request has no
     * identifiers.uid.
     */
    private fun syncedUids() = server.syncRequests.map { it["identifiers"]?.jsonObject?.get("uid")?.jsonPrimitive?.content }

    @Test
    fun appOpenStoresTheServerCardsOncePerInterval() {
        val locale = Locale.getDefault()
        // The Turkish locale changes how the letter i is upper- and lowercased, so the platform
        // name is checked under it. The finally block restores the old locale for later tests.
        Locale.setDefault(Locale("tr", "TR"))
        try {
            appOpen()
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals("[\"android\"]", server.syncRequests.single()["platforms"].toString())
        assertEquals(4, repository.getAllCards().size)
        // A second app open right after the first sends no new sync, so the card removed from the
        // server is still stored.
        server.cards.removeAt(0)
        appOpen()
        assertEquals(1, server.syncRequests.size)
        assertEquals(4, repository.getAllCards().size)
    }

    @Test
    fun hostCampaignSyncStoresTheServerCards() {
        HostSdk.syncCampaigns(context, appId)
        settle()
        assertEquals(4, repository.getAllCards().size)
    }

    @Test
    fun appBackgroundSendsDeletionsAndStatsOncePerInterval() {
        appOpen()
        MoECardHelper.cardShown(context, card("news_welcome"))
        MoECardHelper.deleteCard(context, card("offer_limited"))
        settle()
        HostSdk.onAppBackground(context)
        settle()
        assertEquals(setOf("offer_limited"), server.deletedCards.values.single())
        assertTrue("offer_pinned" in server.activity.values.single())
        // Unloading the section lets the next cardShown count again.
        MoECardHelper.onCardSectionUnloaded(context, appId)
        MoECardHelper.cardShown(context, card("news_welcome"))
        MoECardHelper.deleteCard(context, card("offer_pinned"))
        settle()
        HostSdk.onAppBackground(context)
        settle()
        // deletedCards still has one entry, now holding both ids. news_welcome keeps showCount 1
        // from the first upload, so the second background sent no new stats.
        assertEquals(setOf("offer_limited", "offer_pinned"), server.deletedCards.values.single())
        assertEquals(1L, server.activity.values.single().getValue("news_welcome").showCount)
    }

    @Test
    fun identityChangeSyncsAtOnceAndQueuesSyncsInOrder() {
        HostSdk.setUniqueId(context, appId, "u1")
        appOpen()
        // Setting the same id again is expected to cause no second sync.
        HostSdk.setUniqueId(context, appId, "u1")
        settle()
        assertEquals(listOf("u1"), syncedUids())
        Thread.sleep(1100)
        // With syncDelayMillis set, u3 is set while the u2 sync may still be running. Both syncs
        // are still expected, in call order.
        server.syncDelayMillis = 1100
        HostSdk.setUniqueId(context, appId, "u2")
        HostSdk.setUniqueId(context, appId, "u3")
        settle()
        assertEquals(listOf("u1", "u2", "u3"), syncedUids())
    }

    @Test
    fun logoutSendsPendingDataThenClearsIt() {
        appOpen()
        MoECardHelper.cardShown(context, card("news_welcome"))
        MoECardHelper.deleteCard(context, card("offer_limited"))
        settle()
        HostSdk.logout(context, appId)
        settle()
        assertEquals(setOf("offer_limited"), server.deletedCards.values.single())
        assertEquals(1L, server.activity.values.single().getValue("news_welcome").showCount)
        assertTrue(repository.getAllCards().isEmpty())
        assertTrue(MoECardHelper.getCardCategories(context, appId).isEmpty())
        assertTrue(CardInstanceProvider.getCacheForInstance(sdkInstance).appSessionCards.isEmpty())
    }

    @Test
    fun hostSyncAndClearData() {
        appOpen()
        MoECardHelper.deleteCard(context, card("offer_limited"))
        settle()
        HostSdk.syncData(context, appId)
        settle()
        assertEquals(setOf("offer_limited"), server.deletedCards.values.single())
        // There is no settle before the check, so clearData is expected to empty the repository
        // before it returns.
        HostSdk.clearData(context, appId)
        assertTrue(repository.getAllCards().isEmpty())
        appOpen()
        MoECardHelper.deleteCard(context, card("offer_pinned"))
        settle()
        HostSdk.syncAndResetData(context, appId)
        settle()
        // Checked with in rather than equality, since the set may still hold offer_limited as
        // well.
        assertTrue("offer_pinned" in server.deletedCards.values.single())
        assertTrue(repository.getAllCards().isEmpty())
    }

    @Test
    fun migrationMovesEveryCardIntoTheEncryptedDatabase() {
        appOpen()
        val encrypted = HostSdk.enableStorageEncryption(context, appId, "secret-key")!!
        val cursor = StorageProvider.getDbAdapter(context, encrypted).query("CARDS", QueryParams(PROJECTION_CARD, null))!!
        val rows = mutableListOf<String>()
        while (cursor.moveToNext()) {
            // Column 6 holds the stored payload, which is expected not to start with an opening
            // brace as plain JSON does. Column 1 holds the card id, which is compared with the
            // repository keys.
            val payload = cursor.getString(6)
            assertFalse(payload.startsWith("{"))
            assertNotNull(MarshallingHelper(context, encrypted).cardModelFromCursor(cursor))
            rows += cursor.getString(1)
        }
        cursor.close()
        assertEquals(repository.getAllCards().keys, rows.toSet())
    }
}

/*
 * Unit-tests the card rules directly: Evaluator's show and sync checks, TemplateParser's handling
 * of bad actions and widgets, and ResponseParser's results for failed or broken responses. Each is
 * built with a plain Logger. The last test runs a full sync, show, click and background, then
 * checks the stats CardsServer received.
 */
package com.moengage.cards.core

import com.moengage.cards.core.internal.model.CardMeta
import com.moengage.cards.core.internal.repository.Evaluator
import com.moengage.cards.core.internal.repository.TemplateParser
import com.moengage.cards.core.internal.repository.remote.ResponseParser
import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.DisplayControl
import com.moengage.cards.core.model.Showtime
import com.moengage.cards.core.model.action.NavigationAction
import com.moengage.cards.core.model.enums.NavigationType
import com.moengage.core.HostSdk
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RulesTest : CardsTestBase() {

    private val logger = Logger("rules")

    /**
     * Only maxCount, shown, deletionTime and showtime vary, and every other field is fixed, so
     * each assertion exercises one rule.
     */
    private fun meta(maxCount: Long = -1, shown: Long = 0, deletionTime: Long = -1, showtime: Showtime = Showtime("", "")) = CardMeta(
        1, "c", "Offers", false, CampaignState(shown, false, 1, -1, shown), deletionTime,
        DisplayControl(-1, -1, -1, maxCount, false, showtime), emptyMap(), true, 1, JSONObject()
    )

    /**
     * Returns the local time shifted by whole hours, as zero-padded hours and minutes: at 14:05,
     * an offset of -1 gives 13:05.
     */
    private fun hhmm(offsetHours: Int): String {
        val calendar = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, offsetHours) }
        return "%02d:%02d".format(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
    }

    @Test
    fun evaluatorHonoursMaxCountShowTimeAndExpiry() {
        val evaluator = Evaluator(logger)
        val now = System.currentTimeMillis()
        // With maxCount 2, a card shown once may show again, but a card shown twice may not.
        assertTrue(evaluator.canShowCard(meta(maxCount = 2, shown = 1), now))
        assertFalse(evaluator.canShowCard(meta(maxCount = 2, shown = 2), now))
        // A window from an hour ago to an hour ahead allows the card, while one starting two hours
        // ahead does not.
        assertTrue(evaluator.canShowCard(meta(showtime = Showtime(hhmm(-1), hhmm(1))), now))
        assertFalse(evaluator.canShowCard(meta(showtime = Showtime(hhmm(2), hhmm(3))), now))
        // deletionTime is in seconds, hence now / 1000. A time 60 seconds ahead allows the card,
        // and one 60 seconds past does not.
        assertTrue(evaluator.canShowCard(meta(deletionTime = now / 1000 + 60), now))
        assertFalse(evaluator.canShowCard(meta(deletionTime = now / 1000 - 60), now))
        // With the first argument true, 400 - 100 = 300 is not above 300, so no sync is needed,
        // while 401 gives 301, so a sync is needed. With it false, a sync is needed even at 400.
        assertFalse(evaluator.isCardSyncRequired(true, 300, 100, 400))
        assertTrue(evaluator.isCardSyncRequired(true, 300, 100, 401))
        assertTrue(evaluator.isCardSyncRequired(false, 300, 100, 400))
    }

    /**
     * Holds one container with one text widget carrying an accessibility description, and two
     * actions: a deeplink with kvPairs and one of type teleport.
     */
    private val template = """{"type":"basic","containers":[{"id":1,"type":"basic","widgets":[
        {"id":1,"type":"text","content":"Hi","accessibility":{"content_description":"greeting"}}],
        "actions":[{"name":"navigate","type":"deeplink","value":"app://x","kvPairs":{"a":"1"}},
        {"name":"navigate","type":"teleport","value":"app://y"}]}]}"""

    @Test
    fun templateParserDropsBadActionsAndRejectsBadWidgets() {
        val parsed = TemplateParser(JSONObject(template), logger).parse()!!
        // The teleport action is dropped, leaving only the deeplink.
        val action = parsed.containers.single().action.single() as NavigationAction
        assertEquals(NavigationType.DEEPLINK, action.navigationType)
        assertEquals(mapOf("a" to "1"), action.kvPair)
        assertEquals("greeting", parsed.containers.single().widgetList.single().accessibilityData!!.contentDescription)
        // Changing the widget type to video makes the whole parse return null, unlike a bad
        // action, which is only dropped.
        assertNull(TemplateParser(JSONObject(template.replace("\"text\"", "\"video\"")), logger).parse())
    }

    @Test
    fun responseParserFailsOnFailedOrBrokenResponses() {
        val parser = ResponseParser(logger)
        assertTrue(parser.parseSyncResponse(ResponseFailure(500, "")) is ResultFailure)
        // A success whose data object is empty fails, as does a body that is not JSON, while an
        // empty object is enough for a stats sync to succeed.
        assertTrue(parser.parseSyncResponse(ResponseSuccess("{\"data\":{}}")) is ResultFailure)
        assertTrue(parser.parseSyncResponse(ResponseSuccess("not json")) is ResultFailure)
        assertTrue(parser.parseDeleteResponse(ResponseFailure(400, "")) is ResultFailure)
        assertTrue(parser.parseStatsSyncResponse(ResponseSuccess("{}")) is ResultSuccess<*>)
    }

    @Test
    fun statsSentToTheServerCarryShowsClicksAndFirstSeen() {
        HostSdk.onAppForeground(context)
        settle()
        val card = MoECardHelper.getCardsForCategory(context, "News", appId)!!.cards.single()
        MoECardHelper.cardShown(context, card)
        MoECardHelper.cardClicked(context, card, 2)
        settle()
        HostSdk.onAppBackground(context)
        settle()
        val activity = server.activity.values.single().getValue("news_welcome")
        assertEquals(1L, activity.showCount)
        assertTrue(activity.isClicked)
        assertEquals(card.metaData.campaignState.firstSeen, activity.firstSeen)
    }
}

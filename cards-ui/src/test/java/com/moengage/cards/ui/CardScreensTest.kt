/*
 * Robolectric tests of the cards screen: which SDK instance the activity opens for, section-loaded
 * events when the app returns, the move from the empty state to category tabs, the single-category
 * layout, pull-to-refresh with the new-updates button, and the empty-category image. serverData
 * sets the inbox-open and pull-to-refresh intervals to zero. Even so, tests that sync twice sleep
 * just over a second between syncs. Server card JSON is edited as text before a sync to shape what
 * the screen receives.
 */
package com.moengage.cards.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.moengage.cards.core.MoECardHelper
import com.moengage.cards.server.CardsServer
import com.moengage.cards.ui.internal.NewUpdateHandler
import com.moengage.core.HostSdk
import com.moengage.core.internal.model.InitConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardScreensTest : UiTestBase() {

    /** Inbox-open and pull-to-refresh syncs may run once a second. */
    override fun serverData() = super.serverData().replace("\"app_inbox\": 300", "\"app_inbox\": 0")
        .replace("\"pull_to_refresh\": 5", "\"pull_to_refresh\": 0")

    private fun CardActivity.tabs() = findViewById<TabLayout>(R.id.tabs)

    private fun CardActivity.categoryContainer() = findViewById<FrameLayout>(R.id.categoryContainer)

    @Test
    fun cardActivityOpensForTheDefaultOrAGivenInstance() {
        // With no intent extra, the activity uses the default instance and hosts CardFragment
        // under an action bar.
        val activity = openCards()
        assertNotNull(activity.supportActionBar)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.feedFragment) is CardFragment)
        // A second instance with its own app id is chosen through the moe_app_id extra.
        val other = HostSdk.initialise(context, InitConfig("other-$appId", server.baseUrl))
        val intent = Intent(context, CardActivity::class.java).putExtra("moe_app_id", other.instanceMeta.instanceId)
        assertTrue(openCards(intent).supportFragmentManager.findFragmentById(R.id.feedFragment) is CardFragment)
        val unknown = Intent(context, CardActivity::class.java).putExtra("moe_app_id", "no-such-app")
        // An app id that no instance was initialised with makes setup throw; runCatching keeps the
        // exception so its message can be checked.
        val error = runCatching { openCards(unknown) }.exceptionOrNull()
        assertEquals("SDK not initialised with given App-id", error?.message)
    }

    @Test
    fun cardFragmentReportsTheSectionLoadedAgainWhenTheAppReturns() {
        val screen = Robolectric.buildActivity(CardActivity::class.java).setup()
        // The screen is paused and stopped, then started and resumed as when the app returns. The
        // first open and the return each report the section, so two inbox events are expected.
        screen.pause().stop()
        screen.start().resume()
        waitFor()
        assertEquals(2, events("MOE_CARD_INBOX_CLICKED").size)
    }

    @Test
    fun cardFragmentGoesFromTheEmptyStateToTabs() {
        // Delaying the server's sync by 300 ms makes the screen open before any cards exist, so
        // the empty-state layout shows first and the tabs appear later.
        server.syncDelayMillis = 300
        val activity = openCards()
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.noCards).visibility)
        waitFor { activity.tabs().tabCount > 0 }
        val tabs = activity.tabs()
        // All comes first, ahead of the two server categories.
        assertEquals(listOf("All", "Offers", "News"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // The third tab, News, holds only the welcome card.
        tabs.getTabAt(2)!!.select()
        waitFor { rows(activity).size == 1 }
        assertEquals("Welcome aboard", rows(activity).single().findViewById<TextView>(R.id.header).text.toString())
    }

    @Test
    fun oneCategoryShowsItsListWithoutTabs() {
        // The text edits leave Offers as the only category and turn off the All tab, then a new
        // server and instance serve that data. sdkInstance is reassigned so that waitFor drains
        // the new instance's tasks.
        val data = serverData().replace("[\n  \"Offers\",\n  \"News\"\n ]", "[\"Offers\"]").replace("\"show_all_tab\": true", "\"show_all_tab\": false")
        server.stop()
        server = CardsServer(0, data).start()
        sdkInstance = HostSdk.initialise(context, InitConfig("one-$appId", server.baseUrl), true)
        val activity = syncedInbox()
        // With a single category, the tabs are hidden and the list sits in categoryContainer.
        assertEquals(View.GONE, activity.tabs().visibility)
        assertEquals(View.VISIBLE, activity.categoryContainer().visibility)
        assertEquals(2, rows(activity).size)
    }

    @Test
    fun categoryListRefreshesAndOffersNewUpdates() {
        val activity = syncedInbox()
        val first = rows(activity).first()
        assertEquals(View.VISIBLE, first.findViewById<ImageView>(R.id.pin).visibility)
        // The new card is a copy of the first server card with a new id, no pin and a changed time
        // value.
        val newCard = Json.parseToJsonElement(server.cards.first().toString().replace("offer_pinned", "offer_new")
            .replace("\"is_pin\":true", "\"is_pin\":false").replace("1765000000", "1765000999")).jsonObject
        server.cards.add(newCard)
        // Waits just past a second so that the pull-to-refresh sync is allowed after the
        // inbox-open sync.
        Thread.sleep(1100)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is private inside SwipeRefreshLayout, so it is read by reflection
        // and called directly instead of simulating a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A pull-to-refresh puts the new card straight into the list, so three rows become four.
        waitFor { rows(activity).size == 4 }
        assertEquals(4, rows(activity).size)
        server.cards.add(Json.parseToJsonElement(newCard.toString().replace("offer_new", "offer_newer")).jsonObject)
        // Unloading and then reloading the section, a second apart, runs an inbox-open sync whose
        // completion goes to NewUpdateHandler. New cards then show the newUpdates button instead
        // of entering the list.
        MoECardHelper.onCardSectionUnloaded(context, appId)
        Thread.sleep(1100)
        MoECardHelper.onCardSectionLoaded(context, appId, NewUpdateHandler.syncCompleteListener)
        val newUpdates = activity.findViewById<Button>(R.id.newUpdates)
        waitFor { newUpdates.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, newUpdates.visibility)
        // Tapping the button loads the waiting card, giving five rows, and hides the button again.
        newUpdates.performClick()
        waitFor { rows(activity).size == 5 }
        assertEquals(5, rows(activity).size)
        assertEquals(View.GONE, newUpdates.visibility)
    }

    @Test
    fun emptyCategoryShowsTheEmptyImage() {
        // Removing the only News card from the server leaves that tab empty.
        server.cards.removeAll { it["id"].toString().contains("news_welcome") }
        val activity = syncedInbox()
        activity.tabs().getTabAt(2)!!.select()
        // The empty image may not exist until the tab's view is built, so the safe call treats a
        // missing view as not shown.
        waitFor { activity.findViewById<ImageView>(R.id.noCardAvailableImage)?.isShown == true }
        assertTrue(activity.findViewById<ImageView>(R.id.noCardAvailableImage).isShown)
    }
}

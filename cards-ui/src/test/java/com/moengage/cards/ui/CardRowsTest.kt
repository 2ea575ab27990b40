/*
 * Robolectric tests that open a synced cards inbox and check what its rows show, what taps, long
 * presses and app-supplied adapters and click listeners do, and that deinitialising the SDK
 * instance replaces the per-instance UI and image caches. The synced inbox yields three rows in a
 * fixed order (pinned offer, welcome news, limited offer), and several tests index rows by that
 * order. Checks that depend on background work call waitFor first. Stored card state is read back
 * through MoECardHelper for the All category.
 */
package com.moengage.cards.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.moe.pushlibrary.activities.MoEActivity
import com.moengage.cards.core.MoECardHelper
import com.moengage.cards.core.model.Card
import com.moengage.cards.ui.adapter.CardAdapter
import com.moengage.cards.ui.adapter.CardListAdapter
import com.moengage.cards.ui.adapter.ViewHolder
import com.moengage.cards.ui.internal.CardUiInstanceProvider
import com.moengage.cards.ui.widgets.MoEUnClickedIndicator
import com.moengage.core.HostSdk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Robolectric runs these tests on the JVM, and shadowOf exposes the activities and dialogs the
 * screen starts.
 */
@RunWith(RobolectricTestRunner::class)
class CardRowsTest : UiTestBase() {

    /**
     * Fails with an exception if the row has no view with that id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Throws if no data comes back or no stored card has that id, so a deleted card cannot be
     * checked this way.
     */
    private fun isClicked(cardId: String) = MoECardHelper.getCardsForCategory(context, "All", appId)!!.cards
        .first { it.cardId == cardId }.metaData.campaignState.isClicked

    @Test
    fun rowsShowTheCardsContent() {
        // The limited offer's JSON loses the text "Only shown twice" before the sync. The rebind
        // at the end of this test relies on that card's message view then being hidden.
        val limitedIndex = server.cards.indexOfFirst { it["id"].toString().contains("offer_limited") }
        server.cards[limitedIndex] = Json.parseToJsonElement(server.cards[limitedIndex].toString().replace("Only shown twice", "")).jsonObject
        val activity = syncedInbox()
        // Only the first three rows are taken, in the order pinned, welcome, limited.
        val (pinned, welcome, limited) = rows(activity)
        // The welcome image loads in the background, so the test waits for its drawable before
        // asserting.
        waitFor { welcome.findViewById<ImageView>(R.id.imageView).drawable != null }
        assertNotNull(welcome.findViewById<ImageView>(R.id.imageView).drawable)
        assertEquals("Winter sale", pinned.text(R.id.header))
        assertEquals("Up to 50% off on jackets", pinned.text(R.id.message))
        assertEquals("Shop now", pinned.text(R.id.ctaButton))
        assertEquals(View.VISIBLE, pinned.findViewById<ImageView>(R.id.imageView).visibility)
        assertEquals(View.VISIBLE, pinned.findViewById<ImageView>(R.id.pin).visibility)
        assertEquals(View.VISIBLE, pinned.findViewById<MoEUnClickedIndicator>(R.id.unClickedIndicator).visibility)
        // The expected text formats the card's millisecond timestamp with the same pattern and the
        // default locale, so the check holds under any locale the test runs in.
        assertEquals(SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault()).format(Date(1765000000000)), pinned.text(R.id.time))
        assertEquals("Welcome aboard", welcome.text(R.id.header))
        assertEquals("Read more", welcome.text(R.id.ctaButton))
        assertEquals(View.VISIBLE, welcome.findViewById<ImageView>(R.id.imageView).visibility)
        // The limited offer has neither an image nor a pin, so both views must be GONE.
        assertEquals(View.GONE, limited.findViewById<ImageView>(R.id.imageView).visibility)
        assertEquals(View.GONE, limited.findViewById<ImageView>(R.id.pin).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        (list.adapter as CardListAdapter).bindViewHolder(list.getChildViewHolder(pinned) as ViewHolder, 2)
        assertEquals(View.GONE, pinned.findViewById<TextView>(R.id.message).visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun reopenedScreenShowsTheCachedImageAfterDeInitialisation() {
        val welcomeImage = { activity: CardActivity -> rows(activity)[1].findViewById<ImageView>(R.id.imageView) }
        // An image counts as shown only when a bitmap drawable is set whose width equals the
        // view's layout width; a missing or non-bitmap drawable gives false.
        val showsImage = { image: ImageView -> (image.drawable as? BitmapDrawable)?.bitmap?.width == image.layoutParams.width }
        val first = syncedInbox()
        waitFor { showsImage(welcomeImage(first)) }
        // The instance is deinitialised before reopening, and the welcome image must still appear
        // on the screen opened afterwards.
        HostSdk.deinitialise(appId)
        val reopened = openCards().also { activity -> waitFor { rows(activity).isNotEmpty() } }
        waitFor { showsImage(welcomeImage(reopened)) }
        assertTrue(showsImage(welcomeImage(reopened)))
    }

    @Test
    fun tapsRunTheirNavigationActionAndMarkTheCardClicked() {
        val activity = syncedInbox()
        val (pinned, welcome) = rows(activity)
        // A row tap runs the card's navigation action, here a rich landing screen with the URL in
        // the gcm_webUrl extra, and hides the unclicked dot straight away.
        pinned.performClick()
        val richLanding = shadowOf(activity).nextStartedActivity
        assertEquals(MoEActivity::class.java.name, richLanding.component!!.className)
        assertEquals("https://shop.example/offer_pinned", richLanding.getStringExtra("gcm_webUrl"))
        assertEquals(View.GONE, pinned.findViewById<MoEUnClickedIndicator>(R.id.unClickedIndicator).visibility)
        // The CTA button runs its own action, a VIEW intent, separate from the row's action.
        pinned.findViewById<Button>(R.id.ctaButton).performClick()
        val deepLink = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, deepLink.action)
        assertEquals("https://shop.example/offers?source=cards", deepLink.data.toString())
        // The welcome card's action opens another CardActivity with an article extra.
        welcome.performClick()
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(CardActivity::class.java.name, screen.component!!.className)
        assertEquals("welcome", screen.getStringExtra("article"))
        // Clicked state is saved in the background, so queued work is drained before it is read
        // back from storage.
        waitFor()
        assertTrue(isClicked("offer_pinned"))
        assertTrue(isClicked("news_welcome"))
    }

    @Test
    fun longPressDeletesTheCard() {
        val activity = syncedInbox()
        // A long press on the third row opens a dialog whose first item deletes the card. After
        // the background delete, two rows remain and storage no longer holds the card.
        rows(activity)[2].performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor()
        assertEquals(2, rows(activity).size)
        assertFalse(MoECardHelper.getCardsForCategory(context, "All", appId)!!.cards.any { it.cardId == "offer_limited" })
    }

    @Test
    fun appAdapterAndClickListenerAreUsed() {
        val bound = mutableListOf<String>()
        // The app adapter records card ids as it binds them, so the test can check that every card
        // went through it, in row order.
        MoECardUiHelper.setAdapter(object : CardAdapter() {
            override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) = ViewHolder(TextView(viewGroup.context))
            override fun getItemViewType(position: Int, card: Card) = 0
            override fun onBindViewHolder(viewHolder: ViewHolder, position: Int, card: Card, cardListAdapter: CardListAdapter) {
                bound += card.cardId
            }
        })
        syncedInbox()
        assertEquals(listOf("offer_pinned", "news_welcome", "offer_limited"), bound)
        MoECardUiHelper.setAdapter(object : CardAdapter() {
            override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) = ViewHolder(TextView(viewGroup.context))
            override fun getItemViewType(position: Int, card: Card) = 0
            override fun onBindViewHolder(viewHolder: ViewHolder, position: Int, card: Card, cardListAdapter: CardListAdapter) {}
        })
        CardUiInstanceProvider.removeInstance(appId)
        var handled = true
        // The listener returns handled as it stands at click time, so setting it to false below
        // changes the result without registering again.
        MoECardUiHelper.setClickListener { handled }
        val activity = syncedInbox()
        rows(activity).first().performClick()
        // A listener returning true stops the SDK from navigating, so no activity starts;
        // returning false lets the rich landing screen open.
        assertNull(shadowOf(activity).nextStartedActivity)
        handled = false
        rows(activity).first().performClick()
        assertEquals(MoEActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun deInitialisationDropsTheUiCaches() {
        // After a synchronous deinitialise, each getter returns a new object. With handleAsync,
        // the swap is only seen after waitFor has run the background work.
        val cache = CardUiInstanceProvider.getCacheForInstance(sdkInstance)
        val images = CardUiInstanceProvider.getImageCacheForInstance(context, sdkInstance)
        HostSdk.deinitialise(appId)
        assertNotSame(cache, CardUiInstanceProvider.getCacheForInstance(sdkInstance))
        assertNotSame(images, CardUiInstanceProvider.getImageCacheForInstance(context, sdkInstance))
        val asyncCache = CardUiInstanceProvider.getCacheForInstance(sdkInstance)
        HostSdk.deinitialise(appId, handleAsync = true)
        waitFor()
        assertNotSame(asyncCache, CardUiInstanceProvider.getCacheForInstance(sdkInstance))
    }
}

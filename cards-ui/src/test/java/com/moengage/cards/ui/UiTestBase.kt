package com.moengage.cards.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.moengage.cards.core.CardsTestBase
import com.moengage.core.HostSdk
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The cards test base (server stand-in and a fresh default SDK instance) with the cards screen.
 */
abstract class UiTestBase : CardsTestBase() {

    /**
     * Lets background work and what it posts to the main thread run until [done] holds, for up to
     * ten seconds; without [done], for a few rounds.
     */
    fun waitFor(done: (() -> Boolean)? = null) {
        repeat(if (done == null) 8 else 400) {
            sdkInstance.taskHandler.awaitIdle()
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
            if (done?.invoke() == true) return
        }
    }

    fun openCards(intent: Intent? = null): CardActivity =
        Robolectric.buildActivity(CardActivity::class.java, intent).setup().get()

    fun syncedInbox(): CardActivity {
        HostSdk.onAppForeground(context)
        waitFor()
        return openCards().also { activity -> waitFor { rows(activity).isNotEmpty() } }
    }

    fun rows(activity: CardActivity): List<View> {
        val list = activity.findViewById<RecyclerView?>(R.id.recyclerView) ?: return emptyList()
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}

package com.moengage.cards.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.moengage.cards.server.CardsServer
import com.moengage.core.HostSdk
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.SdkInstance
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Starts the cards server stand-in and initialises a fresh default SDK instance against it.
 */
abstract class UiTestBase {
    lateinit var server: CardsServer
    lateinit var context: Context
    lateinit var sdkInstance: SdkInstance
    val appId get() = sdkInstance.instanceMeta.instanceId

    open fun serverData(): String = CardsServer.defaultData()

    @Before
    fun startSdk() {
        server = CardsServer(0, serverData()).start()
        context = RuntimeEnvironment.getApplication()
        sdkInstance = HostSdk.initialise(context, InitConfig("app-" + UUID.randomUUID(), server.baseUrl), true)
    }

    @After
    fun stopServer() = server.stop()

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

/*
 * Sets up each Robolectric card test: a CardsServer loaded with serverData, and an SDK instance
 * initialised with a random app id and that server's base URL. The server is stopped after the
 * test. settle, capture and events let tests wait for queued work and read its results.
 */
package com.moengage.cards.core

import android.content.Context
import android.os.Looper
import com.moengage.cards.server.CardsServer
import com.moengage.core.HostSdk
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.SdkInstance
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Starts the cards server stand-in and initialises a fresh default SDK instance against it.
 */
abstract class CardsTestBase {
    lateinit var server: CardsServer
    lateinit var context: Context
    lateinit var sdkInstance: SdkInstance
    val appId get() = sdkInstance.instanceMeta.instanceId

    open fun serverData(): String = CardsServer.defaultData()

    @Before
    fun startSdk() {
        server = CardsServer(0, serverData()).start()
        context = RuntimeEnvironment.getApplication()
        // A random app id gives each test its own instance, and events filters by it.
        sdkInstance = HostSdk.initialise(context, InitConfig("app-" + UUID.randomUUID(), server.baseUrl), true)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the background jobs, then what they posted to the main thread. */
    fun settle() {
        // Several rounds are run, since main-thread work posted by a job may queue further
        // background jobs.
        repeat(3) {
            sdkInstance.taskHandler.awaitIdle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun events(name: String) = MoEAnalyticsHelper.trackedEvents.filter { it.appId == appId && it.name == name }

    fun <T> capture(call: ((T) -> Unit) -> Unit): T? {
        var result: T? = null
        call { result = it }
        settle()
        return result
    }
}

/* Stand-in for the host SDK (not the real one): records each tracked event and logs it. */
package com.moengage.core.analytics

import android.content.Context
import com.moengage.core.Properties
import com.moengage.core.internal.logger.Logger
import java.util.concurrent.CopyOnWriteArrayList

object MoEAnalyticsHelper {

    class Event(val appId: String, val name: String, val attributes: Map<String, Any?>, val isInteractive: Boolean)

    val trackedEvents = CopyOnWriteArrayList<Event>()

    fun trackEvent(context: Context, eventName: String, properties: Properties, appId: String) {
        trackedEvents.add(Event(appId, eventName, LinkedHashMap(properties.attributes), properties.isInteractive))
        Logger.print { "MoEAnalyticsHelper trackEvent() : $appId $eventName ${properties.attributes}" }
    }
}

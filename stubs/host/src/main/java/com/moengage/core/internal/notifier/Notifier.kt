/* Stand-in for the host SDK (not the real one): observers of user and tracking state per instance. */
package com.moengage.core.internal.notifier

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Notifier {
    private val userStateObservers = ConcurrentHashMap<String, MutableList<UserStateObserver>>()
    private val trackingStateObservers = ConcurrentHashMap<String, MutableList<SdkTrackingStateObserver>>()

    fun addUserStateObserver(sdkInstance: SdkInstance, observer: UserStateObserver) {
        userStateObservers.getOrPut(sdkInstance.instanceMeta.instanceId) { CopyOnWriteArrayList() }.add(observer)
    }

    fun addSdkTrackingStateObserver(sdkInstance: SdkInstance, observer: SdkTrackingStateObserver) {
        trackingStateObservers.getOrPut(sdkInstance.instanceMeta.instanceId) { CopyOnWriteArrayList() }.add(observer)
    }

    /** User state changes reach the observers on the instance's background thread. */
    fun notifyUserState(sdkInstance: SdkInstance, data: UserStateData) {
        userStateObservers[sdkInstance.instanceMeta.instanceId]?.forEach { observer ->
            sdkInstance.taskHandler.executeRunnable { observer.onStateChange(data) }
        }
    }

    fun notifyTrackingState(sdkInstance: SdkInstance, data: SdkTrackingStateData) {
        trackingStateObservers[sdkInstance.instanceMeta.instanceId]?.forEach { it.onStateChange(data) }
    }
}

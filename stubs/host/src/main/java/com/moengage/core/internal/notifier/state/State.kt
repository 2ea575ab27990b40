/* Stand-in for the host SDK (not the real one): user and SDK tracking states. */
package com.moengage.core.internal.notifier.state

enum class State { USER_UNIQUE_ID_SET, USER_IDENTITY_SET, USER_IDENTITY_UPDATED, LOGOUT_STARTED }

class StateData(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String

    @Suppress("UNCHECKED_CAST")
    fun getMap(key: String): Map<String, String>? = values[key] as? Map<String, String>

    override fun toString() = values.toString()
}

class UserStateData(val state: State, val data: StateData) {
    override fun toString() = "UserStateData(state=$state, data=$data)"
}

interface UserStateObserver {
    fun onStateChange(data: UserStateData)
}

enum class SdkTrackingState { SDK_DE_INITIALISED }

class SdkTrackingStateData(val state: SdkTrackingState, val shouldHandleAsync: Boolean)

interface SdkTrackingStateObserver {
    fun onStateChange(data: SdkTrackingStateData)
}

/* Stand-in for the host SDK (not the real one): app foreground/background state. */
package com.moengage.core.internal.notifier.appstate

enum class AppState { ON_FOREGROUND, ON_BACKGROUND }

class AppStateData(val state: AppState)

interface AppStateObserver {
    fun onStateChange(data: AppStateData)
}

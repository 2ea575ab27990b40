/* Stand-in for the host SDK (not the real one): tells listeners the app went to the background. */
package com.moengage.core.internal.lifecycle

import android.content.Context
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import java.util.concurrent.CopyOnWriteArraySet

object LifecycleManager {
    private val backgroundListeners = CopyOnWriteArraySet<AppBackgroundListenerInternal>()

    fun addBackgroundListener(listener: AppBackgroundListenerInternal) {
        backgroundListeners.add(listener)
    }

    fun onAppBackground(context: Context) = backgroundListeners.forEach { it.onAppBackground(context) }
}

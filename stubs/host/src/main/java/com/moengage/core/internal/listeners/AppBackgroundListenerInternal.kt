/* Stand-in for the host SDK (not the real one). */
package com.moengage.core.internal.listeners

import android.content.Context

interface AppBackgroundListenerInternal {
    fun onAppBackground(context: Context)
}

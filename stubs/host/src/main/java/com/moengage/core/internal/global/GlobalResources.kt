/* Stand-in for the host SDK (not the real one): small shared pieces. */
package com.moengage.core.internal.global

import android.os.Handler
import android.os.Looper

object GlobalResources {
    val mainThread: Handler by lazy { Handler(Looper.getMainLooper()) }
}

/*
 * Main-thread callback that receives UnClickedCountData, which may be null.
 */
package com.moengage.cards.core.listener

import androidx.annotation.MainThread
import com.moengage.cards.core.model.UnClickedCountData

interface UnClickedCountListener {
    @MainThread
    fun onCountAvailable(data: UnClickedCountData?)
}

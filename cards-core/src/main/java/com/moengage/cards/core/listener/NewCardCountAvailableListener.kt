/*
 * Main-thread callback that receives the new card count data; the argument may be null.
 */
package com.moengage.cards.core.listener

import androidx.annotation.MainThread
import androidx.annotation.Nullable
import com.moengage.cards.core.model.NewCardCountData

interface NewCardCountAvailableListener {
    @MainThread
    fun onCountAvailable(@Nullable newCardCountData: NewCardCountData?)
}

/*
 * Supplies CategoryViewModel instances built around the shared CardUiRepository; any other
 * requested class, or a failure while building one, falls back to the default
 * ViewModelProvider.Factory behaviour.
 */
package com.moengage.cards.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.moengage.cards.ui.internal.repository.CardUiRepository
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

internal class ViewModelFactory(private val repository: CardUiRepository) : ViewModelProvider.Factory {

    private val tag = "CardsUI_3.3.1_ViewModelFactory"

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        try {
            // isAssignableFrom also matches a request for any supertype of CategoryViewModel,
            // which then receives the repository-backed instance.
            if (modelClass.isAssignableFrom(CategoryViewModel::class.java)) {
                return CategoryViewModel(repository) as T
            }
        } catch (e: Exception) {
            Logger.print(LogLevel.ERROR, e) { "$tag create() : " }
        }
        return ViewModelProvider.NewInstanceFactory().create(modelClass)
    }
}

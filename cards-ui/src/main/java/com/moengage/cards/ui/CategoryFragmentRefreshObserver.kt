/*
 * Handles a refresh result for a CategoryFragment by stopping its pull-to-refresh spinner and,
 * only when updates exist, reloading that category's cards.
 */
package com.moengage.cards.ui

import androidx.lifecycle.Observer
import com.moengage.core.internal.global.GlobalResources

internal class CategoryFragmentRefreshObserver(
    private val fragment: CategoryFragment
) : Observer<Boolean> {

    override fun onChanged(hasUpdates: Boolean) {
        // Posted to the main thread, so the lines below run without waiting for the spinner to
        // stop.
        GlobalResources.mainThread.post {
            fragment.swipeRefreshLayout?.isRefreshing = false
        }
        fragment.sdkInstance.logger.log {
            "${fragment.logTag} onChanged() hasUpdates: $hasUpdates"
        }
        if (hasUpdates.not()) return

        fragment.viewModel.cardsForCategory(fragment.categoryName)
    }
}

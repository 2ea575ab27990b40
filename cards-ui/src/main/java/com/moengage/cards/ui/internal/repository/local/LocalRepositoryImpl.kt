/*
 * Reads and refreshes cards through MoECardHelper, scoping every call to the instance id of the
 * bound SdkInstance, and reports refresh outcomes as LiveData.
 */
package com.moengage.cards.ui.internal.repository.local

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.moengage.cards.core.MoECardHelper
import com.moengage.cards.core.model.CardData
import com.moengage.core.internal.model.SdkInstance

internal class LocalRepositoryImpl(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : LocalRepository {

    /**
     * One LiveData is shared by all refreshCards calls, so earlier observers also receive the
     * results of later refreshes.
     */
    private val refreshLiveData = MutableLiveData<Boolean>()

    override fun getCardsForCategory(category: String): CardData? {
        return MoECardHelper.getCardsForCategory(
            context,
            category,
            sdkInstance.instanceMeta.instanceId
        )
    }

    /**
     * Returns before the refresh completes. The callback later sets false for a null result,
     * otherwise the result's hasUpdates flag.
     */
    override fun refreshCards(): LiveData<Boolean> {
        MoECardHelper.refreshCards(context, sdkInstance.instanceMeta.instanceId) {
            if (it == null) {
                refreshLiveData.value = false
            } else {
                refreshLiveData.value = it.hasUpdates
            }
        }
        return refreshLiveData
    }
}

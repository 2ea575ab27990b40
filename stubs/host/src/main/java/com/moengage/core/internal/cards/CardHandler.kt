/* Stand-in for the host SDK (not the real one): what the host calls on the cards core module. */
package com.moengage.core.internal.cards

import android.content.Context
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

interface CardHandler {
    fun initialise(context: Context, sdkInstance: SdkInstance)
    fun onAppOpen(context: Context, sdkInstance: SdkInstance)
    fun initialiseModule(context: Context)
    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )
    fun syncData(context: Context, sdkInstance: SdkInstance)
    fun clearData(context: Context, sdkInstance: SdkInstance)
    fun syncCampaigns(context: Context, sdkInstance: SdkInstance)
    fun syncAndResetData(context: Context, sdkInstance: SdkInstance)
    fun getModuleInfo(): List<ModuleInfo>
}

/*
 * Connects the core SDK's card callbacks to the cards module. Each per-instance callback fetches
 * the controller that CardInstanceProvider holds for the given SdkInstance and forwards the call
 * to it, so work stays scoped to that instance. Module-wide setup goes to CardModuleManager
 * instead, and database migration is handed to a newly built DatabaseMigrationHandler. Most
 * methods first log through the instance's own logger.
 */
package com.moengage.cards.core.internal

import android.content.Context
import androidx.annotation.Keep
import com.moengage.cards.core.internal.repository.local.DatabaseMigrationHandler
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.internal.cards.CardHandler
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

@Keep
internal class CardHandlerImpl : CardHandler {

    /**
     * Prefix for the log lines written here; it carries the same version string that getModuleInfo
     * reports.
     */
    private val tag = "CardsCore_2.4.0_CardHandlerImpl"

    override fun initialise(context: Context, sdkInstance: SdkInstance) {
        CardInstanceProvider.getControllerForInstance(sdkInstance).initialise(context)
    }

    override fun onAppOpen(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        CardInstanceProvider.getControllerForInstance(sdkInstance).onAppOpen(context)
    }

    /**
     * The context is not used; this setup is module-wide and not tied to any SdkInstance.
     */
    override fun initialiseModule(context: Context) {
        CardModuleManager.initialiseModule()
    }

    override fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        // A fresh handler is built for each migration, taking both the unencrypted and encrypted
        // instance and adapter pairs, and migrate() is called on it right away.
        DatabaseMigrationHandler(
            context,
            unencryptedSdkInstance,
            encryptedSdkInstance,
            unencryptedDbAdapter,
            encryptedDbAdapter
        ).migrate()
    }

    override fun syncData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag syncData() : " }
        CardInstanceProvider.getControllerForInstance(sdkInstance).syncData(context)
    }

    override fun clearData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag clearData() : " }
        CardInstanceProvider.getControllerForInstance(sdkInstance).clearData(context)
    }

    override fun syncCampaigns(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag syncCampaigns(): " }
        // Runs the sync as an APP_OPEN sync and passes the completion listener stored in this
        // instance's cache; the last argument is always null here.
        CardInstanceProvider.getControllerForInstance(sdkInstance)
            .syncCards(
                context,
                SyncType.APP_OPEN,
                CardInstanceProvider.getCacheForInstance(sdkInstance).syncCompleteListener,
                null
            )
    }

    override fun syncAndResetData(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag syncAndResetData(): " }
        CardInstanceProvider.getControllerForInstance(sdkInstance)
            .syncAndResetData(context)
    }

    /**
     * Module name and version reported to the core SDK.
     */
    override fun getModuleInfo(): List<ModuleInfo> =
        listOf(ModuleInfo("cards-core", "2.4.0"))
}

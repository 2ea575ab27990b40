/*
 * Stand-in for the host SDK (not the real one): log levels, event properties, account data, and
 * HostSdk, the host's part that starts and drives the cards modules.
 */
package com.moengage.core

import android.content.Context
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.cards.CardHandler
import com.moengage.core.internal.cards.ui.CardUIHandler
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.StateData
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.storage.StorageProvider

object LogLevel {
    const val ERROR = 1
    const val WARN = 2
    const val INFO = 3
    const val DEBUG = 4
}

class Properties {
    val attributes = LinkedHashMap<String, Any?>()
    var isInteractive = true
        private set

    fun addAttribute(name: String, value: Any?): Properties = apply { attributes[name] = value }

    fun setNonInteractive(): Properties = apply { isInteractive = false }
}

/**
 * The host's part: initialises instances, loads the cards handlers by class name and calls them as
 * the host does on app foreground/background, user changes, data sync and encryption.
 */
object HostSdk {
    private const val CARD_HANDLER = "com.moengage.cards.core.internal.CardHandlerImpl"
    private const val CARD_UI_HANDLER = "com.moengage.cards.ui.internal.CardUIHandlerImpl"

    val cardHandler: CardHandler? by lazy { load<CardHandler>(CARD_HANDLER)?.also { logModules(it.getModuleInfo()) } }
    private val cardUiHandler: CardUIHandler? by lazy {
        load<CardUIHandler>(CARD_UI_HANDLER)?.also { logModules(it.getModuleInfo()) }
    }

    private fun logModules(modules: List<ModuleInfo>) = modules.forEach {
        Logger.print(LogLevel.INFO) { "HostSdk load() : ${it.name} ${it.version}" }
    }

    private fun <T> load(className: String): T? = try {
        @Suppress("UNCHECKED_CAST")
        Class.forName(className).getDeclaredConstructor().newInstance() as T
    } catch (t: Throwable) {
        Logger.print(LogLevel.WARN) { "HostSdk load() : $className not available" }
        null
    }

    fun initialise(context: Context, initConfig: InitConfig, isDefault: Boolean = false): SdkInstance {
        val sdkInstance = SdkInstance(initConfig)
        SdkInstanceManager.addInstance(sdkInstance, isDefault)
        val appContext = context.applicationContext
        cardHandler?.initialiseModule(appContext)
        cardHandler?.initialise(appContext, sdkInstance)
        cardUiHandler?.setup(sdkInstance)
        return sdkInstance
    }

    fun onAppForeground(context: Context) {
        SdkInstanceManager.getAllInstances().values.forEach { cardHandler?.onAppOpen(context, it) }
    }

    fun onAppBackground(context: Context) = LifecycleManager.onAppBackground(context)

    fun setUniqueId(context: Context, appId: String, uniqueId: String) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        val state = if (sdkInstance.userUniqueId == null) State.USER_UNIQUE_ID_SET else State.USER_IDENTITY_UPDATED
        sdkInstance.userUniqueId = uniqueId
        notifyUser(sdkInstance, state)
    }

    fun setIdentity(context: Context, appId: String, identities: Map<String, String>) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        val state = if (sdkInstance.userIdentities.isEmpty()) State.USER_IDENTITY_SET else State.USER_IDENTITY_UPDATED
        sdkInstance.userIdentities = sdkInstance.userIdentities + identities
        notifyUser(sdkInstance, state)
    }

    fun logout(context: Context, appId: String) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        notifyUser(sdkInstance, State.LOGOUT_STARTED)
        sdkInstance.userUniqueId = null
        sdkInstance.userIdentities = emptyMap()
    }

    private fun notifyUser(sdkInstance: SdkInstance, state: State) {
        val data = StateData(mapOf("uid" to sdkInstance.userUniqueId, "identities" to sdkInstance.userIdentities))
        Notifier.notifyUserState(sdkInstance, UserStateData(state, data))
    }

    fun syncData(context: Context, appId: String) = withInstance(appId) { cardHandler?.syncData(context, it) }

    fun clearData(context: Context, appId: String) = withInstance(appId) { cardHandler?.clearData(context, it) }

    fun syncCampaigns(context: Context, appId: String) =
        withInstance(appId) { cardHandler?.syncCampaigns(context, it) }

    fun syncAndResetData(context: Context, appId: String) =
        withInstance(appId) { cardHandler?.syncAndResetData(context, it) }

    /**
     * Moves an instance to an encrypted database keyed by [encryptionKey]; the cards module copies
     * its rows, then the encrypted instance replaces the old one.
     */
    fun enableStorageEncryption(context: Context, appId: String, encryptionKey: String): SdkInstance? {
        val unencrypted = SdkInstanceManager.getInstanceForAppId(appId) ?: return null
        val encrypted = SdkInstance(unencrypted.initConfig.copy(encryptionKey = encryptionKey))
        cardHandler?.onDatabaseMigration(
            context, unencrypted, encrypted,
            StorageProvider.getDbAdapter(context, unencrypted), StorageProvider.getDbAdapter(context, encrypted)
        )
        SdkInstanceManager.addInstance(encrypted, SdkInstanceManager.getDefaultInstance() === unencrypted)
        return encrypted
    }

    fun deinitialise(appId: String, handleAsync: Boolean = false) = withInstance(appId) {
        Notifier.notifyTrackingState(it, SdkTrackingStateData(SdkTrackingState.SDK_DE_INITIALISED, handleAsync))
    }

    private fun withInstance(appId: String, block: (SdkInstance) -> Unit) {
        SdkInstanceManager.getInstanceForAppId(appId)?.let(block)
    }
}

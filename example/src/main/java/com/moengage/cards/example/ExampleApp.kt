/*
 * The example app's part: initialise the host SDK for an app id against the cards server, then
 * open the cards screen.
 */
package com.moengage.cards.example

import android.content.Context
import android.content.Intent
import com.moengage.cards.ui.CardActivity
import com.moengage.core.HostSdk
import com.moengage.core.internal.model.InitConfig

object ExampleApp {

    fun openCards(context: Context, appId: String, serverUrl: String): Intent {
        HostSdk.initialise(context, InitConfig(appId, serverUrl), isDefault = true)
        HostSdk.onAppForeground(context)
        return Intent(context, CardActivity::class.java)
    }
}

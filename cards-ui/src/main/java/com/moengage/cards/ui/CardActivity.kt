/*
 * Hosts the cards screen. On creation it picks the SDK instance named by the app id extra in the
 * launching intent, or the default instance when that extra is absent or empty. It then sets up
 * the toolbar with an up button and places a CardFragment for that instance's id in the feed
 * container. Every later lifecycle override logs through that instance, so onCreate must assign it
 * first.
 */
package com.moengage.cards.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.SdkInstance

/**
 * Activity hosting Card UI.
 *
 */
class CardActivity : AppCompatActivity() {
    private val tag = MoECardsUiConstants.MODULE_TAG + "CardActivity"
    /**
     * Assigned only in onCreate; later callbacks would throw if they ran before it.
     */
    private lateinit var sdkInstance: SdkInstance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moe_activity_card)

        // A missing extras bundle, a missing key or a null value all become an empty string, which
        // selects the default instance.
        val appId = intent.extras?.getString("moe_app_id", "") ?: ""
        // Throws instead of opening the screen without an instance, for example when there is no
        // extra and no default instance is initialised.
        sdkInstance = when {
            appId.isEmpty() -> {
                SdkInstanceManager.getDefaultInstance()
                    ?: throw IllegalStateException("Either pass instance Id or initialise default Instance")
            }

            else -> {
                SdkInstanceManager.getInstanceForAppId(appId)
                    ?: throw IllegalStateException("SDK not initialised with given App-id")
            }
        }
        sdkInstance.logger.log { "$tag onCreate() : " }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // replace keeps at most one fragment in the feed container, even when the activity is
        // recreated.
        supportFragmentManager.beginTransaction()
            .replace(R.id.feedFragment, CardFragment.newInstance(sdkInstance.instanceMeta.instanceId))
            .commit()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        sdkInstance.logger.log { "$tag onRestoreInstanceState() : " }
    }

    override fun onStart() {
        super.onStart()
        sdkInstance.logger.log { "$tag onStart() : " }
    }

    override fun onResume() {
        super.onResume()
        sdkInstance.logger.log { "$tag onResume() : " }
    }

    override fun onPause() {
        super.onPause()
        sdkInstance.logger.log { "$tag onPause() : " }
    }

    override fun onStop() {
        super.onStop()
        sdkInstance.logger.log { "$tag onStop() : " }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        sdkInstance.logger.log { "$tag onSaveInstanceState() : " }
    }

    override fun onDestroy() {
        super.onDestroy()
        sdkInstance.logger.log { "$tag onDestroy() : " }
    }

    /**
     * The toolbar up button acts as back, and returning true reports the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

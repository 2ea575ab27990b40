/* Stand-in for the host SDK (not the real one): a WebView screen that opens the gcm_webUrl extra. */
package com.moe.pushlibrary.activities

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MoEActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.getStringExtra("gcm_webUrl")?.let { webView.loadUrl(it) }
    }
}

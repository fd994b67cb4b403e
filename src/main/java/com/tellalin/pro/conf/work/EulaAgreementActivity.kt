/*
 * Shows a web page in a WebView, taking its address from the launching intent's "URL" extra and
 * loading it after turning on zoom support and JavaScript.
 */
package com.tellalin.pro.conf.work

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class EulaAgreementActivity : AppCompatActivity() {

    private lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula_agreement)
        url = intent.getStringExtra("URL").toString()
        findViewById<WebView>(R.id.webView).scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }
}

package webview

import android.webkit.WebViewClient

/** The WebViewClient for older WebViews; [api] sends its callbacks to the Dart side. */
class CompatWebViewClient(val api: WebViewClientApi) : WebViewClient()

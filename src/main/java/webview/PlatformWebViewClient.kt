package webview

import android.webkit.WebViewClient

/** The WebViewClient of the platform's WebView; [api] sends its callbacks to the Dart side. */
class PlatformWebViewClient(val api: WebViewClientApi) : WebViewClient()

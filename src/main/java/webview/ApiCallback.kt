/*
 * Receives a Unit Result from the Dart side and logs any failure along with its kind; a success
 * does nothing. ClientCallback is the same type under another name.
 */
package webview

import android.util.Log

/** Hears the Dart side's reply to WebView callback [kind]; a failure is logged. */
class ApiCallback(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.exceptionOrNull()?.let { Log.e("ApiCallback", "Callback $kind failed: ${it.message}", it) }
    }
}

typealias ClientCallback = ApiCallback

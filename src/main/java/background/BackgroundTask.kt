/*
 * Runs one kind of plugin work as a Runnable. Only kind 16 does anything here: it completes the
 * source with the app's name and options. Any other kind returns without completing the source.
 */
package background

import appcore.CoreApp
import coreplugin.CorePlugin
import coreplugin.InitializeResponse
import tasks.CompletionSource

/** Work for [plugin] on [app] off the caller's thread; kind 16 completes [source] with the app's response. */
class BackgroundTask(val plugin: CorePlugin, val app: CoreApp, val source: CompletionSource, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 16) source.setResult(InitializeResponse(app.name, app.options))
    }
}

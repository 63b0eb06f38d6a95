package ui

import android.app.Dialog

/**
 * Shows its dialog on request. Dialog.show must run on the UI thread.
 */
class DialogHost(val dialog: Dialog) {
    fun present() = dialog.show()
}

package app.dispatch

import android.app.Activity

/** Screen whose options menu DispatchTask kind 0 refreshes. */
class MenuActivity : Activity()

package coreplugin

import appcore.AppOptions

/** What initializing an app answers: its name and options. */
data class InitializeResponse(val name: String, val options: AppOptions)

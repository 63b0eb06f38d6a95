package compat

/** A WebView resource error on any Android version. */
class ResourceErrorCompat(val errorCode: Int, val description: CharSequence)

package coreplugin

/** An app's options as the Flutter side sends them. */
data class AppOptionsMessage(
    val apiKey: String?,
    val appId: String?,
    val messagingSenderId: String? = null,
    val projectId: String? = null,
    val authDomain: String? = null,
    val databaseUrl: String? = null,
    val storageBucket: String? = null,
    val trackingId: String? = null
)

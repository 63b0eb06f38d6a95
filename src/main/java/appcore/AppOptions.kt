/*
 * Holds an app's configuration values. Each may be null, and as a data class two option sets with
 * the same values are equal.
 */
package appcore

data class AppOptions(
    val applicationId: String?,
    val apiKey: String?,
    val databaseUrl: String?,
    val trackingId: String?,
    val messagingSenderId: String?,
    val storageBucket: String?,
    val projectId: String?
)

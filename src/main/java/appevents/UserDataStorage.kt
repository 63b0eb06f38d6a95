/*
 * Keeps two maps of hashed user data in memory and loads them from a private preferences file.
 * initAndWait fills both maps from the stored JSON and then sets initialized. updateUserData
 * hashes bundle values into hashedUserData only, and writeToPreferences saves one string. The maps
 * are plain HashMaps shared by these methods, and SdkConfig must hold a context before any
 * preferences call.
 */
package appevents

import android.content.Context
import android.os.Bundle
import org.json.JSONObject
import sdk.SdkConfig
import support.JsonUtils
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** The user's data, kept hashed, and stored as JSON in the app's preferences. */
object UserDataStorage {
    val initialized = AtomicBoolean(false)
    val hashedUserData = HashMap<String, String>()
    val internalHashedUserData = HashMap<String, String>()

    private fun preferences() =
        SdkConfig.getApplicationContext().getSharedPreferences("user_data_store", Context.MODE_PRIVATE)

    /** Loads both maps from the keys DispatchTask kind 18 writes (told apart by their last part). */
    @JvmStatic
    @Synchronized
    fun initAndWait() {
        for ((key, value) in preferences().all) {
            // A key with neither ending is skipped. For example, a.userData fills hashedUserData
            // and a.internalUserData fills internalHashedUserData.
            val map = when {
                key.endsWith(".userData") -> hashedUserData
                key.endsWith(".internalUserData") -> internalHashedUserData
                else -> continue
            }
            // Each stored value must be a JSON object string. Its entries are merged over any
            // existing ones, and each value is turned to text, so a JSON null becomes the text
            // null.
            JsonUtils.jsonToMap(JSONObject(value as String)).forEach { (k, v) -> map[k] = v.toString() }
        }
        initialized.set(true)
    }

    /** Stores each entry's value trimmed, lower-cased and SHA-256 hashed. */
    @JvmStatic
    @Suppress("DEPRECATION") // Bundle.get: the values may be of any type.
    fun updateUserData(userData: Bundle?) {
        if (userData == null) return
        for (key in userData.keySet()) {
            // A key whose value is null is skipped and keeps any earlier hash.
            val value = userData.get(key)?.toString() ?: continue
            hashedUserData[key] = sha256(value.trim().lowercase(Locale.ROOT))
        }
    }

    @JvmStatic
    fun writeToPreferences(key: String, value: String) {
        // apply writes in the background, and a later read of the same preferences in this process
        // already sees the value.
        preferences().edit().putString(key, value).apply()
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

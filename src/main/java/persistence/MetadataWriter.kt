/*
 * Serializes a session's user id, keys or entries to JSON and overwrites one named file in that
 * session's folder.
 */
package persistence

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Writes a session's metadata as JSON files under [dir]/<session id>/. */
class MetadataWriter(val dir: File) {
    fun writeUserId(sessionId: String?, userId: String?) =
        write(sessionId, "user.json", JSONObject().put("userId", userId ?: JSONObject.NULL).toString())

    fun writeKeys(sessionId: String?, keys: Map<*, *>, isInternal: Boolean) =
        write(sessionId, if (isInternal) "internal-keys.json" else "keys.json", JSONObject(keys).toString())

    fun writeEntries(sessionId: String?, entries: List<*>) =
        write(sessionId, "entries.json", JSONArray(entries).toString())

    private fun write(sessionId: String?, name: String, json: String) {
        // A null session id makes the File constructor throw NullPointerException.
        val sessionDir = File(dir, sessionId)
        // mkdirs also creates dir itself if it is missing, and writeText replaces any earlier file
        // of the same name.
        sessionDir.mkdirs()
        File(sessionDir, name).writeText(json)
    }
}

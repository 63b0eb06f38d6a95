/*
 * As in MetadataBundle, the id and its mark change together atomically, starting null and
 * unmarked.
 */
package metadata

import persistence.MetadataWriter
import java.util.concurrent.atomic.AtomicMarkableReference

/** A session's metadata; a marked [userId] is still to be written by [writer]. */
class MetadataStore(val sessionId: String, val writer: MetadataWriter) {
    val userId = AtomicMarkableReference<String?>(null, false)
}

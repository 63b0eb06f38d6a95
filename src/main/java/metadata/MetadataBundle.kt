/*
 * The user id starts null and unmarked. The reference and its mark change together in one atomic
 * step.
 */
package metadata

import persistence.MetadataWriter
import java.util.concurrent.atomic.AtomicMarkableReference

/** A session's user id and the [store] that writes its metadata. */
class MetadataBundle(val store: MetadataWriter) {
    val userId = AtomicMarkableReference<String?>(null, false)
}

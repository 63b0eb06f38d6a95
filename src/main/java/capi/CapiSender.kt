/*
 * Shared sending state: the credentials, the list of events still waiting, and the range of
 * response codes counted as success. For example, 204 falls in that range.
 */
package capi

/** Where transformed app events go, and those still waiting to be sent. */
object CapiSender {
    class Credentials(val baseUrl: String, val datasetId: String, val accessKey: String)

    /** Set by the caller before anything is sent. */
    lateinit var credentials: Credentials
    var transformedEvents: MutableList<Map<String, Any?>> = ArrayList()
    val acceptedCodes = 200..299
}

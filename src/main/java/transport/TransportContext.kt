package transport

/** Where an event goes: the backend registered under [backendName]. */
data class TransportContext(val backendName: String)

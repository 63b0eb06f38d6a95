package app.dispatch2

/** A request waiting to be executed. */
class PendingRequest(val id: Int)

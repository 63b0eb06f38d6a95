package state

import java.util.concurrent.CompletableFuture

/** Completes once with a value. */
class Completer : CompletableFuture<Any?>()

package app.dispatch

/** Holds one pending runnable until DispatchTask kind 1 has run it. */
class RunnableHolder(var target: Runnable?)

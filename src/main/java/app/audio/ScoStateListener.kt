package app.audio

/** Hears SCO audio state changes. */
interface ScoStateListener

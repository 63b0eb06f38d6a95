package media

/** Where audio is routed. */
class AudioRoute

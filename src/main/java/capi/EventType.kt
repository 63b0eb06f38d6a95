/*
 * The kinds of app event: an install, a custom event, or anything else.
 */
package capi

enum class EventType { MOBILE_APP_INSTALL, CUSTOM, OTHER }

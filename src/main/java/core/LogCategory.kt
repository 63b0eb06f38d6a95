/*
 * The categories Logger.log takes. DEVELOPER_ERRORS is logged as a warning, and every other
 * category at debug level.
 */
package core

enum class LogCategory { APP_EVENTS, DEVELOPER_ERRORS }

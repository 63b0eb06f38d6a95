/*
 * The model tasks; MTML_APP_EVENT_PREDICTION is the only one listed.
 */
package ml

enum class ModelTask { MTML_APP_EVENT_PREDICTION }

/*
 * The one section a custom event field can be placed in, other than none.
 */
package capi

enum class CustomSection { CUSTOM_DATA }

/*
 * Holds an optional name and phone number as one value.
 */
package app.saath.wear.data

data class Tpa(val name: String?, val phone: String?)

/*
 * Replaced whole by setIntentConfiguration; empty until JavaScript sends one.
 */
package com.velranor

/**
 * The broadcast actions JavaScript listens to, each with the extra to read (null or empty: all
 * extras).
 */
object IntentConfiguration {
    var map: Map<String, String?> = emptyMap()
}

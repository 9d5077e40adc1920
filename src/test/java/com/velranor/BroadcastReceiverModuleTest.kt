/*
 * Configures RNBroadcastReceiver through the host as JavaScript would, sends broadcasts from the
 * app, and compares the BROADCAST_EVENT payloads, each holding an action and either one trimmed
 * extra or a map of all extras.
 */
package com.velranor

import android.content.Intent
import com.facebook.react.bridge.ReadableMap
import com.melrivel.Vapesourcing.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Test
import start.settle

class BroadcastReceiverModuleTest : RunningApp() {
  private fun configure(vararg actions: Pair<String, String?>) =
    call("RNBroadcastReceiver", "setIntentConfiguration", mapOf(*actions))

  /** What each broadcast, sent by another app, gives JavaScript. */
  private fun send(action: String, vararg extras: Pair<String, String>): List<Map<String, Any?>> {
    app.sendBroadcast(Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } })
    settle()
    // Nested ReadableMaps are turned into HashMaps, so whole payloads compare with plain maps.
    return events("BROADCAST_EVENT").map { (it as ReadableMap).toHashMap().mapValues { (_, v) -> if (v is ReadableMap) v.toHashMap() else v } }
  }

  @Test
  fun configuredActionGivesItsExtraTrimmed() {
    assertEquals(mapOf("BROADCAST_EVENT" to "BROADCAST_EVENT"), call("RNBroadcastReceiver", "getConstants"))
    configure("com.example.CODE" to "code")
    // Only the named extra is sent, trimmed: "  AB-12 " becomes AB-12, and the extra named other
    // is dropped.
    assertEquals(listOf(mapOf("action" to "com.example.CODE", "data" to "AB-12")), send("com.example.CODE", "code" to "  AB-12 ", "other" to "x"))
  }

  @Test
  fun allExtrasWhenNoneOrAnAbsentOneIsNamedNothingForOthersAndANewConfigurationReplacesTheOld() {
    configure("com.example.CODE" to "code", "com.example.PING" to null)
    val all = mapOf("a" to "1", "b" to "2")
    assertEquals(listOf(mapOf("action" to "com.example.PING", "data" to all)), send("com.example.PING", "a" to "1", "b" to "2"))
    // CODE names an extra this broadcast lacks, so all extras are sent instead.
    assertEquals(listOf(mapOf("action" to "com.example.CODE", "data" to all)), send("com.example.CODE", "a" to "1", "b" to "2"))
    // An action outside the configuration produces no event.
    assertEquals(emptyList<Any?>(), send("com.example.OTHER", "code" to "1"))
    configure("com.example.OTHER" to "")
    // The new configuration replaced the old one, so PING no longer arrives, and OTHER, with an
    // empty extra name, sends all extras.
    assertEquals(emptyList<Any?>(), send("com.example.PING"))
    assertEquals(listOf(mapOf("action" to "com.example.OTHER", "data" to mapOf("code" to "1"))), send("com.example.OTHER", "code" to "1"))
    controller.pause().stop().destroy()
    // Destroying the activity invalidates the module, which unregisters its receiver.
    assertEquals(emptyList<Any?>(), send("com.example.OTHER", "code" to "1"))
  }
}

// Stand-in for the PDA's scan engine, running beside the app: on the trigger broadcast START it
// reads the barcode held in front of it and broadcasts the result with the extras "byteArray" and
// "string"; STOP ends the scan.
package com.uc.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

object ScanEngine {
  var resultAction = "com.uc.scanner.result"
  private var held: String? = null
  private var scanning = false
  private lateinit var context: Context

  fun start(context: Context) {
    this.context = context
    held = null
    scanning = false
    val filter = IntentFilter("com.uc.scanner.trigger.START").apply { addAction("com.uc.scanner.trigger.STOP") }
    context.registerReceiver(object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        scanning = intent.action!!.endsWith("START")
        decode()
      }
    }, filter, Context.RECEIVER_EXPORTED)
  }

  /** Holds a barcode in front of the scanner, or takes it away (null). */
  fun hold(barcode: String?) {
    held = barcode
    decode()
  }

  private fun decode() {
    val barcode = held?.takeIf { scanning } ?: return
    scanning = false
    context.sendBroadcast(Intent(resultAction).putExtra("byteArray", barcode.toByteArray()).putExtra("string", barcode))
  }
}

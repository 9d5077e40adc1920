/*
 * Exposes the UcpdaScan module to JavaScript, forwarding each function to one shared Scanner with
 * the app context and a broadcast name, or a default constant when null is passed. Scan results
 * return as onUcPdaScan events.
 */
package expo.modules.ucpda

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.ucpda.device.Scanner

class ScanModule : Module() {

  private val scanner = Scanner()

  /**
   * Throws if there is no React context yet, so calls made before it exists fail instead of
   * reaching the scanner.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("UcpdaScan")

    Events(SCAN_EVENT)

    Function("registerReceiver") { broadcastName: String? ->
      scanner.registerReceiver(
        context,
        broadcastName ?: DEFAULT_BROADCAST_NAME,
        object : Scanner.Listener {
          // Either value may be null and is forwarded unchanged in the event map.
          override fun onScan(bytes: ByteArray?, text: String?) {
            sendEvent(
              SCAN_EVENT,
              mapOf(
                "bytes" to bytes,
                "text" to text
              )
            )
          }
        }
      )
    }

    Function("removeReceiver") {
      scanner.removeReceiver(context)
    }

    Function("startScan") { broadcastName: String? ->
      scanner.startScan(context, broadcastName ?: DEFAULT_START_BROADCAST_NAME)
    }

    Function("stopScan") { broadcastName: String? ->
      scanner.stopScan(context, broadcastName ?: DEFAULT_STOP_BROADCAST_NAME)
    }

    // Unregisters on teardown through the same call as removeReceiver.
    OnDestroy {
      scanner.removeReceiver(context)
    }
  }

  private companion object {
    const val DEFAULT_BROADCAST_NAME = "com.uc.scanner.result"
    const val DEFAULT_START_BROADCAST_NAME = "com.uc.scanner.trigger.START"
    const val DEFAULT_STOP_BROADCAST_NAME = "com.uc.scanner.trigger.STOP"
    const val SCAN_EVENT = "onUcPdaScan"
  }
}

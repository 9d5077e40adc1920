/*
 * Exposes a handheld printer to JavaScript as the Expo module "UcpdaPrint", passing each call
 * through to a lazily built PrinterHelper. Results come back asynchronously through callbacks and
 * listeners, which emit PRINT_EVENT maps with a "type" of success or error and a string "payload".
 * The shared connected flag is updated from the "code" field of the JSON these callbacks deliver.
 * The lifecycle hooks read the same flag, connecting on foreground and closing on background.
 */
package expo.modules.ucpda

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.ucpda.device.PrinterHelper
import org.json.JSONObject

class PrintModule : Module() {
  /**
   * True only after a callback reports code "1"; the connect function and both lifecycle hooks
   * decide whether to act from it.
   */
  var connected = false
  /**
   * Built on first use, so reactContext must exist by then or the context getter throws.
   */
  private val printerHelper: PrinterHelper by lazy {
    PrinterHelper(context)
  }
  private val context: Context
    get() = appContext.reactContext ?: throw Exception("ReactContext is null")


  /**
   * Forwards results unchanged and never touches connected.
   */
  private val printerListener = object : PrinterHelper.PrinterListener {
    override fun onSuccess(successMessage: String) {
      sendEvent(PRINT_EVENT, mapOf( "type" to "success", "payload" to successMessage ))
    }
    override fun onError(errorMessage: String) {
      sendEvent(PRINT_EVENT, mapOf( "type" to "error", "payload" to errorMessage ))
    }
  }


  override fun definition() = ModuleDefinition {
    Name("UcpdaPrint")
    Events(PRINT_EVENT)

    // Attaches the listener only while JavaScript has subscribers; passing null detaches it.
    OnStartObserving {
      printerHelper.registerListener(printerListener)
    }
    OnStopObserving {
      printerHelper.registerListener(null)
    }
    OnActivityEntersForeground {
      if (!connected) {
        printerHelper.connect(object : PrinterHelper.PrinterCallback {
          override fun onSuccess(msg: String) {
            // Closing is reported here too, with code "0", and leaves the printer closed.
            connected = JSONObject(msg).getString("code") == "1"
          }
          override fun onError(msg: String) {
            connected = false
          }
        })
      }
    }
    OnActivityEntersBackground {
      if (connected) {
        printerHelper.close()
        connected = false
      }
    }

    // When already connected, resolves at once with a fixed code "1" JSON and makes no helper
    // call.
    AsyncFunction("connect") {promise: Promise ->
      if (connected) {
        promise.resolve("{\"code\":\"1\",\"message\":\"已连接\"}")
      } else {
        printerHelper.connect(object : PrinterHelper.PrinterCallback {
          override fun onSuccess(msg: String) {
            // A later close is reported here too, with code "0", after the promise has settled.
            connected = JSONObject(msg).getString("code") == "1"
            if (connected) promise.resolve(msg)
          }
          override fun onError(msg: String) {
            promise.reject("PRINTER_ERROR", msg, null)
          }
        })
      }
    }
    // Replaces whichever listener is attached with one that also tracks connected; a later
    // OnStartObserving swaps printerListener back in. An error code "-7" sets connected false,
    // while "-3" sets it true.
    Function("registerListener") {
      printerHelper.registerListener( object: PrinterHelper.PrinterListener {
        override fun onSuccess(message: String) {
          connected = true
          sendEvent(PRINT_EVENT, mapOf( "type" to "success", "payload" to message ))
        }
        override fun onError(message: String) {
          // Only "-2" and "-7" say the printer is closed; other failures leave it connected.
          connected = JSONObject(message).getString("code") !in listOf("-2", "-7")
          sendEvent(PRINT_EVENT, mapOf( "type" to "error", "payload" to message ))
        }
      })
    }
    Function("prepareToPrintLabel") {
      printerHelper.prepareToPrintLabel()
    }
    Function("printTextNormal") { text: String, top: Int, concentration: Int ->
      printerHelper.printTextNormal(text, top, concentration)
    }
    Function("printTextLabel") { text: String, top: Int, concentration: Int ->
      printerHelper.printTextLabel(text, top, concentration)
    }
    Function("printBarcodeLabel") { barcodeData: String, top: Int, concentration: Int ->
      printerHelper.printBarcodeLabel(barcodeData, top, concentration)
    }
    Function("printQrCodeLabel") { qrCodeData: String, top: Int, concentration: Int ->
      printerHelper.printQrCodeLabel(qrCodeData, top, concentration)
    }
    // Leaves connected as it is; the flag changes only in the callbacks, the listener and the
    // background hook.
    Function("close") {
      printerHelper.close()
    }
  }

  private companion object {
    /**
     * Must match the name declared in Events and the name JavaScript subscribes to.
     */
    const val PRINT_EVENT = "onUcPdaPrint"
  }
}

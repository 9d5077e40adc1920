/*
 * Forwards broadcasts to JavaScript: onReceive asks getDataFromIntent for data chosen through
 * IntentConfiguration.map, which is keyed by action, wraps it with the intent's action, and hands
 * it to BroadcastReceiverImpl.sendEvent. Null intents and unconfigured actions produce no event.
 */
package com.velranor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class BroadcastReceiverReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "Receiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        getDataFromIntent(intent)?.let {
            val result: WritableMap = Arguments.createMap()
            result.putString("action", intent.action)
            // The data key holds either a single string or a nested map, depending on which
            // ResultData case was chosen.
            when (it) {
                is ResultData.StringData -> result.putString(
                    "data", it.value
                )
                is ResultData.MapData -> {
                    result.putMap(
                        "data", it.map
                    )
                }
            }

            BroadcastReceiverImpl.sendEvent("BROADCAST_EVENT", result)
        }

    }

    sealed class ResultData {
        data class StringData(val value: String?) : ResultData()
        data class MapData(val map: WritableMap) : ResultData()
    }

    /**
     * For a configured action, returns the configured extra as a string if present,
     * otherwise all extras as a map. Returns null for actions that are not configured.
     */
    private fun getDataFromIntent(intent: Intent): ResultData? {
        val action = intent.action
        val map = IntentConfiguration.map
        Log.d(TAG, map.toString())
        if (map.containsKey(action)) {
            val field = map[action]
            if (field.isNullOrEmpty().not()) {
                intent.extras?.let {
                    if (it.containsKey(field)) {
                        // A present extra with a null value becomes an empty string; other values
                        // are trimmed, so " hi " arrives as "hi".
                        return ResultData.StringData(
                            it.get(field)?.toString()?.trim() ?: ""
                        )
                    }
                }
            }
            // Reached when the configured field is null or empty or the extra is absent; each
            // extra is stringified, so 42 becomes "42" and a null value becomes "null".
            val extras = Arguments.createMap()
            intent.extras?.let { bundle ->
                bundle.keySet().forEach { key ->
                    extras.putString(key, "${bundle[key]}")
                }
            }

            return ResultData.MapData(extras)
        }
        return null
    }
}

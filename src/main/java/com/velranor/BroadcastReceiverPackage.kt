/*
 * Supplies one native module, RNBroadcastReceiver, to React Native: getModule builds
 * BroadcastReceiverModule only for that exact name, and the info provider describes it under the
 * same name as a turbo module with constants.
 */
package com.velranor

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class BroadcastReceiverPackage: TurboReactPackage() {
    /**
     * Any other name returns null, meaning this package does not provide that module.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == "RNBroadcastReceiver") BroadcastReceiverModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // The key and module name here must match the string checked in getModule.
            hashMapOf(
                "RNBroadcastReceiver" to ReactModuleInfo(
                    "RNBroadcastReceiver",
                    "RNBroadcastReceiver",
                    false,  // canOverrideExistingModule
                    false,  // needsEagerInit
                    true,  // hasConstants
                    false,  // isCxxModule
                    true // isTurboModule
                )
            )
        }
}

// Stand-in for React Native's module descriptions, which a package lists.
package com.facebook.react.module.model

/**
 * Keeps no arguments; React Native's ReactModuleInfo keeps each.
 */
@Suppress("UNUSED_PARAMETER")
class ReactModuleInfo(
  name: String,
  className: String,
  canOverrideExistingModule: Boolean,
  needsEagerInit: Boolean,
  hasConstants: Boolean,
  isCxxModule: Boolean,
  isTurboModule: Boolean
)

fun interface ReactModuleInfoProvider {
  fun getReactModuleInfos(): Map<String, ReactModuleInfo>
}

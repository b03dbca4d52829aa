/*
 * Function object that maps a VoiceBridgeModule.Strategy to its name, the same as
 * StartSessionStrategyName.
 */
package com.lanvetra.camfish.nativeextras

internal object StrategySignatureName : (VoiceBridgeModule.Strategy) -> CharSequence {
  override fun invoke(it: VoiceBridgeModule.Strategy): CharSequence = it.name
}

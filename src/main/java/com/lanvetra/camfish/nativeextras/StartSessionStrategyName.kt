/*
 * Function object that returns a VoiceBridgeModule.Strategy's name, typed to fit a joinToString
 * transform.
 */
package com.lanvetra.camfish.nativeextras

internal object StartSessionStrategyName : (VoiceBridgeModule.Strategy) -> CharSequence {
  override fun invoke(it: VoiceBridgeModule.Strategy): CharSequence = it.name
}

/*
 * Declares a nested Strategy type that holds nothing but a name.
 */
package com.lanvetra.camfish.nativeextras

/**
 * Holds the [Strategy] type that StartSessionStrategyName and StrategySignatureName name.
 */
class VoiceBridgeModule {
  class Strategy(val name: String)
}

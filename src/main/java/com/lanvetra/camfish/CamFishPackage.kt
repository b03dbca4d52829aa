/*
 * Registers the app's own native modules with React Native through a single package, which
 * MainApplication lists beside the framework's main package; the package adds modules only and no
 * native views.
 */
package com.lanvetra.camfish

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.lanvetra.camfish.clipprocessor.ClipProcessorModule
import com.lanvetra.camfish.nativeextras.CamFishNativeModule

/**
 * Hands the app's own native modules to React Native, which exposes them to js as CamFishNative
 * and ClipProcessor.
 */
class CamFishPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(CamFishNativeModule(reactContext), ClipProcessorModule(reactContext))

  /**
   * The package contributes no view managers, so every view the app's JavaScript renders comes
   * from the packages listed beside it.
   */
  override fun createViewManagers(
      reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}

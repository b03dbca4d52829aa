/*
 * Plays React Native's JavaScript side for the tests. A Robolectric plugin switches SoLoader to
 * test mode before MainApplication is created. JsSide then builds the modules from the app's real
 * host packages against a context whose JS modules only record emitted event names. Answer turns a
 * promise into something a test can wait on: a module method gets its promise, and the test blocks
 * until resolve or reject settles it.
 */
package com.lanvetra.camfish

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part before Robolectric creates MainApplication: React Native's native libraries
 * are device code, so SoLoader runs in its test mode (registered under META-INF/services).
 */
class SoLoaderTestMode : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() = SoLoader.setInTestMode()
}

/**
 * Plays the JavaScript side: a React context on the app that records the events the modules emit,
 * and the modules taken from the packages of the app's own React Native host, as React Native's
 * registry takes them from a plain ReactPackage.
 */
class JsSide {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val events = mutableListOf<String>()
  val context =
      object : ReactApplicationContext(app) {
        // Every JavaScript module interface gets a proxy that returns null for every call; only
        // "emit" is recorded, by its first argument, the event name, in call order.
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
              if (method.name == "emit") events.add(args[0] as String)
              null
            } as T
      }
  /**
   * The modules are created once per JsSide, so all calls in one test share their state. Packages
   * that extend BaseReactPackage are skipped, leaving the plain packages such as CamFishPackage.
   */
  private val modules =
      app.reactNativeHost.reactInstanceManager.packages
          .filter { it !is BaseReactPackage }
          .flatMap { it.createNativeModules(context) }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = modules.first { it.name == name } as T

  /** Calls a @ReactMethod with a promise and waits for it to settle. */
  fun call(method: (Promise) -> Unit): Answer = Answer().also { method(it.promise) }.await()
}

/** What a promise was settled with: the resolved value, or the reject code. */
class Answer {
  /**
   * Counted down once, by whichever of resolve or reject arrives first.
   */
  private val settled = CountDownLatch(1)
  /**
   * Volatile because the module may settle the promise on a thread other than the test's.
   */
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  /**
   * Every resolve and reject overload reaches this handler by name. A reject whose first argument
   * is not a String leaves code null. Any other Promise method returns null and does not settle
   * the latch.
   */
  val promise =
      Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        when (method.name) {
          "resolve" -> value = args[0]
          "reject" -> code = args[0] as? String
          else -> return@newProxyInstance null
        }
        settled.countDown()
        null
      } as Promise

  /**
   * Fails the test if the promise is not settled within 30 seconds, instead of hanging.
   */
  fun await(): Answer = apply { assertTrue("promise settled", settled.await(30, TimeUnit.SECONDS)) }
}

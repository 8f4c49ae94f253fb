/*
 * Gives React Native a single LogosMessaging module, built on the given context, and no view
 * managers.
 */
package com.zalrador

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Registers the LogosMessaging module with React Native.
class LogosMessagingPackage : ReactPackage {
    /**
     * Builds a new module on every call; the tests cast element 0 of this list.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(LogosMessagingModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

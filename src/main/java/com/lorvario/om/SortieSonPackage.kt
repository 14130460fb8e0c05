/*
 * Hands React Native one native module, SortieSonModule, built on the given context, and no view
 * managers. CoteJS loads the module through this list by its name, SortieSon.
 */
package com.lorvario.om

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Remet SortieSonModule à React Native (l'appli liste ce paquet). */
class SortieSonPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(SortieSonModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}

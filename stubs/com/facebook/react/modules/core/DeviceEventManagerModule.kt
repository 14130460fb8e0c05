// Tient-lieu du pont de React Native : l'émetteur d'événements vers JS, que le côté JS remet au
// contexte ; emit passe le nom et la donnée tels quels.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}

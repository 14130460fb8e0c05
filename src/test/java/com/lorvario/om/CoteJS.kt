package com.lorvario.om

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/**
 * Joue React Native et le côté JS : charge le module par SortieSonPackage, lui remet un écouteur
 * de `sortieSonChangee` et appelle ses méthodes comme JS, en relisant ce que résout la promesse.
 * Le téléphone a un écouteur, un haut-parleur et un capteur de proximité.
 */
class CoteJS(val ecoute: (Map<*, *>) -> Unit = {}) {
  val app = RuntimeEnvironment.getApplication()
  val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  val ecouteur = appareil(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
  val hp = appareil(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
  val evenements = mutableListOf<Map<*, *>>()
  // Keeps only "sortieSonChangee" events, in arrival order, and hands each one to ecoute as it
  // comes.
  val ctx = ReactApplicationContext(app).apply {
    setJSModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { nom, donnee ->
      if (nom == "sortieSonChangee") (donnee as Map<*, *>).let { evenements += it; ecoute(it) }
    })
  }
  val module = SortieSonPackage().createNativeModules(ctx).first { it.getName() == "SortieSon" }
    as SortieSonModule

  init {
    // Earpiece then speaker are the starting devices; tests replace or extend this list.
    shadowOf(am).setAvailableCommunicationDevices(listOf(ecouteur, hp))
    // Proximity wake locks are declared supported, so the module can take one while the earpiece
    // is in use.
    shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
  }

  /** Appelle une méthode comme JS ; rend ce que la promesse résout. */
  fun appel(methode: SortieSonModule.(Promise) -> Unit): Map<*, *>? {
    // This is read right after the call returns, so a promise resolved later shows up as null.
    var resolu: Any? = null
    module.methode(object : Promise {
      override fun resolve(value: Any?) { resolu = value }
      override fun reject(code: String, message: String?, throwable: Throwable?) {
        // A rejection fails the test at once, with its code and message.
        throw AssertionError("$code: $message", throwable)
      }
    })
    return resolu as Map<*, *>?
  }

  // Throws if the method resolved null, as reaffirmer does before demarrer.
  fun sortie(methode: SortieSonModule.(Promise) -> Unit) = appel(methode)!!["sortie"]

  companion object {
    fun appareil(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
  }
}

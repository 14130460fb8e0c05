/*
 * Runs the README call scenario through CoteJS and prints each step without asserting anything.
 * The steps are start without video, choose the speaker, a Bluetooth SCO headset joining,
 * reassert, read, stop and read again. Each step prints the resolved sortie, voulue and sorties,
 * or null, and each sortieSonChangee event prints as it arrives.
 */
package com.lorvario.om

import android.media.AudioDeviceInfo
import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * L'exemple du README : une appli React Native qui pilote la sortie pendant un appel.
 * mvn -B test -Dtest=Exemple
 */
@RunWith(RobolectricTestRunner::class)
class Exemple {
  @Test
  fun appel() {
    val js = CoteJS { println("  événement sortieSonChangee : sortie=${it["sortie"]} voulue=${it["voulue"]}") }
    fun montre(nom: String, methode: SortieSonModule.(Promise) -> Unit) {
      println(nom)
      val etat = js.appel(methode)
      println("  -> " + (etat?.let { "sortie=${it["sortie"]} voulue=${it["voulue"]} sorties=${it["sorties"]}" } ?: "null"))
    }
    montre("demarrer(false)") { demarrer(false, it) }
    montre("choisir(\"SPEAKER_PHONE\")") { choisir("SPEAKER_PHONE", it) }
    println("un casque Bluetooth se connecte")
    shadowOf(js.am).addAvailableCommunicationDevice(CoteJS.appareil(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true)
    // The new device is announced through listeners, so the main looper is drained before the next
    // call.
    ShadowLooper.idleMainLooper()
    montre("reaffirmer()") { reaffirmer(it) }
    montre("lire()") { lire(it) }
    println("arreter()")
    // arreter takes no promise, so it is called on the module directly rather than through appel.
    js.module.arreter()
    montre("lire()") { lire(it) }
  }
}

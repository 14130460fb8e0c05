/*
 * Checks SortieSonModule's routing rules under Robolectric by driving it the way JS would through
 * CoteJS, whose default phone offers an earpiece and a speaker. Each test edits the shadow
 * AudioManager's device list, may fire device-change listeners and drain the main looper, then
 * checks the results. It compares the resolved state map (sortie, sorties, voulue, detail), the
 * emitted sortieSonChangee events, the audio mode, the SCO and speakerphone flags and the
 * proximity wake lock. Each test instance gets its own CoteJS, so events and module state do not
 * carry over between tests.
 */
package com.lorvario.om

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_HEARING_AID
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.os.Build
import com.lorvario.om.CoteJS.Companion.appareil
import com.lorvario.om.SortieSonModule.Companion.BT
import com.lorvario.om.SortieSonModule.Companion.ECOUTEUR
import com.lorvario.om.SortieSonModule.Companion.FIL
import com.lorvario.om.SortieSonModule.Companion.HP
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SortieSonTest {
  private val js = CoteJS()
  private val am = js.am
  private val bt = appareil(TYPE_BLUETOOTH_SCO)
  private val fil = appareil(TYPE_WIRED_HEADSET)

  /**
   * detail is a diagnostic string read through lire, and the tests only search it for substrings.
   */
  private fun detail() = js.appel { lire(it) }!!["detail"] as String

  @Test
  fun demarrerOuvreLePilotageSelonLOrdreParDefaut() {
    // demarrer(true) asks for video, so with only earpiece and speaker the speaker is expected,
    // and exactly one event is emitted for it.
    val etat = js.appel { demarrer(true, it) }!!
    assertEquals(HP, etat["sortie"])
    assertEquals(listOf(ECOUTEUR, HP), etat["sorties"])
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertEquals(listOf(HP), js.evenements.map { it["sortie"] })
    // Second appel : seule la vidéo change, puis la sortie est réappliquée.
    assertEquals(ECOUTEUR, js.sortie { demarrer(false, it) })
    // The wired headset is added without firing listeners, so it only takes effect once preferer
    // reapplies the route, and it then ranks above earpiece and speaker.
    shadowOf(am).setAvailableCommunicationDevices(listOf(fil, js.ecouteur, js.hp))
    assertEquals(FIL, js.sortie { preferer(false, it) })
  }

  @Test
  fun choisirImposeUneSortieDisponible() {
    // Before demarrer, choisir still resolves a state, but voulue is expected to stay empty.
    assertEquals("", js.appel { choisir(HP, it) }!!["voulue"])
    shadowOf(am).setAvailableCommunicationDevices(listOf(bt, fil, js.ecouteur, js.hp))
    // With Bluetooth, wired, earpiece and speaker all present, Bluetooth is expected first.
    assertEquals(BT, js.sortie { demarrer(false, it) })
    assertEquals(ECOUTEUR, js.sortie { choisir(ECOUTEUR, it) })
    // An unknown name such as CASQUE leaves the earpiece route unchanged.
    assertEquals(ECOUTEUR, js.sortie { choisir("CASQUE", it) })
    shadowOf(am).setAvailableCommunicationDevices(listOf(fil, js.ecouteur, js.hp))
    // Bluetooth is requested after it is gone, so the wired headset, next in order, is expected.
    assertEquals(FIL, js.sortie { choisir(BT, it) })
  }

  @Test
  fun prefererLaVideoSansBriserUnChoix() {
    js.appel { demarrer(false, it) }
    // With no explicit choice, video preference moves the earpiece route to the speaker.
    assertEquals(HP, js.sortie { preferer(true, it) })
    js.appel { choisir(ECOUTEUR, it) }
    // Once the earpiece was chosen explicitly, preferer(true) no longer overrides it.
    assertEquals(ECOUTEUR, js.sortie { preferer(true, it) })
  }

  @Test
  fun unCasqueQuiArrivePrimeLeChoixEtSonRetraitRecible() {
    js.appel { demarrer(false, it) }
    js.appel { choisir(HP, it) }
    js.evenements.clear()
    // The true flag notifies listeners, but the event only reaches evenements after the main
    // looper is idled.
    shadowOf(am).addAvailableCommunicationDevice(bt, true)
    ShadowLooper.idleMainLooper()
    assertEquals(BT, js.evenements.last()["sortie"])
    // Un filaire branché sur le Bluetooth prime à son tour, même au changement suivant.
    shadowOf(am).addAvailableCommunicationDevice(fil, true)
    ShadowLooper.idleMainLooper()
    // A hearing aid triggers another change, and the last two events must both still report the
    // wired headset.
    shadowOf(am).addAvailableCommunicationDevice(appareil(TYPE_HEARING_AID), true)
    ShadowLooper.idleMainLooper()
    assertEquals(listOf(FIL, FIL), js.evenements.takeLast(2).map { it["sortie"] })
    shadowOf(am).removeAvailableCommunicationDevice(fil, true)
    shadowOf(am).removeAvailableCommunicationDevice(bt, true)
    // Once both headsets are removed, the route is expected on the earpiece rather than on the
    // speaker chosen earlier.
    ShadowLooper.idleMainLooper()
    assertEquals(ECOUTEUR, js.evenements.last()["sortie"])
  }

  @Test
  fun reaffirmerReappliqueApresDeuxManquesOuUnModePerdu() {
    // Before demarrer there is nothing to reassert, so the promise resolves null.
    assertNull(js.appel { reaffirmer(it) })
    js.appel { demarrer(false, it) }
    // The route is moved to the speaker behind the module's back. The first reaffirmer still
    // reports HP, and the second restores the earpiece.
    am.setCommunicationDevice(js.hp)
    assertEquals(HP, js.sortie { reaffirmer(it) })
    assertEquals(ECOUTEUR, js.sortie { reaffirmer(it) })
    // Leaving communication mode is enough for one reaffirmer to restore MODE_IN_COMMUNICATION.
    am.mode = AudioManager.MODE_NORMAL
    js.appel { reaffirmer(it) }
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
  }

  @Test
  fun leBluetoothQuiNeTientPasPasseParLeSecoursSco() {
    shadowOf(am).setAvailableCommunicationDevices(listOf(bt, js.ecouteur, js.hp))
    js.appel { demarrer(false, it) }
    // Deux réaffirmations ratées de suite : la seconde démarre le secours.
    repeat(2) {
      am.setCommunicationDevice(js.ecouteur)
      repeat(2) { js.appel { reaffirmer(it) } }
      // With it = 0, secours must still be false after two reaffirmer calls. With it = 1, after
      // the earpiece is forced again and two more calls, it must be true.
      assertEquals(it == 1, detail().contains("secours=true"))
    }
    assertTrue(am.isBluetoothScoOn)
    // Pendant le secours, la sortie réelle compte comme Bluetooth.
    am.setCommunicationDevice(js.ecouteur)
    assertEquals(BT, js.sortie { lire(it) })
    // Choosing the earpiece ends the fallback and is expected to turn SCO back off.
    assertEquals(ECOUTEUR, js.sortie { choisir(ECOUTEUR, it) })
    assertTrue(detail().contains("secours=false"))
    assertFalse(am.isBluetoothScoOn)
    // Bluetooth refusé par le système : secours aussitôt.
    shadowOf(am).lockCommunicationDevice(true)
    js.appel { choisir(BT, it) }
    assertTrue(detail().contains("secours=true"))
  }

  @Test
  fun lireRendLEtatEtSonDiagnostic() {
    js.appel { demarrer(false, it) }
    val etat = js.appel { lire(it) }!!
    assertEquals(ECOUTEUR, etat["sortie"])
    // The substring is matched literally, trailing space included, so any change to the detail
    // format breaks this check.
    assertTrue((etat["detail"] as String).contains("mode=3 comm=1 "))
  }

  @Test
  fun arreterRendLeRoutageAuSysteme() {
    // Sans haut-parleur parmi les périphériques, il se pilote par setSpeakerphoneOn.
    shadowOf(am).setAvailableCommunicationDevices(listOf(js.ecouteur))
    // Starting from RINGTONE shows that arreter restores the mode found at start.
    am.mode = AudioManager.MODE_RINGTONE
    js.appel { demarrer(true, it) }
    assertTrue(am.isSpeakerphoneOn)
    // The looper is drained and events cleared so that exactly one event is counted for the fired
    // change.
    ShadowLooper.idleMainLooper()
    js.evenements.clear()
    shadowOf(am).callOnCommunicationDeviceChangedListeners(js.hp)
    ShadowLooper.idleMainLooper()
    assertEquals(1, js.evenements.size)
    js.module.arreter()
    assertEquals(AudioManager.MODE_RINGTONE, am.mode)
    assertFalse(am.isSpeakerphoneOn)
    // After arreter the same listener call must add no event.
    shadowOf(am).callOnCommunicationDeviceChangedListeners(js.hp)
    ShadowLooper.idleMainLooper()
    assertEquals(1, js.evenements.size)
    // Déjà en communication au départ : retour au mode normal.
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    js.appel { demarrer(false, it) }
    js.module.arreter()
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
    // Beyond the mode, arreter must also leave no communication device set.
    assertNull(am.communicationDevice)
  }

  @Test
  fun leVerrouDeProximiteSuitLEcouteur() {
    js.appel { demarrer(false, it) }
    // This is the proximity lock enabled in CoteJS's init; it is expected held only while the
    // earpiece is the route.
    val verrou = ShadowPowerManager.getLatestWakeLock()
    assertTrue(verrou.isHeld)
    js.appel { choisir(HP, it) }
    assertFalse(verrou.isHeld)
    js.appel { choisir(ECOUTEUR, it) }
    assertTrue(verrou.isHeld)
    js.module.arreter()
    assertFalse(verrou.isHeld)
  }

  @Test
  fun avantAndroid12LeScoNeDemarreQuUneFois() {
    // Forcing SDK_INT to 30 sends the module down its pre-Android 12 path, driven by output
    // devices and SCO.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    // Compte les startBluetoothSco qui atteignent le service audio.
    var demarrages = 0
    val service = ReflectionHelpers.callStaticMethod<Any>(AudioManager::class.java, "getService")
    val type = Class.forName("android.media.IAudioService")
    // The proxy forwards every call to the real service and counts only startBluetoothSco calls.
    ReflectionHelpers.setStaticField(AudioManager::class.java, "sService",
      Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
        if (m.name == "startBluetoothSco") demarrages++
        m.invoke(service, *(a ?: emptyArray()))
      })
    shadowOf(js.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    // Output devices list only Bluetooth and speaker, yet sorties expects the earpiece too.
    shadowOf(am).setOutputDevices(listOf(bt, js.hp))
    val etat = js.appel { demarrer(false, it) }!!
    assertEquals(listOf(BT, ECOUTEUR, HP), etat["sorties"])
    assertEquals(BT, etat["sortie"])
    assertTrue(am.isBluetoothScoOn)
    am.isBluetoothScoOn = false
    // SCO was switched off by hand, yet after two reaffirmer calls BT is still reported and
    // startBluetoothSco has run only once.
    repeat(2) { js.appel { reaffirmer(it) } }
    assertEquals(BT, js.sortie { lire(it) })
    assertEquals(1, demarrages)
    assertEquals(HP, js.sortie { choisir(HP, it) })
    assertFalse(am.isBluetoothScoOn)
    // Leaving Bluetooth stops SCO, and on this path the speaker is driven by speakerphone, which
    // choosing the earpiece clears.
    assertTrue(am.isSpeakerphoneOn)
    assertEquals(ECOUTEUR, js.sortie { choisir(ECOUTEUR, it) })
    assertFalse(am.isSpeakerphoneOn)
  }
}

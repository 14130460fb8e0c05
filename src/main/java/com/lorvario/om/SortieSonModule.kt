package com.lorvario.om

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Pilote stable de la sortie audio pendant l'appel.
 *
 * Ce module applique UNE préférence et la RÉAFFIRME si le système la remet
 * à plat. Le pilotage passe par AudioManager et son callback de
 * périphériques, selon deux mécanismes :
 *   - API 31+ : setCommunicationDevice(périphérique) + écouteur natif ;
 *   - avant l'API 31 : sco Bluetooth + haut-parleur (startBluetoothSco).
 */
class SortieSonModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName() = "SortieSon"

  private val am
    get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private val main = Handler(Looper.getMainLooper())
  private var actif = false
  private var video = false
  private var callback: AudioDeviceCallback? = null
  private var ecouteurComm: Any? = null
  private var recepteurSco: BroadcastReceiver? = null
  private var modeAvant = AudioManager.MODE_NORMAL
  /** Dernière sortie demandée. */
  private var voulue: String? = null
  /** Choix explicite de l'utilisateur. */
  private var choix: String? = null
  /** Instant de la dernière demande (fenêtre anti-boucle). */
  private var derniereDemande = 0L
  /** Avant l'API 31 : un startBluetoothSco a-t-il été demandé ? */
  private var scoDemande = false
  /** Combien de fois une même préférence a été redemandée. */
  private var essais = 0
  /** Trace du dernier réglage appliqué (diagnostic). */
  private var dernierSet = "-"
  /** Réaffirmations successives où la sortie réelle diffère de la voulue. */
  private var manques = 0
  /** API 31+ : voie de secours `sco` active. */
  private var secoursSco = false
  /** Genres observés au tour précédent — détecte, sans les doublons du
   *  callback, l'arrivée d'une vraie nouveauté (branchement d'un casque)
   *  qui doit primer un choix manuel. */
  private var connuesAvant: List<String> = emptyList()
  /** Éteint l'écran quand il est collé à l'oreille (capteur de proximité). */
  private var proximite: PowerManager.WakeLock? = null
  /** API 31+ : ratés Bluetooth constatés ; à partir de 2, secours `sco`. */
  private var ratesBt = 0

  private fun surMain(f: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else main.post { f() }
  }

  /** Périphériques de communication (avant l'API 31 : toutes les sorties). */
  private fun appareils(): List<AudioDeviceInfo> = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.availableCommunicationDevices
    else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
  } catch (e: Exception) {
    Log.w(TAG, "appareils: $e"); emptyList()
  }

  /** Genres de sortie réellement disponibles, dans l'ordre de préférence. */
  private fun genres(): List<String> {
    val dispo = appareils().mapNotNull { genre(it) }.toMutableSet()
    // The speaker is always listed, so cible() always has a fallback and the list is never empty.
    dispo.add(HP)
    if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
      && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    ) dispo.add(ECOUTEUR)
    return ORDRE.filter { dispo.contains(it) }
  }

  /**
   * Sortie à viser :
   *   • le choix explicite de l'utilisateur s'il est disponible ;
   *   • sinon le Bluetooth, puis la connectique filaire ;
   *   • en VIDÉO, le haut‑parleur ; sinon l'écouteur s'il existe ;
   *   • à défaut, le haut‑parleur.
   */
  private fun cible(): String {
    val dispo = genres()
    // Un choix EXPLICITE de l'utilisateur prime toujours.
    choix?.takeIf { dispo.contains(it) }?.let { return it }
    return when {
      dispo.contains(BT) -> BT
      dispo.contains(FIL) -> FIL
      // Appel en VIDÉO : le haut-parleur par défaut.
      video -> HP
      dispo.contains(ECOUTEUR) -> ECOUTEUR
      else -> HP
    }
  }

  /** Sortie actuellement active, lue sur l'appareil. */
  private fun courante(): String? = try {
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
        val t = am.communicationDevice?.let { genre(it) }
        when {
          // On API 31+ the communication device may not report Bluetooth while the sco fallback is
          // running; when secoursSco is set and sco is on, the real output counts as BT, so
          // reaffirmer does not keep re-applying it.
          t == BT || !secoursSco || !am.isBluetoothScoOn -> t
          else -> BT
        }
      }
      scoDemande && am.isBluetoothScoOn -> BT
      am.isSpeakerphoneOn -> HP
      genres().contains(FIL) -> FIL
      genres().contains(ECOUTEUR) -> ECOUTEUR
      else -> HP
    }
  } catch (e: Exception) {
    null
  }

  /** Applique une sortie. `force` = ignore la fenêtre anti-boucle (réaffirmer). */
  private fun appliquer(id: String, force: Boolean = false): Boolean {
    val maintenant = System.currentTimeMillis()
    // Même préférence demandée il y a moins de 3 s : ignorée, sauf demande
    // forcée.
    if (!force && id == voulue && maintenant - derniereDemande < 3000) return false
    // Compte les redemandes d'une MÊME préférence (indique qu'elle ne colle
    // pas) ; repart de zéro si on change de préférence.
    if (id == voulue) essais++ else {
      essais = 1
      // ratesBt keeps counting across repeated BT requests and resets only when another output is
      // targeted, so two failed reaffirmations in a row are enough to reach the sco fallback.
      if (id != BT) ratesBt = 0
    }
    voulue = id
    derniereDemande = maintenant
    return try {
      // On repasse toujours en mode communication.
      if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
        am.mode = AudioManager.MODE_IN_COMMUNICATION
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val dev = appareils().firstOrNull { genre(it) == id }
        // La voie de SECOURS `sco` est coupée dès qu'on vise une autre
        // sortie que le Bluetooth.
        if (id != BT && secoursSco) {
          try { am.stopBluetoothSco(); am.isBluetoothScoOn = false } catch (_: Exception) {}
          secoursSco = false
        }
        // API 31+ : setCommunicationDevice ; si le Bluetooth est refusé ou a
        // déjà raté deux fois, on bascule sur la voie de secours `sco`.
        if (dev != null) {
          val ok = am.setCommunicationDevice(dev)
          dernierSet = "$id:t${dev.type}:$ok"
          Log.d(TAG, "setCommunicationDevice($id, type=${dev.type}) -> $ok")
          // The sco fallback starts at most once per period: secoursSco blocks a second start, and
          // only a non-BT target or arreter clears it. It triggers when setCommunicationDevice
          // refuses BT, or once reaffirmer has counted two failures in ratesBt.
          if (id == BT && (!ok || ratesBt >= 2) && !secoursSco) {
            try {
              am.isSpeakerphoneOn = false
              am.startBluetoothSco()
              am.isBluetoothScoOn = true
              secoursSco = true
              dernierSet += "+sco"
            } catch (e: Exception) {
              dernierSet += "+sco:${e.javaClass.simpleName}"
            }
          }
          ok
        } else if (id != HP && id != ECOUTEUR) {
          dernierSet = "$id:absent"
          false
        } else {
          // Genre absent des périphériques : HP et écouteur se pilotent par
          // setSpeakerphoneOn.
          am.setSpeakerphoneOn(id == HP)
          dernierSet = "$id:hp"
          true
        }
      } else {
        // Avant l'API 31 : la sortie Bluetooth ne se demande que par le sco.
        // Le sco ne se démarre QU'UNE fois, puis setBluetoothScoOn seul
        // bascule entre le Bluetooth et la sortie locale.
        if (id == BT) {
          am.isSpeakerphoneOn = false
          // Before API 31 startBluetoothSco is called only once while scoDemande is true;
          // switching afterwards goes only through isBluetoothScoOn, and stopBluetoothSco runs
          // only after a start.
          if (!scoDemande) {
            @Suppress("DEPRECATION") am.startBluetoothSco()
            scoDemande = true
          }
          am.isBluetoothScoOn = true
        } else {
          if (scoDemande) {
            @Suppress("DEPRECATION") am.stopBluetoothSco()
            scoDemande = false
          }
          am.isBluetoothScoOn = false
          am.isSpeakerphoneOn = id == HP
        }
        true
      }
    } catch (e: Exception) {
      Log.w(TAG, "appliquer($id): $e")
      dernierSet = "$id:${e.javaClass.simpleName}"
      false
    }.also { proximiteSi(id == ECOUTEUR) }
  }

  /** Verrou de proximité : tenu seulement quand la sortie est l'écouteur. */
  private fun proximiteSi(allume: Boolean) {
    try {
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      if (allume) {
        // The wake lock is created lazily and kept between uses; only acquire and release
        // alternate, guarded by isHeld so they are never unbalanced.
        if (proximite == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
          @Suppress("DEPRECATION")
          proximite = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "orbite:proximite")
        }
        if (proximite?.isHeld == false) proximite?.acquire()
      } else {
        if (proximite?.isHeld == true) proximite?.release()
      }
    } catch (_: Exception) {}
  }

  /** Les périphériques ont changé (branchement, coupure…) : réapplique la sortie. */
  private fun surChangement() {
    if (!actif) return
    val dispo = genres()
    // Nouveauté RÉELLE ? (comparaison sur genres : le doublon du callback
    // ne compte pas).
    val nouveaute = listOf(BT, FIL).firstOrNull { dispo.contains(it) && !connuesAvant.contains(it) }
    // connuesAvant is updated before cible() and before applying, so the next callback compares
    // against this round even if applying fails.
    connuesAvant = dispo
    val visee = cible()
    if (nouveaute != null) {
      // SEUL cas où une nouveauté brise un choix : un casque Bluetooth ou
      // filaire qui arrive MAINTENANT doit primer. S'il n'est pas la cible par
      // défaut (un filaire sous un Bluetooth), il devient le choix, sans quoi
      // le changement suivant le quitterait.
      choix = null
      if (cible() != nouveaute) choix = nouveaute
      // force = true bypasses the 3 s window, so a device plugged in right after a request is
      // still applied.
      appliquer(nouveaute, true)
    } else if (visee != voulue) {
      // Sinon, la cible a changé : on l'applique.
      appliquer(visee)
    }
    emettre()
  }

  private fun etat(): WritableMap {
    val resultat = Arguments.createMap()
    val dispo = genres()
    val reelle = courante()
    // La sortie réelle, à défaut la voulue, à défaut celle par défaut.
    val pref = reelle ?: voulue ?: if (video) HP else ECOUTEUR
    resultat.putString("sortie", pref)
    resultat.putString("voulue", voulue ?: "")
    resultat.putArray("sorties", Arguments.createArray().apply {
      dispo.forEach { pushString(it) }
    })

    // Diagnostic : la sortie voulue/réelle + les périphériques que le SYSTÈME
    // voit + le mode audio.
    val types = try { appareils().joinToString(",") { it.type.toString() } } catch (_: Exception) { "?" }
    val commType = try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (am.communicationDevice?.type ?: -1).toString() else "-"
    } catch (_: Exception) { "?" }
    resultat.putString(
      "detail",
      "api=${Build.VERSION.SDK_INT} mode=${try { am.mode } catch (_: Exception) { -1 }} " +
        "comm=$commType sco=${try { am.isBluetoothScoOn } catch (_: Exception) { false }} " +
        "hp=${try { am.isSpeakerphoneOn } catch (_: Exception) { false }} " +
        "types=[$types] dispo=${dispo.joinToString("/")} voulue=${voulue ?: "-"} reelle=${reelle ?: "-"} " +
        "choix=${choix ?: "-"} set=$dernierSet essais=$essais rates=$ratesBt " +
        "secours=$secoursSco scoOff=${try { am.isBluetoothScoAvailableOffCall } catch (_: Exception) { "?" }}",
    )
    return resultat
  }

  private fun emettre() {
    try {
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("sortieSonChangee", etat())
    } catch (_: Exception) {}
  }

  /** Ouvre le pilotage et applique la sortie par défaut (ou vidéo). */
  @ReactMethod
  fun demarrer(enVideo: Boolean, promise: Promise) = surMain {
    try {
      video = enVideo
      // State is reset and listeners registered only on the first start; a second demarrer call
      // only updates video and re-applies, without registering callbacks twice.
      if (!actif) {
        actif = true
        choix = null
        scoDemande = false
        secoursSco = false
        dernierSet = "-"
        derniereDemande = 0
        essais = 0
        ratesBt = 0
        manques = 0
        // The mode is saved before it is switched to communication, so arreter can restore it.
        modeAvant = try { am.mode } catch (_: Exception) { AudioManager.MODE_NORMAL }
        // S'assure qu'un éventuel mute du micro en cours s'enlève.
        try { am.isMicrophoneMute = false } catch (_: Exception) {}
        val cb = object : AudioDeviceCallback() {
          override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            // The callback can fire several times per change; surChangement handles duplicates
            // through connuesAvant.
            main.post { surChangement() }
          }
          override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            main.post { surChangement() }
          }
        }
        callback = cb
        am.registerAudioDeviceCallback(cb, main)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val l = AudioManager.OnCommunicationDeviceChangedListener {
            main.post { emettre() }
          }
          ecouteurComm = l
          // The executor reposts to the main thread, so emettre runs on the same thread as the
          // rest of the state.
          am.addOnCommunicationDeviceChangedListener({ main.post(it) }, l)
        } else {
          // Chaque changement d'état du sco est relayé à JS.
          val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { emettre() }
          }
          recepteurSco = r
          ctx.registerReceiver(r, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        }
        // Mémorise l'état de départ pour la prochaine détection de nouveauté.
        connuesAvant = genres()
      }
      // appliquer runs even if already active, but the 3 s window can ignore it if it targets the
      // same output.
      appliquer(cible())
      promise.resolve(etat())
      emettre()
    } catch (e: Exception) {
      promise.reject("sortie", e.message, e)
    }
  }

  /** Ferme le pilotage et rend le routage au système. */
  @ReactMethod
  fun arreter() = surMain {
    if (!actif) return@surMain
    actif = false
    try { callback?.let { am.unregisterAudioDeviceCallback(it) } } catch (_: Exception) {}
    callback = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try { (ecouteurComm as? AudioManager.OnCommunicationDeviceChangedListener)
        ?.let { am.removeOnCommunicationDeviceChangedListener(it) } } catch (_: Exception) {}
      ecouteurComm = null
      try { am.clearCommunicationDevice() } catch (_: Exception) {}
      // Relâche la voie de secours `sco` si elle tenait.
      try {
        if (secoursSco) { am.stopBluetoothSco(); am.isBluetoothScoOn = false }
      } catch (_: Exception) {}
      secoursSco = false
    } else {
      try { recepteurSco?.let { ctx.unregisterReceiver(it) } } catch (_: Exception) {}
      recepteurSco = null
      try {
        if (scoDemande) { @Suppress("DEPRECATION") am.stopBluetoothSco() }
        am.isBluetoothScoOn = false
      } catch (_: Exception) {}
      scoDemande = false
    }
    try { am.isSpeakerphoneOn = false } catch (_: Exception) {}
    // If the saved mode was already communication, restoring it would keep the call routing; the
    // normal mode is forced instead.
    try { am.mode = if (modeAvant == AudioManager.MODE_IN_COMMUNICATION)
      AudioManager.MODE_NORMAL else modeAvant } catch (_: Exception) {}
    proximiteSi(false)
    choix = null
    voulue = null
  }

  /** L'utilisateur impose une sortie. */
  @ReactMethod
  fun choisir(id: String, promise: Promise) = surMain {
    // An unknown id or an inactive module is ignored without error; the current state is returned.
    if (!actif || !ORDRE.contains(id)) return@surMain promise.resolve(etat())
    choix = id
    // The choice is applied through cible(), so an unavailable choice falls back to the default
    // order.
    appliquer(cible(), true)
    promise.resolve(etat())
    emettre()
  }

  /** Mémorise la préférence vidéo sans sortir du choix utilisateur. */
  @ReactMethod
  fun preferer(enVideo: Boolean, promise: Promise) = surMain {
    video = enVideo
    // A manual choice is left alone; only the video flag is remembered and will apply after the
    // choice is cleared.
    if (actif && choix == null) appliquer(cible())
    promise.resolve(etat())
    emettre()
  }

  /**
   * Réaffirme la sortie voulue : si la sortie réelle en diffère deux fois
   * d'affilée, ou si le mode communication est perdu, on la réapplique.
   */
  @ReactMethod
  fun reaffirmer(promise: Promise) = surMain {
    if (!actif) return@surMain promise.resolve(null)
    // If nothing has been requested yet, the current target is used as the reference.
    val voulueRef = voulue ?: cible()
    val reelle = courante()
    // Mode illisible : considéré comme correct.
    val modeOk = try {
      am.mode == AudioManager.MODE_IN_COMMUNICATION
    } catch (_: Exception) { true }

    // Two misses in a row are needed before re-applying, which absorbs a single transient
    // reading; a lost communication mode re-applies at once. courante() returning null counts as
    // a miss.
    if (reelle == voulueRef && modeOk) {
      manques = 0
    } else {
      manques++
      Log.d(TAG, "reaffirmer: reelle=$reelle voulue=$voulueRef modeOk=$modeOk manques=$manques")
      if (manques >= 2 || !modeOk) {
        // API 31+ : un Bluetooth qui ne tient pas compte comme un raté
        // (voie `sco` à partir de deux).
        if (voulueRef == BT && reelle != BT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          ratesBt++
        }
        appliquer(voulueRef, true)
        manques = 0
        emettre()
      }
    }
    promise.resolve(etat())
  }

  @ReactMethod
  fun lire(promise: Promise) = surMain { promise.resolve(etat()) }

  /**
   * Empty methods required by React Native's event emitter on the JS side; events are sent
   * regardless of listeners.
   */
  @ReactMethod
  fun addListener(nom: String) {}

  @ReactMethod
  fun removeListeners(n: Int) {}

  companion object {
    const val TAG = "OrbiteSortieSon"

    // Types de périphériques absents des anciennes API.
    const val TYPE_USB_HEADSET = 22
    /**
     * Raw values used so these constants compile against older SDKs; they are compared to
     * AudioDeviceInfo.type.
     */
    const val TYPE_BLE_HEADSET = 26

    const val BT = "BLUETOOTH"
    const val FIL = "WIRED_HEADSET"
    const val HP = "SPEAKER_PHONE"
    const val ECOUTEUR = "EARPIECE"
    /**
     * Order of preference used by genres() for sorting, and the whitelist of ids accepted by
     * choisir.
     */
    val ORDRE = listOf(BT, FIL, ECOUTEUR, HP)

    /** Genre de sortie d'un périphérique, ou null s'il n'en a pas. */
    fun genre(d: AudioDeviceInfo): String? = when (d.type) {
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      TYPE_BLE_HEADSET -> BT
      AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
      TYPE_USB_HEADSET -> FIL
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> HP
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> ECOUTEUR
      else -> null
    }
  }
}

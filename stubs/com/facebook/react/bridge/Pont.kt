// Tient-lieu du pont de React Native (com.facebook.react.bridge) : le vrai garde ses cartes en
// mémoire native (JNI) et ne tourne que dans une appli React Native sur un appareil. Seuls les
// membres que le module et son paquet appellent sont là.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** Marque une méthode appelable depuis JS. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** Réponse asynchrone d'une méthode à JS. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** Carte rendue à JS : une simple carte, que le côté JS relit comme un objet. */
class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  fun putArray(key: String, value: WritableArray?) { put(key, value) }
}

/** Tableau rendu à JS : une simple liste. */
class WritableArray : ArrayList<Any?>() {
  fun pushString(value: String?) { add(value) }
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
  @JvmStatic fun createArray() = WritableArray()
}

/** Module natif que React Native trouve par son nom. */
interface NativeModule {
  fun getName(): String
}

/**
 * The context is ignored here; the real base class keeps it and returns it from
 * getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** Contexte de l'appli : enveloppe le vrai Context Android et relie les modules JS. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** Modules que le côté JS a remis au contexte, par interface. */
  private val modulesJS = HashMap<Class<*>, Any>()

  /** Le côté JS remet l'un de ses modules (par exemple l'émetteur d'événements). */
  fun <T : Any> setJSModule(type: Class<T>, module: T) { modulesJS[type] = module }

  fun <T : Any> getJSModule(type: Class<T>): T =
    type.cast(modulesJS[type] ?: throw IllegalStateException("module JS absent : ${type.name}"))
}

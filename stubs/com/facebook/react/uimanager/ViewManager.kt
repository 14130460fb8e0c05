// Tient-lieu de React Native : gestionnaire de vues, vide (le module n'en fournit aucun).
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

/*
 * Keeps the app's settings in a private SharedPreferences file: server address, token, device name
 * and theme. Each read goes straight to the preferences and falls back to a default when the key
 * is missing. Writes use apply(), so they are saved in the background. The theme is also mirrored
 * in a state flow so observers see changes, and its setter saves to the preferences before
 * updating the flow.
 */
package dev.velnevel.mesmissions.notes.donnees

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Réglages persistés dans les préférences partagées, exposés via [EtatAppareil]. */
class Reglages(contexte: Context) : EtatAppareil {

    private val prefs: SharedPreferences =
        contexte.getSharedPreferences("notes-mes-missions", Context.MODE_PRIVATE)

    override var adresseServeur: String
        get() = prefs.getString(CLE_SERVEUR, ADRESSE_PAR_DEFAUT) ?: ADRESSE_PAR_DEFAUT
        set(valeur) = prefs.edit().putString(CLE_SERVEUR, valeur.trim().trimEnd('/')).apply()

    /**
     * Setting null removes the key, so the getter then returns null.
     */
    override var jeton: String?
        get() = prefs.getString(CLE_JETON, null)
        set(valeur) = prefs.edit().putString(CLE_JETON, valeur).apply()

    /**
     * Read once at construction; after that it only changes through the theme setter below.
     */
    private val themeCourant = MutableStateFlow(ChoixTheme.depuisCode(prefs.getString(CLE_THEME, null)))
    val themeFlux: StateFlow<ChoixTheme> = themeCourant.asStateFlow()

    var theme: ChoixTheme
        get() = themeCourant.value
        set(valeur) {
            prefs.edit().putString(CLE_THEME, valeur.code).apply()
            themeCourant.value = valeur
        }

    /**
     * The saved name is trimmed and cut to 40 characters; with none saved, the device model is
     * used, then "Téléphone".
     */
    override var nomAppareil: String
        get() = prefs.getString(CLE_NOM, null) ?: Build.MODEL ?: "Téléphone"
        set(valeur) = prefs.edit().putString(CLE_NOM, valeur.trim().take(40)).apply()

    companion object {
        const val ADRESSE_PAR_DEFAUT = "https://serveur.example/mes-missions-notes"
        private const val CLE_SERVEUR = "serveur"
        private const val CLE_JETON = "jeton"
        private const val CLE_NOM = "nom"
        private const val CLE_THEME = "theme"
    }
}

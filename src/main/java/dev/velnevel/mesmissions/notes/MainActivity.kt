package dev.velnevel.mesmissions.notes

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import dev.velnevel.mesmissions.notes.ui.EcranListe
import dev.velnevel.mesmissions.notes.ui.EcranLiaison
import dev.velnevel.mesmissions.notes.ui.EcranNote
import dev.velnevel.mesmissions.notes.ui.EcranReglages
import dev.velnevel.mesmissions.notes.ui.theme.ThemeNotes
import dev.velnevel.mesmissions.notes.ui.theme.estSombre
import kotlinx.coroutines.launch

/**
 * Navigation minimaliste à 4 écrans, entièrement sur [dev.velnevel.mesmissions.notes.donnees.Depot] :
 *  - Liste            : missions et notes ;
 *  - Éditeur de note  : la note choisie dans la liste ;
 *  - Réglages         : choix du thème, accès à la liaison ;
 *  - Liaison          : utilitaires serveur.
 *
 * - Cycle de vie : le rafraîchissement puis l'envoi s'exécutent à chaque passage
 *   au premier plan, à n'importe quel écran (repeatOnLifecycle(STARTED)).
 * - Le thème clair/sombre/auto pilote ThemeNotes + les barres système.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val conteneur = appNotes
        val depot = conteneur.depot

        // Rafraîchissement + envoi, à chaque passage au premier plan.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block when the activity drops below STARTED and
            // restarts it on the next start, so a send still pending when the app leaves the
            // foreground is cancelled, not finished. Refresh always runs before send.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                depot.rafraichitMissions()
                depot.envoie()
            }
        }

        setContent {
            val theme by conteneur.reglages.themeFlux.collectAsState()
            val sombre = estSombre(theme, isSystemInDarkTheme())
            // Barres système : re-styluées quand on change de thème (d'où une clé).
            LaunchedEffect(sombre) {
                // Keyed on sombre, so the bars are restyled only when the resolved mode changes.
                // The lambdas return the app's choice instead of the system's.
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { sombre },
                    navigationBarStyle = SystemBarStyle.auto(ScrimClair, ScrimSombre) { sombre },
                )
            }
            ThemeNotes(theme) {
                val etat by depot.etat.collectAsState()
                // Screens are String constants so rememberSaveable keeps them, with noteId, across
                // recreation.
                var ecran by rememberSaveable { mutableStateOf(LISTE) }
                var noteId by rememberSaveable { mutableStateOf<String?>(null) }
                // Pour revenir d'où l'on était de Liaison.
                var apresLiaison by rememberSaveable { mutableStateOf(LISTE) }

                // Any value other than the three named screens falls back to the list.
                when (ecran) {
                    LIAISON -> {
                        // Handlers exist only while their screen is composed. On the list none is
                        // registered, so back leaves the activity.
                        BackHandler { ecran = apresLiaison }
                        EcranLiaison(depot, conteneur.reglages, etat) { ecran = apresLiaison }
                    }
                    NOTE -> {
                        EcranNote(depot, etat, noteId) { ecran = LISTE }
                    }
                    REGLAGES -> {
                        BackHandler { ecran = LISTE }
                        EcranReglages(
                            theme = theme,
                            choisitTheme = { conteneur.reglages.theme = it },
                            ouvreLiaison = { apresLiaison = REGLAGES; ecran = LIAISON },
                            retour = { ecran = LISTE },
                        )
                    }
                    else -> {  // LISTE
                        EcranListe(
                            depot = depot,
                            etat = etat,
                            ouvreNote = { noteId = it; ecran = NOTE },
                            ouvreReglages = { ecran = REGLAGES },
                            ouvreLiaison = { apresLiaison = LISTE; ecran = LIAISON },
                        )
                    }
                }
            }
        }
    }

    private companion object {
        const val LISTE = "liste"
        const val NOTE = "note"
        const val LIAISON = "liaison"
        const val REGLAGES = "reglages"
        // Scrims de la barre de navigation : blanc translucide en clair, gris foncé translucide en sombre.
        val ScrimClair = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
        /**
         * Alpha 0xE6 is 230/255, about 90% opaque. 0x80 is 128/255, about 50%.
         */
        val ScrimSombre = Color.argb(0x80, 0x1B, 0x1B, 0x1B)
    }
}

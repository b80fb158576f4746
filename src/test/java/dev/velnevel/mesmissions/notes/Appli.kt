package dev.velnevel.mesmissions.notes

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import stubs.ServeurMesMissions

/** L'application que Robolectric a créée depuis le manifeste. */
val app: AppNotes get() = ApplicationProvider.getApplicationContext()

/** Le fichier où le dépôt écrit les notes. */
val fichierNotes: File get() = File(app.filesDir, "notes.json")

/**
 * Démarre l'application comme un nouveau processus : AppNotes.onCreate relit ses fichiers et ses
 * réglages, puis MainActivity s'ouvre.
 */
fun demarre(): ActivityScenario<MainActivity> {
    app.onCreate()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Un serveur Mes Missions de remplacement sur un port libre, avec une copie des missions. */
fun serveur(missions: File): ServeurMesMissions {
    File("stubs/missions.json").copyTo(missions, overwrite = true)
    return ServeurMesMissions(0, missions, "AB12CD").demarre()
}

/** Lie l'application au serveur, comme « Lier » sur l'écran de liaison. */
fun lie(serveur: ServeurMesMissions) {
    app.reglages.adresseServeur = "http://127.0.0.1:${serveur.port}"
    assertEquals("", runBlocking { app.depot.lie(serveur.code) })
}

/**
 * Attend, en temps réel, que le travail parti sur le réseau revienne au fil principal : l'attente
 * de Compose compte en temps virtuel, qui passe avant que le serveur n'ait répondu.
 */
fun attends(condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < fin) { "Condition toujours fausse après 10 s" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun ComposeTestRule.attendsTexte(texte: String) =
    attends { onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isNotEmpty() }

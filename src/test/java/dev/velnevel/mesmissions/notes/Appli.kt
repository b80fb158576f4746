package dev.velnevel.mesmissions.notes

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File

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

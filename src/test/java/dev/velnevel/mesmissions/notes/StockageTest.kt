/*
 * Tests notes.json across restarts: demarre calls AppNotes.onCreate again, which reloads the file
 * before the list opens. One test saves through the repository and then restarts. Another plants
 * unreadable JSON. A third plants notes sent at different ages to check the purge done on load.
 */
package dev.velnevel.mesmissions.notes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.velnevel.mesmissions.notes.donnees.TypeNote
import dev.velnevel.mesmissions.notes.donnees.ilYa
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Le stockage : notes.json, d'un démarrage de l'application au suivant. */
@RunWith(RobolectricTestRunner::class)
class StockageTest {
    @get:Rule
    val regle = createEmptyComposeRule()

    @Test
    fun `une note gardee revient au demarrage suivant`() {
        app.depot.enregistre(null, "À garder", TypeNote.EVENEMENT, null, envoyer = false)
        assertTrue(fichierNotes.readText().contains("À garder"))
        // Saving leaves no notes.json.tmp file behind.
        assertFalse(File(app.filesDir, "notes.json.tmp").exists())
        demarre()
        regle.onNodeWithText("À garder").assertExists()
        regle.onNodeWithText("Événement").assertExists()
    }

    @Test
    fun `un fichier illisible est mis a l'ecart`() {
        fichierNotes.writeText("{ pas du json")
        demarre()
        // The unreadable content is moved, unchanged, to notes-illisible.json, and the list opens
        // empty instead of failing.
        assertEquals("{ pas du json", File(app.filesDir, "notes-illisible.json").readText())
        regle.onNodeWithTag("aucune-note").assertExists()
    }

    @Test
    fun `les notes envoyees depuis plus de 7 jours partent au demarrage`() {
        // Note 1 was sent 8 days ago, past the 7-day limit, so it is purged from the file. Note 2
        // was sent 2 days ago and stays under the sent filter. Note 3 has no envoyeeLe, so it
        // stays to handle even though it was saved 20 days ago.
        fichierNotes.writeText("""{"notes":[
            {"id":"1","texte":"Trop vieille","saisieLe":"${ilYa(9)}","envoyeeLe":"${ilYa(8)}"},
            {"id":"2","texte":"Récente","saisieLe":"${ilYa(9)}","envoyeeLe":"${ilYa(2)}"},
            {"id":"3","texte":"Jamais partie","saisieLe":"${ilYa(20)}"}]}""")
        demarre()
        assertFalse(fichierNotes.readText().contains("Trop vieille"))
        regle.onNodeWithText("À traiter (1)").assertExists()
        regle.onNodeWithText("Jamais partie").assertExists()
        regle.onNodeWithText("Envoyées (1)").performClick()
        regle.onNodeWithText("Récente").assertExists()
        regle.onNodeWithText("Trop vieille").assertDoesNotExist()
    }
}

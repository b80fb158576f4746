/*
 * Tests linking and mission choice through the screens, against a stub server whose missions file
 * sits in a temporary folder. The first test goes through the link screen three times: with an
 * empty code, a wrong code, then the right code typed in lowercase with spaces. It then unlinks
 * from the settings and checks that missions are cleared while the local note stays. The second
 * test rewrites the missions file under the running server and refreshes. It then attaches,
 * detaches and re-attaches a mission on a new note.
 */
package dev.velnevel.mesmissions.notes

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.velnevel.mesmissions.notes.donnees.TypeNote
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Le choix de la mission et la liaison depuis MainActivity, contre le serveur de remplacement. */
@RunWith(RobolectricTestRunner::class)
class LiaisonTest {
    @get:Rule
    val regle = createEmptyComposeRule()

    @get:Rule
    val dossier = TemporaryFolder()

    /**
     * The missions file is its own lazy property, so the second test can rewrite what the running
     * server serves.
     */
    private val missions by lazy { dossier.newFile("missions.json") }
    private val serveur by lazy { serveur(missions) }

    @After
    fun arrete() = serveur.arrete()

    @Test
    fun `lier le telephone avec le code du poste, puis le delier`() {
        demarre()
        app.depot.enregistre(null, "Reste sur le téléphone", TypeNote.AUCUN, null, envoyer = false)
        regle.onNodeWithText("Lier ce téléphone").performClick()
        regle.onNodeWithTag("lier").performScrollTo().performClick()
        regle.attendsTexte("Saisissez le code affiché par Mes Missions.")

        // The address is typed with a trailing slash, and linking still works with it.
        regle.onNodeWithText("Adresse du serveur").performScrollTo().performTextReplacement("http://127.0.0.1:${serveur.port}/")
        regle.onNodeWithText("Nom du téléphone").performScrollTo().performTextReplacement("Téléphone de Léa")
        // "zz99" does not match the server's code, so the server's unknown-code message shows and
        // the phone stays unlinked.
        regle.onNodeWithTag("code").performTextInput("zz99")
        regle.onNodeWithTag("lier").performScrollTo().performClick()
        regle.attendsTexte("Code de liaison inconnu")
        assertFalse(app.depot.estLie())

        // This succeeds although the server was started with "AB12CD", so case and spaces in the
        // typed code do not matter.
        regle.onNodeWithTag("code").performTextReplacement("ab 12 cd")
        regle.onNodeWithTag("lier").performScrollTo().performClick()
        regle.attendsTexte("Téléphone lié au poste.")
        regle.onNodeWithTag("non-lie").assertDoesNotExist()
        // Linking also loads the missions: the three from the stub file. The typed phone name is
        // saved in the settings.
        assertEquals(3, app.depot.etat.value.missions.size)
        assertEquals("Téléphone de Léa", app.reglages.nomAppareil)

        regle.onNodeWithTag("reglages").performClick()
        regle.onNodeWithTag("vers-liaison").performScrollTo().performClick()
        // Unlinking asks for confirmation, and only the dialog's "Délier" button unlinks.
        regle.onNodeWithText("Délier ce téléphone").performScrollTo().performClick()
        regle.onNodeWithText("Délier").performClick()
        regle.onNodeWithText("Ce téléphone n'est lié à aucun poste.").assertExists()
        // The first Back leaves the link screen for the settings. The second returns to the list,
        // where the unlink message shows.
        regle.onNodeWithContentDescription("Retour").performClick()
        regle.onNodeWithContentDescription("Retour").performClick()
        regle.onNodeWithText("Téléphone délié du poste.").assertExists()
        regle.onNodeWithText("Reste sur le téléphone").assertExists()
        // Unlinking empties the missions but keeps the note saved on the phone.
        assertEquals(0, app.depot.etat.value.missions.size)
    }

    @Test
    fun `choisir la mission d'une note, chercher, rafraichir et detacher`() {
        demarre()
        lie(serveur)
        regle.onNodeWithTag("nouvelle").performClick()
        regle.onNodeWithTag("mission").performScrollTo().performClick()
        // "ecole" matches "École Jules-Ferry" despite the case and the accent, and it hides
        // missions that do not contain it.
        regle.onNodeWithTag("recherche-mission").performTextReplacement("ecole")
        regle.onNodeWithText("École Jules-Ferry : préau").assertExists()
        regle.onNodeWithText("Mairie : salle du conseil").assertDoesNotExist()

        // The server now returns a different list. Only a real fetch on "Rafraîchir" can show
        // "Église Saint-Jean", so the stored missions are not reused.
        missions.writeText("""{"missions":[{"id":40,"libelle":"Église Saint-Jean"}]}""")
        regle.onNodeWithContentDescription("Rafraîchir").performClick()
        regle.onNodeWithTag("recherche-mission").performTextReplacement("eglise")
        // The refresh goes over the network, so the test waits in real time before clicking the
        // new mission.
        regle.attendsTexte("Église Saint-Jean")
        regle.onNodeWithText("Église Saint-Jean").performClick()
        regle.onNodeWithTag("mission").assert(hasText("Église Saint-Jean"))

        // The detach button and the picker's "Aucune mission" entry are two ways to clear the
        // mission. After either one, the mission label disappears.
        regle.onNodeWithContentDescription("Détacher la mission").performClick()
        regle.onNodeWithText("Aucune mission").assertExists()
        regle.onNodeWithTag("mission").performScrollTo().performClick()
        regle.onNodeWithText("Église Saint-Jean").performClick()
        regle.onNodeWithTag("mission").performScrollTo().performClick()
        regle.onNodeWithText("Aucune mission").performClick()
        regle.onNodeWithText("Église Saint-Jean").assertDoesNotExist()

        regle.onNodeWithTag("mission").performScrollTo().performClick()
        regle.onNodeWithText("Église Saint-Jean").performClick()
        regle.onNodeWithTag("texte").performTextInput("Clés chez le gardien")
        // Keeping the note in progress shows its mission in the list entry.
        regle.onNodeWithTag("en-cours").performScrollTo().performClick()
        regle.onNodeWithText("Église Saint-Jean").assertExists()
    }
}

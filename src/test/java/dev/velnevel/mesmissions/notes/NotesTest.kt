/*
 * Tests the notes screens with no linked post, through MainActivity started by demarre. Notes come
 * either from the editor or straight from app.depot.enregistre. Each test then checks what the
 * list, the editor or the settings show: status labels, filter counts, validation messages,
 * read-only pending notes, confirmation dialogs, and a theme that survives a restart. With no
 * link, a note saved with envoyer stays pending, and several tests rely on that.
 */
package dev.velnevel.mesmissions.notes

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.velnevel.mesmissions.notes.donnees.ChoixTheme
import dev.velnevel.mesmissions.notes.donnees.TypeNote
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Liste, saisie, ouverture, suppression et réglages depuis MainActivity, sans poste lié. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule
    val regle = createEmptyComposeRule()

    /**
     * Saves a note in progress straight into the repository, with type AUCUN and no mission. This
     * skips the editor.
     */
    private fun gardeEnCours(texte: String) =
        app.depot.enregistre(null, texte, TypeNote.AUCUN, null, envoyer = false)

    @Test
    fun `une note gardee en cours ou envoyee arrive dans la liste`() {
        demarre()
        regle.onNodeWithTag("nouvelle").performClick()
        // Only "Appeler le client" is expected in the list, because the preview is the first
        // non-empty line.
        regle.onNodeWithTag("texte").performTextInput("Appeler le client\nà 14 h")
        regle.onNodeWithTag("type-TODO").performClick()
        regle.onNodeWithTag("en-cours").performScrollTo().performClick()
        regle.onNodeWithText("Note gardée en cours.").assertExists()
        regle.onNodeWithText("Appeler le client").assertExists()
        regle.onNodeWithText("En cours").assertExists()
        regle.onNodeWithText("Todo").assertExists()
        regle.onNodeWithText("À traiter (1)").assertExists()

        regle.onNodeWithTag("nouvelle").performClick()
        regle.onNodeWithTag("texte").performTextInput("Relancer le devis")
        // With no link, the sent note keeps the "À envoyer" status and still counts as a note to
        // handle, which makes 2.
        regle.onNodeWithTag("envoyer").performScrollTo().performClick()
        regle.onNodeWithText("Relancer le devis").assertExists()
        regle.onNodeWithText("À envoyer").assertExists()
        regle.onNodeWithText("À traiter (2)").assertExists()
    }

    @Test
    fun `une note vide ou trop longue est refusee sous le texte`() {
        demarre()
        regle.onNodeWithTag("nouvelle").performClick()
        // An empty text is refused under the field. A text of 10,001 characters is one over the
        // 10,000 limit. In both cases the editor stays open, still titled "Nouvelle note".
        regle.onNodeWithTag("envoyer").performScrollTo().performClick()
        regle.onNodeWithText("La note est vide.").assertExists()
        regle.onNodeWithTag("texte").performTextReplacement("x".repeat(10_001))
        regle.onNodeWithTag("en-cours").performScrollTo().performClick()
        regle.onNodeWithText("La note dépasse 10000 caractères.").assertExists()
        regle.onNodeWithText("Nouvelle note").assertExists()
    }

    @Test
    fun `une note en cours se modifie, une note a envoyer se lit seulement`() {
        demarre()
        gardeEnCours("Première version")
        // Without a link, this note stays pending, which makes it read-only.
        app.depot.enregistre(null, "Note partie", TypeNote.AUCUN, null, envoyer = true)
        regle.onNodeWithText("Première version").performClick()
        regle.onNodeWithTag("texte").performTextReplacement("Seconde version")
        // Leaving with unsaved changes asks first, and "Rester" keeps the edited text in the
        // field.
        regle.onNodeWithTag("retour").performClick()
        regle.onNodeWithText("Quitter sans enregistrer ?").assertExists()
        regle.onNodeWithText("Rester").performClick()
        regle.onNodeWithTag("texte").assert(hasText("Seconde version"))
        // Saving replaces the note instead of adding one. The old text is gone and the count stays
        // at 2: the edited note plus the pending one.
        regle.onNodeWithTag("en-cours").performScrollTo().performClick()
        regle.onNodeWithText("Seconde version").assertExists()
        regle.onNodeWithText("Première version").assertDoesNotExist()
        regle.onNodeWithText("À traiter (2)").assertExists()

        regle.onNodeWithText("Note partie").performClick()
        // A pending note opens read-only, without the delete or keep-in-progress actions.
        regle.onNodeWithText("Cette note attend d'être envoyée : elle ne se modifie plus.").assertExists()
        regle.onNodeWithTag("supprimer").assertDoesNotExist()
        regle.onNodeWithTag("en-cours").assertDoesNotExist()
    }

    @Test
    fun `une note en cours se supprime apres confirmation`() {
        demarre()
        gardeEnCours("À jeter")
        regle.onNodeWithText("À jeter").performClick()
        regle.onNodeWithTag("supprimer").performClick()
        // "Garder" cancels the first delete request. Only the second request, confirmed with
        // "Supprimer", removes the note.
        regle.onNodeWithText("Garder").performClick()
        regle.onNodeWithTag("supprimer").performClick()
        regle.onNodeWithText("Supprimer").performClick()
        regle.onNodeWithText("Note supprimée.").assertExists()
        regle.onNodeWithText("À jeter").assertDoesNotExist()
    }

    @Test
    fun `les filtres separent les notes a traiter des envoyees`() {
        demarre()
        gardeEnCours("Préparer la visite")
        regle.onNodeWithText("À traiter (1)").assertExists()
        regle.onNodeWithTag("filtre-envoyees").performClick()
        // The sent filter is empty. The not-linked marker shows only under the to-handle filter.
        regle.onNodeWithText("Aucune note envoyée ces derniers jours.", substring = true).assertExists()
        regle.onNodeWithText("Préparer la visite").assertDoesNotExist()
        regle.onNodeWithTag("non-lie").assertDoesNotExist()
        regle.onNodeWithTag("filtre-a-traiter").performClick()
        regle.onNodeWithText("Préparer la visite").assertExists()
        // The not-linked prompt opens the link screen.
        regle.onNodeWithText("Lier ce téléphone").performClick()
        regle.onNodeWithTag("etat-liaison").assertExists()
    }

    @Test
    fun `le theme choisi est garde, et les reglages menent a la liaison`() {
        // use closes the first scenario, so the second start has to rebuild from the saved
        // settings. This shows that the dark theme was written.
        demarre().use {
            regle.onNodeWithTag("reglages").performClick()
            regle.onNodeWithTag("theme-sombre").performClick()
        }
        val ecran = demarre()
        assertEquals(ChoixTheme.SOMBRE, app.reglages.theme)
        regle.onNodeWithTag("reglages").performClick()
        regle.onNodeWithTag("theme-sombre").assertIsSelected()
        regle.onNodeWithTag("vers-liaison").performScrollTo().performClick()
        regle.onNodeWithTag("etat-liaison").assertExists()
        // System Back from the link screen returns to the settings ("Configuration"). The top
        // bar's back arrow then leads to the list.
        ecran.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        regle.onNodeWithText("Configuration").assertExists()
        regle.onNodeWithContentDescription("Retour").performClick()
        regle.onNodeWithText("Mes Notes").assertExists()
    }
}

/*
 * Tests sending from MainActivity against a stub Mes Missions server that listens on a free port.
 * Each test links the app through lie, then sends notes in three situations: while the server
 * answers, while the stored address points at a dead port, and after the network callback or a new
 * activity start. envoieHorsReseau swaps the stored server address around one send and then
 * restores it. This leaves a pending note while the real server stays up for the later resend. The
 * After method stops the lazily started server.
 */
package dev.velnevel.mesmissions.notes

import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import dev.velnevel.mesmissions.notes.donnees.Appareil
import dev.velnevel.mesmissions.notes.donnees.TypeNote
import dev.velnevel.mesmissions.notes.reseau.ClientNotes
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** L'envoi depuis MainActivity, contre le serveur de remplacement. */
@RunWith(RobolectricTestRunner::class)
class EnvoiTest {
    @get:Rule
    val regle = createEmptyComposeRule()

    @get:Rule
    val dossier = TemporaryFolder()

    /**
     * lazy delays newFile until the TemporaryFolder rule has created its folder. newFile fails if
     * called during construction, before the rules run.
     */
    private val serveur by lazy { serveur(dossier.newFile("missions.json")) }

    @After
    fun arrete() = serveur.arrete()

    /** Envoie la note pendant que le serveur est injoignable : elle reste en attente. */
    private fun envoieHorsReseau(texte: String) {
        val adresse = app.reglages.adresseServeur
        // ServerSocket(0) picks a free port, and use closes it at once. Nothing listens there, so
        // the send fails and the note stays pending.
        app.reglages.adresseServeur = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        app.depot.enregistre(null, texte, TypeNote.AUCUN, null, envoyer = true)
        // The send runs in the background. The test waits until envoiEnCours is false before
        // restoring the real address, so that the failed attempt cannot reach the server
        // afterwards.
        attends { !app.depot.etat.value.envoiEnCours }
        app.reglages.adresseServeur = adresse
    }

    @Test
    fun `une note part aussitot, et le rappel renvoie celles restees en attente`() {
        demarre()
        lie(serveur)
        regle.onNodeWithTag("nouvelle").performClick()
        regle.onNodeWithTag("texte").performTextInput("Compteur relevé")
        regle.onNodeWithTag("envoyer").performScrollTo().performClick()
        regle.attendsTexte("Note envoyée.")
        // The stub server records each note it receives as a JSON object. The note sent from the
        // screen is the only one.
        assertEquals("Compteur relevé", serveur.notes.single().getString("texte"))
        regle.onNodeWithText("Envoyées (1)").performClick()
        regle.onNodeWithText("Envoyée").assertExists()
        regle.onNodeWithTag("filtre-a-traiter").performClick()

        // Two notes fail the same way, so the list shows the no-network message and a count of 2.
        // The "Envoyer" button then resends both as one batch, which brings the sent count from 1
        // to 3.
        envoieHorsReseau("Deuxième")
        envoieHorsReseau("Troisième")
        regle.onNodeWithText("Pas de réseau : les notes partiront dès qu'il reviendra.").assertExists()
        regle.onNodeWithText("2 notes attendent d'être envoyées.").assertExists()
        regle.onNodeWithText("Envoyer").performClick()
        regle.attendsTexte("2 notes envoyées.")
        regle.onNodeWithText("Envoyées (3)").assertExists()
    }

    @Test
    fun `les notes en attente partent au retour du reseau et au demarrage`() {
        lie(serveur)
        envoieHorsReseau("Au retour du réseau")
        // Calling onAvailable on every registered connectivity callback simulates the network
        // coming back. The app must then resend without any click.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        attends { app.depot.etat.value.envoyees.size == 1 }

        envoieHorsReseau("Au démarrage")
        // The activity is launched without calling onCreate again, so the activity start alone
        // triggers the resend. The server keeps the notes in their order of arrival.
        ActivityScenario.launch(MainActivity::class.java)
        attends { app.depot.etat.value.envoyees.size == 2 }
        assertEquals(listOf("Au retour du réseau", "Au démarrage"), serveur.notes.map { it.getString("texte") })
    }

    @Test
    fun `un jeton refuse delie le telephone`() {
        demarre()
        lie(serveur)
        // Un autre téléphone se lie au poste : le jeton de celui-ci ne vaut plus.
        runBlocking { ClientNotes(Appareil("http://127.0.0.1:${serveur.port}")).appaire(serveur.code, "Autre") }
        // The send is refused because of the token. The phone becomes unlinked, the not-linked
        // marker shows, and the note stays pending (count 1) instead of being lost.
        app.depot.enregistre(null, "Refusée", TypeNote.AUCUN, null, envoyer = true)
        regle.attendsTexte("Ce téléphone n'est plus lié au poste : liez-le à nouveau.")
        regle.onNodeWithTag("non-lie").assertExists()
        assertEquals(1, app.depot.etat.value.enAttente.size)
    }
}

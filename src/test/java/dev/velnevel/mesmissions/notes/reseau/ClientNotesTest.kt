/*
 * Tests ClientNotes against a stub server on a free port, started fresh for each test with code
 * AB12CD and stubs/missions.json, and stopped afterwards. Appareil holds the address and token the
 * client uses, and tests change them between calls. refus runs one suspending call and returns the
 * ErreurService it must throw. The error's jetonRefuse and injoignable flags tell a refused token
 * apart from an unreachable server.
 */
package dev.velnevel.mesmissions.notes.reseau

import dev.velnevel.mesmissions.notes.donnees.Appareil
import dev.velnevel.mesmissions.notes.donnees.ErreurService
import dev.velnevel.mesmissions.notes.donnees.MissionActive
import dev.velnevel.mesmissions.notes.donnees.Note
import dev.velnevel.mesmissions.notes.donnees.TypeNote
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServeurMesMissions

/**
 * ClientNotes contre le serveur de remplacement : ce qu'il envoie, et chaque refus. Sous
 * Robolectric, parce que hors de lui les coroutines chargent l'android.os.Build d'android-all, qui
 * échoue et reste inutilisable pour les tests Robolectric suivants.
 */
@RunWith(RobolectricTestRunner::class)
class ClientNotesTest {
    private val serveur = ServeurMesMissions(0, File("stubs/missions.json"), "AB12CD").demarre()
    private val appareil = Appareil("http://127.0.0.1:${serveur.port}")
    private val client = ClientNotes(appareil)

    @After
    fun arrete() = serveur.arrete()

    private fun refus(appel: suspend () -> Unit): ErreurService =
        assertThrows(ErreurService::class.java) { runBlocking { appel() } }

    @Test
    fun `un code lie le telephone, qui lit les missions et depose ses notes`() {
        // The token from pairing is stored in appareil, so the later calls carry it.
        appareil.jeton = runBlocking { client.appaire("AB12CD", "Téléphone") }
        assertEquals(MissionActive(12, "École Jules-Ferry : préau"), runBlocking { client.missions() }.first())
        val note = Note.nouvelle("Relevé", TypeNote.TODO, MissionActive(12, "École"))
        // The server returns the ids it kept. The recorded note shows the field names sent: the
        // type as its code, mission_id, mission_libelle, and saisie_le unchanged.
        assertEquals(setOf(note.id), runBlocking { client.depose(listOf(note)) })
        val recue = serveur.notes.single()
        assertEquals("TODO", recue.getString("type"))
        assertEquals(12, recue.getLong("mission_id"))
        assertEquals("École", recue.getString("mission_libelle"))
        assertEquals(note.saisieLe, recue.getString("saisie_le"))
    }

    @Test
    fun `un code refuse rend le message du serveur, sans toucher au jeton`() {
        val erreur = refus { client.appaire("FAUX", "Téléphone") }
        assertEquals("Code de liaison inconnu : vérifiez le code affiché.", erreur.message)
        assertFalse(erreur.jetonRefuse)
    }

    @Test
    fun `sans jeton rien ne part, un jeton inconnu est refuse`() {
        // With no token, the deposit is refused as a refused token and nothing reaches the server.
        // An unknown token is refused the same way.
        assertTrue(refus { client.depose(listOf(Note.nouvelle("x", TypeNote.AUCUN, null))) }.jetonRefuse)
        assertTrue(serveur.notes.isEmpty())
        appareil.jeton = "inconnu"
        assertTrue(refus { client.missions() }.jetonRefuse)
    }

    @Test
    fun `un serveur injoignable ou une adresse invalide sont dits`() {
        appareil.jeton = "jeton"
        // With the server stopped, the call fails as unreachable with the INJOIGNABLE message. An
        // address with no scheme gives a message quoting that address.
        serveur.arrete()
        val erreur = refus { client.missions() }
        assertTrue(erreur.injoignable)
        assertEquals(ClientNotes.INJOIGNABLE, erreur.message)
        appareil.adresseServeur = "serveur sans schéma"
        assertEquals("Adresse de service invalide : serveur sans schéma", refus { client.missions() }.message)
    }
}

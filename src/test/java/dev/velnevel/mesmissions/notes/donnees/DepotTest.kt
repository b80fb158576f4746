/*
 * Tests Depot on its own, with the in-memory Memoire archive, an Appareil for the link and a stub
 * ServiceNotes. When panne is set, every service call throws it. Otherwise appaire returns a fixed
 * token, missions returns one mission, and depose returns the ids of the notes that garde keeps,
 * so a test can make the service accept all, some or none of a batch. The depot helper runs
 * background work on Dispatchers.Unconfined, so a send started by enregistre finishes before the
 * next line. Memoire counts its writes, so tests can check when the archive is rewritten.
 */
package dev.velnevel.mesmissions.notes.donnees

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DepotTest {
    private val archive = Memoire()
    private val appareil = Appareil()
    /** La panne que le service lève à chaque appel, s'il y en a une. */
    private var panne: ErreurService? = null

    /** Les notes d'un lot que le service garde. */
    private var garde: (List<Note>) -> List<Note> = { it }
    private val service = object : ServiceNotes {
        override suspend fun appaire(code: String, nomAppareil: String) = panne?.let { throw it } ?: "jeton"
        override suspend fun missions() = panne?.let { throw it } ?: listOf(MissionActive(1, "Mairie"))
        // depose answers with a set of ids, and Depot marks only those notes as sent.
        override suspend fun depose(notes: List<Note>) = panne?.let { throw it } ?: garde(notes).map { it.id }.toSet()
    }

    /**
     * Builds data with notes that are not in progress, which makes them pending, plus the one
     * mission.
     */
    private fun enAttente(vararg textes: String) =
        Donnees(textes.map { Note.nouvelle(it, TypeNote.AUCUN, null) }, listOf(MissionActive(1, "Mairie")))

    @Test
    fun `une note vide, trop longue, perdue ou en attente est refusee`() {
        val depot = depot(archive, appareil, service)
        assertEquals("La note est vide.", depot.enregistre(null, " \n ", TypeNote.AUCUN, null, false))
        assertEquals("La note dépasse 10000 caractères.", depot.enregistre(null, "x".repeat(10_001), TypeNote.AUCUN, null, false))
        // Surrounding spaces do not count: 10,000 characters padded with spaces are accepted, with
        // an empty message.
        assertEquals("", depot.enregistre(null, " ${"x".repeat(10_000)} ", TypeNote.AUCUN, null, false))
        // An id with no matching note is refused for both editing and deleting.
        assertEquals("Cette note n'est plus sur le téléphone.", depot.enregistre("perdue", "texte", TypeNote.AUCUN, null, false))
        assertEquals("Cette note n'est plus sur le téléphone.", depot.supprime("perdue"))

        // Non lié : la note envoyée reste en attente, ni modifiable ni supprimable.
        depot.enregistre(null, "partie", TypeNote.AUCUN, null, envoyer = true)
        val attente = depot.etat.value.enAttente.single()
        assertEquals("Cette note attend d'être envoyée : elle ne se modifie plus.", depot.enregistre(attente.id, "autre", TypeNote.AUCUN, null, false))
        assertEquals("Cette note attend d'être envoyée : elle ne se supprime plus.", depot.supprime(attente.id))
        // Two notes remain: the 10,000-character note and the pending one. None of the refused
        // calls added anything.
        assertEquals(2, depot.etat.value.notes.size)
    }

    @Test
    fun `une note deja envoyee se supprime`() {
        // A note with envoyeeLe set is already sent, so it can be deleted, and the archive is
        // rewritten without it.
        archive.donnees = Donnees(listOf(Note("envoyee", "texte", saisieLe = ilYa(2), envoyeeLe = ilYa(1))))
        val depot = depot(archive, appareil, service)
        assertEquals("", depot.supprime("envoyee"))
        assertEquals(emptyList<Note>(), archive.donnees.notes)
    }

    @Test
    fun `la purge retire une date d'envoi illisible, et ne reecrit rien sans retrait`() {
        // "hier" cannot be read as a date, so the purge on load drops that note. The note sent 6
        // days ago is under the 7-day limit and stays. The first load writes once. A second Depot
        // over the same archive removes nothing and leaves the write count at 1.
        archive.donnees = Donnees(listOf(
            Note("illisible", "a", saisieLe = ilYa(3), envoyeeLe = "hier"),
            Note("recente", "b", saisieLe = ilYa(3), envoyeeLe = ilYa(6)),
        ))
        depot(archive, appareil, service)
        assertEquals(listOf("recente"), archive.donnees.notes.map { it.id })
        assertEquals(1, archive.ecritures)
        depot(archive, appareil, service)
        assertEquals(1, archive.ecritures)
    }

    @Test
    fun `la recherche de mission ignore la casse et les accents`() {
        val ecole = MissionActive(1, "École Jules-Ferry")
        archive.donnees = Donnees(missions = listOf(ecole, MissionActive(2, "Mairie")))
        val depot = depot(archive, appareil, service)
        // A blank query returns every mission. cleDeTri lowercases and strips accents, so "École"
        // becomes "ecole".
        assertEquals(listOf(ecole), depot.missionsFiltrees(" ECOLE "))
        assertEquals(2, depot.missionsFiltrees("  ").size)
        assertEquals("ecole", Depot.cleDeTri("École"))
    }

    @Test
    fun `seuls les identifiants rendus sont marques envoyes, et le message compte ce lot`() {
        archive.donnees = enAttente("a", "b", "c")
        appareil.jeton = "jeton"
        val depot = depot(archive, appareil, service)
        // The first batch of 3 keeps only "a", which gives the singular message. The second batch
        // sends the remaining 2, and the message counts those 2, not all 3. Then garde accepts
        // nothing, so the new note "d" stays as the only pending one.
        garde = { it.take(1) }
        runBlocking { depot.envoie() }
        assertEquals("Note envoyée.", depot.etat.value.message)
        // Le lot suivant part dans la même seconde : il ne compte que ses propres notes.
        garde = { it }
        runBlocking { depot.envoie() }
        assertEquals("2 notes envoyées.", depot.etat.value.message)

        garde = { emptyList() }
        depot.enregistre(null, "d", TypeNote.AUCUN, null, envoyer = true)
        assertEquals("Aucune note n'a été reçue par le service.", depot.etat.value.message)
        assertEquals(listOf("d"), depot.etat.value.enAttente.map { it.texte })
    }

    @Test
    fun `hors reseau les notes attendent, un jeton refuse delie le telephone`() {
        archive.donnees = enAttente("a")
        appareil.jeton = "jeton"
        val depot = depot(archive, appareil, service)
        // An unreachable service gives PAS_DE_RESEAU and keeps the note pending, with no archive
        // write.
        panne = ErreurService("Service injoignable.", injoignable = true)
        runBlocking { depot.envoie() }
        assertEquals(Depot.PAS_DE_RESEAU, depot.etat.value.message)
        assertEquals(1, depot.etat.value.enAttente.size)
        assertEquals(0, archive.ecritures)

        // A refused token during a mission refresh clears the token and sets lie to false. It
        // empties the stored missions but keeps the notes.
        panne = ErreurService("Ce téléphone n'est plus lié au poste : liez-le à nouveau.", jetonRefuse = true)
        runBlocking { depot.rafraichitMissions() }
        assertNull(appareil.jeton)
        assertFalse(depot.etat.value.lie)
        assertEquals(emptyList<MissionActive>(), archive.donnees.missions)
        assertEquals(1, archive.donnees.notes.size)
        assertEquals("Ce téléphone n'est plus lié au poste : liez-le à nouveau.", depot.etat.value.message)
    }

    @Test
    fun `un code vide ou refuse laisse le telephone non lie`() {
        val depot = depot(archive, appareil, service)
        panne = ErreurService("Code inconnu.")
        // A blank code gets the prompt message. A service error message is returned as it is, and
        // the token stays null.
        assertEquals("Saisissez le code affiché par Mes Missions.", runBlocking { depot.lie("  ") })
        assertEquals("Code inconnu.", runBlocking { depot.lie("ab12") })
        assertNull(appareil.jeton)
    }
}

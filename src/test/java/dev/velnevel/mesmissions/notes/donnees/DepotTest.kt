package dev.velnevel.mesmissions.notes.donnees

import org.junit.Assert.assertEquals
import org.junit.Test

class DepotTest {
    private val archive = Memoire()
    private val appareil = Appareil()
    private val service = object : ServiceNotes {
        override suspend fun appaire(code: String, nomAppareil: String) = error("non lié")
        override suspend fun missions() = error("non lié")
        override suspend fun depose(notes: List<Note>) = error("non lié")
    }

    @Test
    fun `une note vide, trop longue, perdue ou en attente est refusee`() {
        val depot = depot(archive, appareil, service)
        assertEquals("La note est vide.", depot.enregistre(null, " \n ", TypeNote.AUCUN, null, false))
        assertEquals("La note dépasse 10000 caractères.", depot.enregistre(null, "x".repeat(10_001), TypeNote.AUCUN, null, false))
        assertEquals("", depot.enregistre(null, " ${"x".repeat(10_000)} ", TypeNote.AUCUN, null, false))
        assertEquals("Cette note n'est plus sur le téléphone.", depot.enregistre("perdue", "texte", TypeNote.AUCUN, null, false))
        assertEquals("Cette note n'est plus sur le téléphone.", depot.supprime("perdue"))

        // Non lié : la note envoyée reste en attente, ni modifiable ni supprimable.
        depot.enregistre(null, "partie", TypeNote.AUCUN, null, envoyer = true)
        val attente = depot.etat.value.enAttente.single()
        assertEquals("Cette note attend d'être envoyée : elle ne se modifie plus.", depot.enregistre(attente.id, "autre", TypeNote.AUCUN, null, false))
        assertEquals("Cette note attend d'être envoyée : elle ne se supprime plus.", depot.supprime(attente.id))
        assertEquals(2, depot.etat.value.notes.size)
    }

    @Test
    fun `une note deja envoyee se supprime`() {
        archive.donnees = Donnees(listOf(Note("envoyee", "texte", saisieLe = ilYa(2), envoyeeLe = ilYa(1))))
        val depot = depot(archive, appareil, service)
        assertEquals("", depot.supprime("envoyee"))
        assertEquals(emptyList<Note>(), archive.donnees.notes)
    }

    @Test
    fun `la purge retire une date d'envoi illisible, et ne reecrit rien sans retrait`() {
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
        assertEquals(listOf(ecole), depot.missionsFiltrees(" ECOLE "))
        assertEquals(2, depot.missionsFiltrees("  ").size)
        assertEquals("ecole", Depot.cleDeTri("École"))
    }
}

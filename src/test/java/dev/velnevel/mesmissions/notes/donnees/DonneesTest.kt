/*
 * Unit checks on the data types: the note preview, lenient date parsing, stored enum codes, and
 * the JSON round trip through Stockage, including skipped bad entries.
 */
package dev.velnevel.mesmissions.notes.donnees

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DonneesTest {
    @Test
    fun `l'apercu est la premiere ligne non vide, coupee a 80 caracteres`() {
        // Blank leading lines are skipped and the spaces trimmed. 80 characters fit as they are,
        // while 81 become 79 plus an ellipsis, so the preview stays at 80.
        assertEquals("Bonjour", Note("1", "\n   \n  Bonjour  \nsuite", saisieLe = "").apercu)
        assertEquals("a".repeat(80), Note("1", "a".repeat(80), saisieLe = "").apercu)
        assertEquals("a".repeat(79) + "…", Note("1", "a".repeat(81), saisieLe = "").apercu)
    }

    @Test
    fun `une date illisible ne fait pas echouer la note`() {
        // An unreadable saisieLe gives EPOCH, and an unreadable envoyeeLe gives no instant. The
        // note still counts as sent because envoyeeLe is present.
        val note = Note("1", "texte", saisieLe = "", envoyeeLe = "hier")
        assertEquals(Instant.EPOCH, note.instant)
        assertNull(note.instantEnvoi)
        assertTrue(note.estEnvoyee)
    }

    @Test
    fun `les codes enregistres se relisent, un code inconnu retombe sur le defaut`() {
        // Each code reads back to its own entry. Unknown codes fall back to SYSTEME and AUCUN.
        ChoixTheme.entries.forEach { assertEquals(it, ChoixTheme.depuisCode(it.code)) }
        assertEquals(ChoixTheme.SYSTEME, ChoixTheme.depuisCode("bleu"))
        TypeNote.entries.forEach { assertEquals(it, TypeNote.de(it.code)) }
        assertEquals(TypeNote.AUCUN, TypeNote.de("RAPPEL"))
    }

    @Test
    fun `Stockage relit ce qu'il ecrit et passe ce qui manque`() {
        val mission = MissionActive(4, "École")
        val donnees = Donnees(listOf(Note.nouvelle("texte", TypeNote.DOCUMENT, mission, enCours = true)), listOf(mission))
        assertEquals(donnees, Stockage.lit(Stockage.ecrit(donnees)))

        assertEquals(Donnees(), Stockage.lit(JSONObject()))
        // Notes with no id or an empty id, and entries that are not objects, are skipped. A
        // mission without an id gets 0.
        val lues = Stockage.lit(JSONObject("""{"notes":[{"texte":"sans id"},{"id":""},{"id":"a"},3],"missions":[{"libelle":"M"}]}"""))
        assertEquals(listOf("a"), lues.notes.map { it.id })
        assertEquals(MissionActive(0, "M"), lues.missions.single())
    }
}

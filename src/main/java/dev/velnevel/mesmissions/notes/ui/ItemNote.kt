/*
 * Shows the note at index in items as a CarteNote; clicking it passes that note's id to ouvreNote.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.velnevel.mesmissions.notes.donnees.Note

@Composable
private fun LazyItemScope.ItemNote(
    index: Int,
    items: List<Note>,
    ouvreNote: (String) -> Unit,
) {
    val note = items[index]
    CarteNote(note) { ouvreNote(note.id) }
}

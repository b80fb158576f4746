/*
 * Maps an index of items to typeContenu of that note, which may be null.
 */
package dev.velnevel.mesmissions.notes.ui

import dev.velnevel.mesmissions.notes.donnees.Note

private class ItemsTypeContenu(
    private val typeContenu: (Note) -> Any?,
    private val items: List<Note>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeContenu(items[index])
}

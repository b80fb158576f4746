/*
 * Turns a per-note key function into a lookup by index into items.
 */
package dev.velnevel.mesmissions.notes.ui

import dev.velnevel.mesmissions.notes.donnees.Note

private class ItemsCle(
    private val cle: (Note) -> Any,
    private val items: List<Note>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = cle(items[index])
}

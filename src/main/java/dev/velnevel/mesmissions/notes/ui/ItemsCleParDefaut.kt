package dev.velnevel.mesmissions.notes.ui

/** Type de contenu par défaut d'un item : aucun. */
private object ItemsCleParDefaut : (Any?) -> Any? {
    /**
     * Returns null for every item, so items are never told apart by type.
     */
    override fun invoke(item: Any?): Any? = null
}

package dev.velnevel.mesmissions.notes.donnees

/**
 * Là où notes et missions survivent quand l'application se ferme.
 */
interface Archive {
    /** Relit ce qui a été écrit la dernière fois. */
    fun charge(): Donnees

    /** Écrit les données ; lève une exception si elles n'ont pas pu l'être. */
    fun enregistre(donnees: Donnees)
}

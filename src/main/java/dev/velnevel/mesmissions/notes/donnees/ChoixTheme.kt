package dev.velnevel.mesmissions.notes.donnees

/** Le choix d'apparence de l'utilisateur, tel qu'il le voit dans les réglages. */
enum class ChoixTheme(val code: String, val libelle: String, val detail: String) {
    /**
     * The code is what gets stored. Changing one makes saved choices fall back to SYSTEME when
     * read back.
     */
    SYSTEME("systeme", "Système", "Suit le réglage du téléphone"),
    CLAIR("clair", "Clair", ""),
    SOMBRE("sombre", "Sombre", "");

    companion object {
        /**
         * Relit le code enregistré. Un code inconnu retombe sur « système ».
         */
        fun depuisCode(code: String?): ChoixTheme = entries.firstOrNull { it.code == code } ?: SYSTEME
    }
}

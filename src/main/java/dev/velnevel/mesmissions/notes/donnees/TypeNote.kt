package dev.velnevel.mesmissions.notes.donnees

/** Type métier ; le code est celui qui est persisté. */
enum class TypeNote(val code: String, val libelle: String) {
    AUCUN("", "Aucun"),
    EVENEMENT("EVENEMENT", "Événement"),
    TODO("TODO", "Todo"),
    DOCUMENT("DOCUMENT", "Document"),
    ;

    companion object {
        /**
         * Unknown, empty or null codes all map to AUCUN.
         */
        fun de(code: String?): TypeNote = entries.firstOrNull { it.code == code } ?: AUCUN
    }
}

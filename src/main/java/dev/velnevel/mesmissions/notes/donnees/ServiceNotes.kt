package dev.velnevel.mesmissions.notes.donnees

/** Accès au serveur de notes. */
interface ServiceNotes {
    /** Échange le code d'appairage contre le jeton à stocker sur cet appareil. */
    @Throws(ErreurService::class)
    suspend fun appaire(code: String, nomAppareil: String): String

    /** Missions dont l'appareil peut saisir des notes. */
    suspend fun missions(): List<MissionActive>

    /** Dépose les notes ; renvoie les identifiants enregistrés. */
    suspend fun depose(notes: List<Note>): Set<String>
}

package dev.velnevel.mesmissions.notes.donnees

/** L'état affiché : notes, envois, missions, liaison et message en cours. */
data class Etat(
    val notes: List<Note> = emptyList(),
    val envoyees: List<Note> = emptyList(),
    val enAttente: List<Note> = emptyList(),
    val missions: List<MissionActive> = emptyList(),
    val lie: Boolean = false,
    val envoiEnCours: Boolean = false,
    val message: String = "",
)

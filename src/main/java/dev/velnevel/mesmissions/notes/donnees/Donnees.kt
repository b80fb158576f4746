package dev.velnevel.mesmissions.notes.donnees

/**
 * Ce qui reste entre deux démarrages : les notes et les missions.
 */
data class Donnees(
    val notes: List<Note> = emptyList(),
    val missions: List<MissionActive> = emptyList(),
)

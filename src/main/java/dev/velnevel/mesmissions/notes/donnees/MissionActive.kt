package dev.velnevel.mesmissions.notes.donnees

/** Une mission active : son identifiant et son libellé. */
data class MissionActive(val id: Long, val libelle: String)

package dev.velnevel.mesmissions.notes.donnees

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Un instantané de note, tel que conservé sur l'appareil. */
data class Note(
    val id: String,
    val texte: String,
    val type: TypeNote = TypeNote.AUCUN,
    /** Mission active au moment de l'écriture (0 = aucune). */
    val missionId: Long = 0,
    val missionLibelle: String = "",
    /** Instant de saisie au format ISO 8601. */
    val saisieLe: String,
    /** Note encore en cours de saisie. */
    val enCours: Boolean = false,
    /** Instant d'envoi au serveur (ISO 8601), vide tant que pas envoyée. */
    val envoyeeLe: String = "",
) {
    /**
     * Sent status depends only on envoyeeLe being non-empty, even if it does not parse.
     */
    val estEnvoyee: Boolean get() = envoyeeLe.isNotEmpty()

    /**
     * An empty or unparseable saisieLe falls back to EPOCH instead of throwing.
     */
    val instant: Instant
        get() = runCatching { OffsetDateTime.parse(saisieLe).toInstant() }.getOrDefault(Instant.EPOCH)

    /**
     * Null both before sending and when envoyeeLe cannot be parsed.
     */
    val instantEnvoi: Instant?
        get() = if (envoyeeLe.isEmpty()) null else runCatching { OffsetDateTime.parse(envoyeeLe).toInstant() }.getOrNull()

    /** Première ligne non vide, tronquée à 80 caractères. */
    val apercu: String
        get() = texte.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty().let {
            // 79 characters plus the ellipsis keep the preview at 80; an 81-character line becomes
            // its first 79 characters followed by "…".
            if (it.length > 80) it.take(79) + "…" else it
        }

    companion object {
        const val LONGUEUR_MAX = 10_000

        /** Construit une nouvelle note, libellé de mission repris de la mission donnée. */
        fun nouvelle(
            texte: String,
            type: TypeNote,
            mission: MissionActive?,
            maintenant: OffsetDateTime = OffsetDateTime.now(),
            id: String = UUID.randomUUID().toString(),
            enCours: Boolean = false,
        ) = Note(
            id = id,
            texte = texte.trim(),
            type = type,
            missionId = mission?.id ?: 0,
            missionLibelle = mission?.libelle ?: "",
            saisieLe = maintenant.withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            enCours = enCours,
        )
    }
}

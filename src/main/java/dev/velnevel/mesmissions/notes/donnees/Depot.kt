package dev.velnevel.mesmissions.notes.donnees

import java.text.Normalizer
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Le dépôt des notes : il garde les données, les écrit dans l'archive et
 * publie [etat].
 *
 * Deux règles le gouvernent :
 *  - chaque changement est écrit dans l'archive AVANT d'être publié ;
 *  - l'envoi ne se chevauche pas et ne se lance que si l'appareil est lié.
 *
 * [portee] porte les envois lancés en fond.
 */
class Depot(
    private val archive: Archive,
    private val appareil: EtatAppareil,
    private val service: ServiceNotes,
    private val portee: CoroutineScope,
) {
    private var donnees: Donnees = purgeALOuverture(archive.charge())
    /**
     * Declared before _etat because etatDe reads this flag while _etat is being initialised.
     */
    private var envoiEnCours = false

    private val _etat = MutableStateFlow(etatDe(donnees, ""))
    val etat: StateFlow<Etat> = _etat.asStateFlow()

    private val verrouEnvoi = Mutex()

    /**
     * Purge les données chargées ; l'archive n'est réécrite que si une note
     * a été retirée.
     */
    private fun purgeALOuverture(chargees: Donnees): Donnees {
        val nettoyees = purge(chargees)
        // This identity test works because purge returns the same instance when it keeps every
        // note, so an unchanged archive is not rewritten on every start.
        // A failed write loses nothing: the purge runs again at the next start.
        if (nettoyees !== chargees) runCatching { archive.enregistre(nettoyees) }
        return nettoyees
    }

    /** Enregistre une nouvelle note et tente de l'envoyer aussitôt. */
    fun ajoute(texte: String, type: TypeNote, mission: MissionActive?): String? =
        enregistre(id = null, texte, type, mission, envoyer = true)

    /**
     * Crée ou modifie une note : si [envoyer], elle part aussitôt, sinon elle
     * reste en cours. Retourne le message de refus, ou une chaîne vide si la
     * note est enregistrée.
     */
    fun enregistre(
        id: String?,
        texte: String,
        type: TypeNote,
        mission: MissionActive?,
        envoyer: Boolean,
    ): String {
        val propre = texte.trim()
        if (propre.isEmpty()) return "La note est vide."
        if (propre.length > Note.LONGUEUR_MAX) {
            return "La note dépasse 10000 caractères."
        }

        val existant = id?.let { cherche -> donnees.notes.firstOrNull { it.id == cherche } }
        if (id != null && existant == null) {
            return "Cette note n'est plus sur le téléphone."
        }
        // This refuses both waiting notes and already sent notes, because neither is enCours.
        if (existant != null && !existant.enCours) {
            return "Cette note attend d'être envoyée : elle ne se modifie plus."
        }

        val note = if (existant == null) {
            Note.nouvelle(propre, type, mission, enCours = !envoyer)
        } else {
            existant.copy(
                texte = propre,
                type = type,
                missionId = mission?.id ?: 0L,
                missionLibelle = mission?.libelle.orEmpty(),
                enCours = !envoyer,
            )
        }
        val notes = if (existant == null) donnees.notes + note
            else donnees.notes.map { if (it.id == note.id) note else it }
        if (!change(donnees.copy(notes = notes), if (envoyer) "" else "Note gardée en cours.")) {
            return ECRITURE_IMPOSSIBLE
        }
        // The launch comes after change, so the note is on disk before the send reads it.
        if (envoyer) portee.launch { envoie() }
        return ""
    }

    /** La note d'un identifiant, si elle est encore écrite sur le téléphone. */
    fun note(id: String): Note? = donnees.notes.firstOrNull { it.id == id }

    /** Supprime une note en cours ou déjà envoyée ; une note en attente d'envoi reste. */
    fun supprime(id: String): String {
        val ciblee = note(id) ?: return "Cette note n'est plus sur le téléphone."
        // A note waiting to be sent is neither in progress nor sent, so it falls through to the
        // refusal.
        if (ciblee.enCours || ciblee.estEnvoyee) {
            val gardees = donnees.notes.filter { it.id != id }
            change(donnees.copy(notes = gardees), "Note supprimée.")
            return ""
        }
        return "Cette note attend d'être envoyée : elle ne se supprime plus."
    }

    /**
     * Pousse les notes en attente d'envoi au service. Ignoré si :
     *  - un autre envoi est en cours ;
     *  - aucune note n'attend ;
     *  - l'appareil n'est pas lié.
     */
    suspend fun envoie() {
        // tryLock does not wait. A second call returns at once, so a note queued during a send
        // stays queued until a later call to envoie.
        if (!verrouEnvoi.tryLock()) return
        try {
            val aEnvoyer = donnees.notes.filter { !it.enCours && !it.estEnvoyee }
            // Returning here still runs the finally block, which resets envoiEnCours and releases
            // the lock.
            if (aEnvoyer.isEmpty() || !estLie()) return
            envoiEnCours = true
            _etat.update { it.copy(envoiEnCours = true) }

            val remises = try {
                service.depose(aEnvoyer)
            } catch (erreur: ErreurService) {
                // For an unreachable service, the message becomes PAS_DE_RESEAU. The injoignable
                // flag is kept. Other errors pass through unchanged.
                echec(if (erreur.injoignable) ErreurService(PAS_DE_RESEAU, injoignable = true) else erreur)
                return
            }
            // Un seul horaire pour tout le lot.
            val instant = OffsetDateTime.now().withNano(0)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            // Only ids returned by the service get a send time. The rest stay waiting for the next
            // send.
            val notes = donnees.notes.map { note ->
                if (note.id in remises) note.copy(envoyeeLe = instant) else note
            }
            // Counts the notes of this batch whose ids came back; a batch sent earlier in the same
            // second has the same time. For example, if 3 notes are sent and 2 ids come back, this
            // gives "2 notes envoyées."
            val nombre = aEnvoyer.count { it.id in remises }
            change(
                purge(donnees.copy(notes = notes)),
                when (nombre) {
                    // The service answered but returned none of the ids that were sent.
                    0 -> "Aucune note n'a été reçue par le service."
                    1 -> "Note envoyée."
                    else -> "$nombre notes envoyées."
                },
            )
        } finally {
            envoiEnCours = false
            _etat.update { it.copy(envoiEnCours = false) }
            verrouEnvoi.unlock()
        }
    }

    /** Lance l'envoi dans la portée du dépôt, sans bloquer l'appelant. */
    fun envoieEnFond() {
        portee.launch { envoie() }
    }

    /** Tire la liste des missions en cours du service. */
    suspend fun rafraichitMissions() {
        if (!estLie()) return
        val missions = try {
            service.missions()
        } catch (erreur: ErreurService) {
            echec(erreur)
            return
        }
        // Classement sans tenir compte de la casse ni des accents.
        change(
            donnees.copy(missions = missions.sortedBy { cleDeTri(it.libelle) }),
            _etat.value.message,
        )
    }

    /**
     * Les missions dont le libellé contient la recherche, sans tenir compte
     * de la casse ni des accents.
     */
    fun missionsFiltrees(recherche: String): List<MissionActive> {
        val mots = cleDeTri(recherche.trim())
        // An empty search, or one of spaces only, returns every mission.
        if (mots.isEmpty()) return donnees.missions
        return donnees.missions.filter { mots in cleDeTri(it.libelle) }
    }

    fun estLie(): Boolean = !appareil.jeton.isNullOrBlank()

    /** Échange le code contre un jeton, puis tire les missions et envoie les notes en attente. */
    suspend fun lie(code: String): String {
        // For example, " ab 12 cd " becomes "AB12CD".
        val normalise = code.trim().uppercase().replace(" ", "")
        if (normalise.isEmpty()) return "Saisissez le code affiché par Mes Missions."
        val jeton = try {
            service.appaire(normalise, appareil.nomAppareil)
        } catch (erreur: ErreurService) {
            // The token is not stored yet, so a failed link leaves the device unlinked.
            return erreur.message ?: "Liaison impossible."
        }
        // The token is set before change, so the published state already reports estLie as true.
        appareil.jeton = jeton
        change(donnees, "Téléphone lié au poste.")
        rafraichitMissions()
        // This does nothing if no note is waiting.
        envoie()
        return ""
    }

    fun delie() {
        appareil.jeton = null
        // Notes are kept. Only the mission list is cleared.
        change(donnees.copy(missions = emptyList()), "Téléphone délié du poste.")
    }

    fun effaceMessage() = _etat.update { it.copy(message = "") }

    private fun echec(erreur: ErreurService) {
        if (erreur.jetonRefuse) {
            // Jeton refusé : on délie l'appareil.
            appareil.jeton = null
            val delie = donnees.copy(missions = emptyList())
            change(delie, erreur.message.orEmpty())
            return
        }
        // Other errors change only the message. Data and archive are left untouched.
        _etat.update { it.copy(message = erreur.message ?: "Envoi impossible.") }
    }

    /**
     * Point d'écriture unique : disque d'abord, puis publication. Si le disque refuse, les données
     * restent celles du disque et le message le dit ; retourne faux.
     */
    private fun change(nouvelles: Donnees, message: String): Boolean {
        val ecrit = runCatching { archive.enregistre(nouvelles) }.isSuccess
        if (ecrit) donnees = nouvelles
        _etat.value = etatDe(donnees, if (ecrit) message else ECRITURE_IMPOSSIBLE)
        return ecrit
    }

    /** Retire les notes envoyées depuis plus de [JOURS_HISTORIQUE] jours. */
    private fun purge(d: Donnees, maintenant: Instant = Instant.now()): Donnees {
        // For example, with 7 days, a note sent 8 days ago is removed and one sent 6 days ago is
        // kept.
        val seuil = maintenant.minus(Duration.ofDays(JOURS_HISTORIQUE.toLong()))
        // Unsent notes are always kept. A sent note with no readable send time is removed.
        val gardees = d.notes.filter { note ->
            !note.estEnvoyee || note.instantEnvoi?.isAfter(seuil) == true
        }
        // Returning d itself lets purgeALOuverture skip the write.
        if (gardees.size == d.notes.size) return d
        return d.copy(notes = gardees)
    }

    /**
     * notes lists every unsent note, including those waiting. enAttente holds only the waiting
     * ones.
     */
    private fun etatDe(d: Donnees, message: String) = Etat(
        notes = d.notes.filter { !it.estEnvoyee }.sortedByDescending { it.instant },
        envoyees = d.notes.filter { it.estEnvoyee }.sortedByDescending { it.instantEnvoi },
        enAttente = d.notes.filter { !it.enCours && !it.estEnvoyee },
        missions = d.missions,
        lie = estLie(),
        envoiEnCours = envoiEnCours,
        message = message,
    )

    companion object {
        /** Au-delà, une note envoyée s'efface du téléphone. */
        const val JOURS_HISTORIQUE = 7

        // Shown in place of the service's own message whenever the service cannot be reached.
        const val PAS_DE_RESEAU =
            "Pas de réseau : les notes partiront dès qu'il reviendra."

        // Shown when the archive could not be written; nothing was changed.
        const val ECRITURE_IMPOSSIBLE = "Enregistrement impossible sur le téléphone."

        /** Insensible à la casse et aux accents : « ecole » trouve « École ». */
        fun cleDeTri(texte: String): String =
            Normalizer.normalize(texte, Normalizer.Form.NFD)
                .replace("\\p{Mn}+".toRegex(), "")
                .lowercase()
    }
}

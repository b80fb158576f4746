package dev.velnevel.mesmissions.notes.donnees

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Archive en mémoire, qui compte ses écritures. */
class Memoire(var donnees: Donnees = Donnees()) : Archive {
    var ecritures = 0
    override fun charge() = donnees
    override fun enregistre(donnees: Donnees) {
        this.donnees = donnees
        ecritures++
    }
}

/** Liaison en mémoire. */
class Appareil(override var adresseServeur: String = "", override var jeton: String? = null) : EtatAppareil {
    override var nomAppareil = "Téléphone de test"
}

/** Un dépôt dont les envois lancés en fond s'exécutent aussitôt. */
fun depot(archive: Archive, appareil: EtatAppareil, service: ServiceNotes) =
    Depot(archive, appareil, service, CoroutineScope(Dispatchers.Unconfined))

/** Une date ISO 8601, il y a tant de jours. */
fun ilYa(jours: Long): String = java.time.OffsetDateTime.now().minusDays(jours).withNano(0).toString()

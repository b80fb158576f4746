package dev.velnevel.mesmissions.notes.ui

import dev.velnevel.mesmissions.notes.donnees.Depot

/** Rafraîchit les missions du dépôt. */
private suspend fun rafraichirMissions(depot: Depot) {
    // Suspends until the refresh returns; failures propagate to the caller.
    depot.rafraichitMissions()
}

package dev.velnevel.mesmissions.notes.ui

import dev.velnevel.mesmissions.notes.donnees.Depot

/** Lance l'envoi du dépôt. */
internal suspend fun envoieDepot(depot: Depot) {
    // Suspends until depot.envoie() returns; any exception it throws reaches the caller.
    depot.envoie()
}

package dev.velnevel.mesmissions.notes

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import dev.velnevel.mesmissions.notes.donnees.Depot
import dev.velnevel.mesmissions.notes.donnees.Reglages
import dev.velnevel.mesmissions.notes.donnees.Stockage
import dev.velnevel.mesmissions.notes.reseau.ClientNotes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Point d'entrée de l'application. Il construit, pour toute la vie du
 * processus, le dépôt et ses réglages.
 *
 * Quand le réseau revient, le dépôt relance l'envoi en fond.
 */
class AppNotes : Application() {

    /** Réglages : appareil lié, adresse du serveur. */
    lateinit var reglages: Reglages
        private set

    /** Dépôt : notes, missions, envoi. */
    lateinit var depot: Depot
        private set

    // Portée liée à l'application plutôt qu'aux activités.
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        // Built first, because both the client and the repository below read these settings.
        reglages = Reglages(this)
        depot = Depot(
            Stockage(filesDir),
            reglages,
            ClientNotes(reglages),
            portee,
        )
        // This must come after the depot assignment. The callback reads depot, and reading a
        // lateinit property before it is set throws.
        surveilleLeReseau()
    }

    /**
     * Rappelle le dépôt dès que le réseau revient, pour qu'il relance l'envoi
     * en fond.
     */
    private fun surveilleLeReseau() {
        // If the service is missing, no callback is registered and sending does not restart when
        // the network returns.
        val gestionnaire = getSystemService(ConnectivityManager::class.java) ?: return
        gestionnaire.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // This callback runs on a connectivity thread, not the main thread.
                depot.envoieEnFond()
            }
        })
    }
}

/**
 * Throws ClassCastException if the running Application is not AppNotes.
 */
val Context.appNotes: AppNotes
    get() = applicationContext as AppNotes

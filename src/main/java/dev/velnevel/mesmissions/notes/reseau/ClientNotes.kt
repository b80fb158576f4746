/*
 * Turns the notes service contract into HTTP calls that exchange JSON with a remote service.
 * Pairing, mission listing and note upload each build a request and pass it to one shared helper,
 * then read their result out of the JSON object it returns. The helper reads the server address
 * and the stored token from the shared device state, and sends the token as a Bearer header on
 * every call except pairing. Any failure reaches callers as ErreurService, flagged as either a
 * refused token or an unreachable service.
 */
package dev.velnevel.mesmissions.notes.reseau

import dev.velnevel.mesmissions.notes.donnees.ErreurService
import dev.velnevel.mesmissions.notes.donnees.EtatAppareil
import dev.velnevel.mesmissions.notes.donnees.MissionActive
import dev.velnevel.mesmissions.notes.donnees.Note
import dev.velnevel.mesmissions.notes.donnees.ServiceNotes
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implantation réelle du contrat [ServiceNotes] contre le service Mes Missions.
 *
 * Une requête est signée par `Authorization: Bearer <jeton>`. Le jeton vient
 * d'un appairage explicite (`POST /appairer`).
 *
 * Chaque panne est remontée en [ErreurService] au message humain, et
 * le domaine distingue « jeton refusé » (il faut relier le téléphone) de
 * « service injoignable ».
 */
class ClientNotes(private val appareil: EtatAppareil) : ServiceNotes {

    // Appairage sans jeton : le service renvoie le jeton à conserver.
    override suspend fun appaire(code: String, nomAppareil: String): String {
        val corps = JSONObject().put("code", code).put("nom", nomAppareil)
        val reponse = appelle("/appairer", "POST", corps, avecJeton = false)
        // optString yields an empty string when the key is absent, so a missing token and a blank
        // token both lead to the error below.
        val jeton = reponse.optString("jeton")
        if (jeton.isBlank()) {
            throw ErreurService("Réponse du service incomplète : aucun jeton.")
        }
        return jeton
    }

    override suspend fun missions(): List<MissionActive> {
        val reponse = appelle("/missions", "GET", corps = null, avecJeton = true)
        // A missing array counts as no missions, and mapNotNull drops entries that are not
        // objects. A mission without an id gets 0 from optLong.
        val tableau = reponse.optJSONArray("missions") ?: JSONArray()
        return (0 until tableau.length()).mapNotNull { i ->
            tableau.optJSONObject(i)?.let {
                MissionActive(id = it.optLong("id"), libelle = it.optString("libelle"))
            }
        }
    }

    /**
     * Returns the ids that the service lists as received. Duplicates collapse into a single entry
     * of the set.
     */
    override suspend fun depose(notes: List<Note>): Set<String> {
        val corps = JSONObject()
            .put("version", 2)
            .put("notes", JSONArray().apply {
                notes.forEach { note ->
                    put(JSONObject()
                        .put("id", note.id)
                        .put("texte", note.texte)
                        .put("type", note.type.code)
                        .put("mission_id", note.missionId)
                        .put("mission_libelle", note.missionLibelle)
                        .put("saisie_le", note.saisieLe))
                }
            })
        val reponse = appelle("/notes", "POST", corps, avecJeton = true)
        val recues = reponse.optJSONArray("recues") ?: JSONArray()
        return (0 until recues.length()).map { i -> recues.optString(i) }.toSet()
    }

    /**
     * Exécute un appel HTTP ; rend le corps JSON, ou lève [ErreurService].
     */
    private suspend fun appelle(
        route: String,
        methode: String,
        corps: JSONObject?,
        avecJeton: Boolean
    ): JSONObject = withContext(Dispatchers.IO) {
        // Sans jeton, une requête authentifiée n'est pas envoyée.
        val jeton = appareil.jeton
        // This check runs before any network access. jetonRefuse lets the domain ask for the phone
        // to be paired again.
        if (avecJeton && (jeton == null || jeton.isBlank())) {
            throw ErreurService(
                "Ce téléphone n'est lié à aucun poste.",
                jetonRefuse = true
            )
        }
        // The route is appended to the stored address as plain text, so a malformed address fails
        // here with the original exception kept as cause.
        val url = try {
            URL(appareil.adresseServeur + route)
        } catch (e: Exception) {
            throw ErreurService("Adresse de service invalide : ${appareil.adresseServeur}", cause = e)
        }
        val connexion = try {
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = methode
                // Timeouts are in milliseconds: 10 s to connect and 20 s for each read.
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                if (avecJeton) setRequestProperty("Authorization", "Bearer $jeton")
                if (corps != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        } catch (e: IOException) {
            throw ErreurService(INJOIGNABLE, injoignable = true, cause = e)
        }
        try {
            if (corps != null) {
                connexion.outputStream.use { it.write(corps.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request. An IOException at this step, or while
            // writing the body, is reported as unreachable by the catch below.
            val code = connexion.responseCode
            // errorStream may be null, which gives an empty string. An empty or non-JSON body
            // makes json null.
            val brut = (if (code in 200..299) connexion.inputStream else connexion.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            val json = runCatching { JSONObject(brut) }.getOrNull()
            when {
                code !in 200..299 -> {
                    // 401 or 403 counts as a refused token only when a token was sent. On pairing,
                    // a 401 falls through to the generic message instead.
                    if (avecJeton && (code == 401 || code == 403)) {
                        throw ErreurService(
                            "Ce téléphone n'est plus lié au poste : liez-le à nouveau.",
                            jetonRefuse = true
                        )
                    }
                    // The server's "erreur" text is used when it is present. For example, a 500
                    // with no usable body gives "Le service a répondu 500.".
                    val message = json?.optString("erreur")?.takeIf { it.isNotBlank() }
                        ?: "Le service a répondu $code."
                    throw ErreurService(message)
                }
                else -> json ?: JSONObject()
            }
        } catch (e: IOException) {
            throw ErreurService(INJOIGNABLE, injoignable = true, cause = e)
        } finally {
            // Runs after success and after every throw in the block, so the connection is always
            // released.
            connexion.disconnect()
        }
    }

    companion object {
        /** Établissement ou lecture coupé net. */
        const val INJOIGNABLE =
            "Service injoignable : vérifiez le réseau et l'adresse du service."
    }
}

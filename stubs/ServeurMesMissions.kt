/*
 * Stand-in for the Mes Missions server, which cannot be had here. It is written from what
 * reseau/ClientNotes.kt sends and reads, and listens on 127.0.0.1 only:
 *  - POST /appairer {"code","nom"} trades the pairing code it shows for a new token; pairing again
 *    replaces the token, so the phone paired before is refused. A wrong code gets 403 {"erreur"}.
 *  - GET /missions, with the token: {"missions":[{"id","libelle"}]}, read from the given file.
 *  - POST /notes, with the token: keeps and prints each note that has an id, answers {"recues":[ids]}.
 *  - A call with an unknown token gets 401.
 * Start: see the README.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ServeurMesMissions(
    port: Int,
    private val fichierMissions: File,
    /** Le code de liaison affiché par le poste. */
    val code: String = UUID.randomUUID().toString().take(6).uppercase(),
) {
    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Le jeton du seul téléphone lié, null tant qu'aucun ne l'est. */
    @Volatile
    private var jeton: String? = null

    /** Les notes reçues, dans l'ordre d'arrivée. */
    val notes = CopyOnWriteArrayList<JSONObject>()

    /** Le port réellement écouté (utile quand 0 en a fait choisir un). */
    val port: Int get() = serveur.address.port

    init {
        serveur.createContext("/appairer") { echange ->
            val demande = JSONObject(echange.requestBody.readBytes().toString(Charsets.UTF_8))
            if (demande.optString("code") != code) {
                repond(echange, 403, JSONObject().put("erreur", "Code de liaison inconnu : vérifiez le code affiché."))
            } else {
                val nouveau = UUID.randomUUID().toString()
                jeton = nouveau
                println("Téléphone lié : ${demande.optString("nom")}")
                repond(echange, 200, JSONObject().put("jeton", nouveau))
            }
        }
        serveur.createContext("/missions") { echange ->
            if (autorise(echange)) {
                val missions = JSONObject(fichierMissions.readText()).getJSONArray("missions")
                repond(echange, 200, JSONObject().put("missions", missions))
            }
        }
        serveur.createContext("/notes") { echange ->
            if (autorise(echange)) {
                val recues = JSONArray()
                val lot = JSONObject(echange.requestBody.readBytes().toString(Charsets.UTF_8)).optJSONArray("notes") ?: JSONArray()
                for (i in 0 until lot.length()) {
                    val note = lot.optJSONObject(i) ?: continue
                    if (note.optString("id").isEmpty()) continue
                    notes.add(note)
                    println("Note reçue : $note")
                    recues.put(note.getString("id"))
                }
                repond(echange, 200, JSONObject().put("recues", recues))
            }
        }
    }

    fun demarre() = apply { serveur.start() }

    fun arrete() = serveur.stop(0)

    /** Vrai si la requête porte le jeton du téléphone lié ; sinon elle a déjà reçu son 401. */
    private fun autorise(echange: HttpExchange): Boolean {
        val porte = echange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (porte != null && porte == jeton) return true
        repond(echange, 401, JSONObject().put("erreur", "Jeton inconnu."))
        return false
    }

    private fun repond(echange: HttpExchange, statut: Int, corps: JSONObject) {
        val octets = corps.toString().toByteArray(Charsets.UTF_8)
        echange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        echange.sendResponseHeaders(statut, octets.size.toLong())
        echange.responseBody.use { it.write(octets) }
    }
}

/** Arguments : port, fichier des missions, code de liaison (tiré au hasard s'il manque). */
fun main(args: Array<String>) {
    val port = args.getOrElse(0) { "8080" }.toInt()
    val fichier = File(args.getOrElse(1) { "stubs/missions.json" })
    val serveur = if (args.size > 2) ServeurMesMissions(port, fichier, args[2]) else ServeurMesMissions(port, fichier)
    serveur.demarre()
    println("Mes Missions (stand-in) : http://127.0.0.1:${serveur.port}, code de liaison ${serveur.code}")
}

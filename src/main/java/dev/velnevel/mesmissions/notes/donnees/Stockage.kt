/*
 * Saves and loads notes and missions as one JSON file in the given folder. charge parses the file
 * through lit; if parsing fails, the file is renamed aside and a default Donnees is returned.
 * enregistre builds the JSON with ecrit, writes it to a temporary file, then renames that file
 * over the main one. lit and ecrit are the two halves of the same format, so a field added to one
 * must be added to the other under the same key.
 */
package dev.velnevel.mesmissions.notes.donnees

import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Persistance locale en JSON, écrite via un fichier provisoire puis renommée. */
class Stockage(dossier: File) : Archive {

    private val fichier = File(dossier, "notes.json")
    /**
     * It sits in the same folder as the main file so the rename below never has to cross file
     * systems.
     */
    private val provisoire = File(dossier, "notes.json.tmp")

    override fun charge(): Donnees {
        // No file yet, as on first launch, gives a default Donnees rather than an error.
        if (!fichier.exists()) return Donnees()
        return try {
            lit(JSONObject(fichier.readText()))
        } catch (e: Exception) {
            Log.e(TAG, "Fichier local illisible, mis à l'écart", e)
            // Moving the bad file aside keeps its content for inspection and stops every later
            // load from failing on it.
            runCatching { fichier.renameTo(File(fichier.parentFile, "notes-illisible.json")) }
            Donnees()
        }
    }

    override fun enregistre(donnees: Donnees) {
        try {
            provisoire.writeText(ecrit(donnees).toString())
            // If renaming over an existing file fails, the old file is deleted and the rename
            // tried once more. Between the two steps only the temporary file holds the data.
            if (!provisoire.renameTo(fichier)) {
                fichier.delete()
                provisoire.renameTo(fichier)
            }
        } catch (e: Exception) {
            // Logged, then passed on so the caller knows the data went unsaved.
            Log.e(TAG, "Enregistrement local impossible", e)
            throw e
        }
    }

    companion object {
        private const val TAG = "Stockage"

        /** Lecture champ par champ ; les notes sans identifiant sont ignorées. */
        fun lit(racine: JSONObject): Donnees {
            // opt* calls give "", 0 or false for missing fields. A note whose id is missing or
            // empty, such as {"texte":"x"}, is dropped.
            val notes = racine.optJSONArray("notes").objets().mapNotNull { o ->
                val id = o.optString("id").ifEmpty { return@mapNotNull null }
                // An unknown or missing type code maps to AUCUN. A missing envoyeeLe reads as
                // empty, so the note counts as not sent.
                Note(
                    id = id,
                    texte = o.optString("texte"),
                    type = TypeNote.de(o.optString("type")),
                    missionId = o.optLong("missionId"),
                    missionLibelle = o.optString("missionLibelle"),
                    saisieLe = o.optString("saisieLe"),
                    enCours = o.optBoolean("enCours", false),
                    envoyeeLe = o.optString("envoyeeLe"),
                )
            }
            // Missions are never dropped: one without an id is kept with id 0.
            val missions = racine.optJSONArray("missions").objets()
                .map { MissionActive(it.optLong("id"), it.optString("libelle")) }
            return Donnees(notes = notes, missions = missions)
        }

        @Throws(JSONException::class)
        fun ecrit(donnees: Donnees): JSONObject {
            val racine = JSONObject()
            val tabNotes = JSONArray()
            // The keys written here must match the keys read in lit.
            donnees.notes.forEach { n ->
                tabNotes.put(
                    JSONObject()
                        .put("id", n.id)
                        .put("texte", n.texte)
                        .put("type", n.type.code)
                        .put("missionId", n.missionId)
                        .put("missionLibelle", n.missionLibelle)
                        .put("saisieLe", n.saisieLe)
                        .put("enCours", n.enCours)
                        .put("envoyeeLe", n.envoyeeLe),
                )
            }
            racine.put("notes", tabNotes)
            val tabMissions = JSONArray()
            donnees.missions.forEach { m ->
                tabMissions.put(JSONObject().put("id", m.id).put("libelle", m.libelle))
            }
            racine.put("missions", tabMissions)
            return racine
        }

        /**
         * A missing array (null) gives an empty list, and elements that are not objects are
         * skipped.
         */
        private fun JSONArray?.objets(): List<JSONObject> =
            if (this == null) emptyList()
            else (0 until length()).mapNotNull { optJSONObject(it) }
    }
}

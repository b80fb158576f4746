/*
 * Compose screen that creates, edits or displays one note, reading it from Depot and the link
 * state and mission list from Etat. The note is looked up once per idNote, and a stored note that
 * is no longer enCours is shown read-only. The form fields live in saveable state and are compared
 * with the loaded note to decide whether leaving needs a confirmation. Saving and deleting go
 * through Depot, which returns an error string: empty means success and the screen calls ferme,
 * otherwise the message appears under the text field. The mission picker and the two confirmation
 * dialogs are drawn after the Scaffold, each driven by its own boolean flag.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.velnevel.mesmissions.notes.donnees.Depot
import dev.velnevel.mesmissions.notes.donnees.Etat
import dev.velnevel.mesmissions.notes.donnees.MissionActive
import dev.velnevel.mesmissions.notes.donnees.TypeNote
import kotlinx.coroutines.launch

/**
 * La saisie d'une note : son texte brut, son type, sa mission de rattachement.
 */
@Composable
fun EcranNote(depot: Depot, etat: Etat, idNote: String?, ferme: () -> Unit) {
    // Keyed on idNote, so the lookup only reruns when the id changes; a null id skips the lookup,
    // and a null result is also handled as a new note.
    val note = remember(idNote) { idNote?.let(depot::note) }
    // A new note is never read-only; a stored note becomes read-only once enCours is false.
    val estLecture = note != null && !note.enCours
    // rememberSaveable keeps the edits across recreation; the initial values come from the stored
    // note or fall back to empty, AUCUN and no mission.
    var texte by rememberSaveable { mutableStateOf(note?.texte ?: "") }
    var type by rememberSaveable { mutableStateOf(note?.type ?: TypeNote.AUCUN) }
    // 0L is the "no mission" value used throughout, paired with an empty missionLibelle.
    var missionId by rememberSaveable { mutableStateOf(note?.missionId ?: 0L) }
    var missionLibelle by rememberSaveable { mutableStateOf(note?.missionLibelle ?: "") }
    var montrerChoix by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf("") }
    var montrerConfirmation by remember { mutableStateOf(false) }
    var montrerSuppression by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Text is trimmed before comparing, so a stored "abc" against a typed "abc  " counts as
    // unchanged; only the mission id is compared, not its label, and a read-only note is never
    // considered modified.
    val modifie = !estLecture && (
        texte.trim() != (note?.texte ?: "") ||
        type != (note?.type ?: TypeNote.AUCUN) ||
        missionId != (note?.missionId ?: 0L)
    )

    // A MissionActive is built only for a non-zero id; note?.id is null for a new note, and
    // envoyer picks between keeping the note in progress and sending it.
    fun enregistrer(envoyer: Boolean) {
        val active = if (missionId != 0L) MissionActive(missionId, missionLibelle) else null
        erreur = depot.enregistre(note?.id, texte, type, active, envoyer)
        if (erreur.isEmpty()) ferme()
    }

    // System back follows the same rule as the top bar arrow: confirm only when there are unsaved
    // changes.
    BackHandler { if (modifie) montrerConfirmation = true else ferme() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            // Order matters: estEnvoyee is tested before estLecture, so a sent
                            // note gets its own title instead of "Note à envoyer".
                            note == null -> "Nouvelle note"
                            note.estEnvoyee -> "Note envoyée"
                            estLecture -> "Note à envoyer"
                            else -> "Note en cours"
                        },
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = { if (modifie) montrerConfirmation = true else ferme() },
                        modifier = Modifier.testTag("retour"),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    if (note != null && !estLecture) {
                        // Deletion is offered only for a stored note that is still editable.
                        IconButton(onClick = { montrerSuppression = true }, modifier = Modifier.testTag("supprimer")) {
                            Icon(Icons.Filled.Delete, contentDescription = "Supprimer la note")
                        }
                    }
                },
            )
        },
    ) { marges ->
        Column(
            modifier = Modifier
                .padding(marges)
                .imePadding()
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The warning about the missing link is hidden on read-only notes, where no sending is
            // possible anyway.
            if (!etat.lie && !estLecture) BandeauNonLie()
            if (estLecture) {
                // estLecture being true implies note is non-null, which lets note.estEnvoyee be
                // read here without a null check.
                BandeauLecture(envoyee = note.estEnvoyee)
            }

            // Any keystroke clears erreur, so a save or delete error disappears as soon as the
            // user edits the text.
            OutlinedTextField(
                value = texte,
                onValueChange = { texte = it; erreur = "" },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 180.dp)
                    .testTag("texte"),
                readOnly = estLecture,
                label = { Text("Texte") },
                placeholder = { Text("Écrivez votre note…") },
                isError = erreur.isNotEmpty(),
                supportingText = {
                    if (erreur.isNotEmpty()) Text(erreur)
                },
            )

            Text("Type", style = MaterialTheme.typography.labelLarge)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // One segment per TypeNote entry; itemShape gets the index and the entry count so
                // only the outer segments get rounded ends.
                TypeNote.entries.forEachIndexed { index, entree ->
                    SegmentedButton(
                        selected = type == entree,
                        onClick = { if (!estLecture) type = entree },
                        shape = SegmentedButtonDefaults.itemShape(index, TypeNote.entries.size),
                        modifier = Modifier.testTag("type-${entree.name}"),
                        enabled = !estLecture || type == entree,
                        icon = {},
                        label = { Text(entree.libelle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    )
                }
            }

            Text("Mission", style = MaterialTheme.typography.labelLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = { montrerChoix = true },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("mission"),
                    enabled = !estLecture,
                ) {
                    // An empty label stands for no mission attached.
                    Text(missionLibelle.ifEmpty { "Aucune mission" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The detach button resets both the id and the label to their "no mission" values,
                // and is hidden when nothing is attached or the note is read-only.
                if (missionId != 0L && !estLecture) {
                    IconButton(onClick = { missionId = 0L; missionLibelle = "" }) {
                        Icon(Icons.Filled.Close, contentDescription = "Détacher la mission")
                    }
                }
            }

            // Both buttons save through enregistrer: "En cours" with envoyer false, "Envoyer" with
            // true; neither is shown for a read-only note.
            if (!estLecture) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = { enregistrer(false) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("en-cours"),
                    ) { Text("En cours") }
                    Button(
                        onClick = { enregistrer(true) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("envoyer"),
                    ) { Text("Envoyer") }
                }
            }
        }
    }

    // A null mission from choisie means none was chosen and maps back to 0L and "". The refresh runs
    // in this screen's composition scope, so it is cancelled if the screen leaves composition.
    if (montrerChoix) {
        ChoixMission(
            depot = depot,
            missions = etat.missions,
            choisie = { active ->
                missionId = active?.id ?: 0L
                missionLibelle = active?.libelle ?: ""
                montrerChoix = false
            },
            ferme = { montrerChoix = false },
            rafraichit = { scope.launch { depot.rafraichitMissions() } },
        )
    }

    // "Quitter" closes the screen and drops the unsaved edits; "Rester" and dismissing only hide
    // the dialog.
    if (montrerConfirmation) {
        AlertDialog(
            onDismissRequest = { montrerConfirmation = false },
            confirmButton = { TextButton(onClick = { montrerConfirmation = false; ferme() }) { Text("Quitter") } },
            dismissButton = { TextButton(onClick = { montrerConfirmation = false }) { Text("Rester") } },
            title = { Text("Quitter sans enregistrer ?") },
            text = { Text("Les modifications non enregistrées seront perdues.") },
        )
    }

    // The dialog hides itself before calling supprime; on failure the returned message shows under
    // the text field and the screen stays open.
    if (montrerSuppression && note != null) {
        AlertDialog(
            onDismissRequest = { montrerSuppression = false },
            confirmButton = {
                TextButton(onClick = {
                    montrerSuppression = false
                    erreur = depot.supprime(note.id)
                    if (erreur.isEmpty()) ferme()
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { montrerSuppression = false }) { Text("Garder") } },
            title = { Text("Supprimer la note") },
            text = { Text("Supprimer cette note ?") },
        )
    }
}

/**
 * Error-coloured card explaining that the note cannot be sent until the link is made.
 */
@Composable
private fun BandeauNonLie() {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("non-lie"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Text(
            "Sans enveloppe, impossible d'envoyer cette note. Liez Notes à Mes Missions pour pouvoir l'envoyer.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Informs that a read-only note either was already received (envoyee) or is waiting to be sent and
 * can no longer be changed.
 */
@Composable
private fun BandeauLecture(envoyee: Boolean) {
    Card(modifier = Modifier.fillMaxWidth().testTag("a-envoyer")) {
        Text(
            text = if (envoyee) "Cette note a été reçue par Mes Missions : elle s'y complète désormais."
            else "Cette note attend d'être envoyée : elle ne se modifie plus.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

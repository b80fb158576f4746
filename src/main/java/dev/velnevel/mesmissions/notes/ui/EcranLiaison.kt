/*
 * Shows a link screen with the current link state from etat, a code field, a link button, device
 * name and server address fields, and an unlink button behind a confirmation dialog. All input
 * lives in local remembered state. Pressing the link button first writes the name and address into
 * reglages, then runs depot.lie in a coroutine and treats an empty returned string as success,
 * which closes the screen through retour. Unlinking goes through the dialog, which calls
 * depot.delie directly.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import dev.velnevel.mesmissions.notes.donnees.Depot
import dev.velnevel.mesmissions.notes.donnees.Etat
import dev.velnevel.mesmissions.notes.donnees.Reglages
import kotlinx.coroutines.launch

/**
 * Liaison à un poste Mes Missions par code, et déliaison. On affiche l'état
 * de liaison, on propose la saisie du code, du nom de l'appareil et de
 * l'adresse du serveur. Appuyer sur « Lier » enregistre ces deux réglages
 * avant de tenter la liaison.
 */
@Composable
fun EcranLiaison(depot: Depot, reglages: Reglages, etat: Etat, retour: () -> Unit) {
    var code by remember { mutableStateOf("") }
    // These two fields are seeded from reglages only on first composition, so later changes to
    // reglages don't refresh them, and edits made here reach reglages only when the link button is
    // pressed.
    var nomAppareil by remember { mutableStateOf(reglages.nomAppareil) }
    var adresseServeur by remember { mutableStateOf(reglages.adresseServeur) }
    // An empty string means no error. The code field's error styling and supporting text both
    // depend on it being non-empty, and each link attempt overwrites it with its result.
    var erreur by remember { mutableStateOf("") }
    // While a request runs, this flag disables the link button, so repeated taps can't launch
    // overlapping depot.lie calls.
    var enCours by remember { mutableStateOf(false) }
    var dialogVisible by remember { mutableStateOf(false) }
    // The scope is tied to this composable, so leaving the screen cancels a pending link
    // coroutine, and enCours and erreur are then not updated.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Liaison avec le poste") },
                navigationIcon = {
                    IconButton(onClick = retour) { backIcon() }
                },
            )
        },
    ) { marges ->
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // etat.lie is read again on each recomposition, so this text and the unlink button
            // follow the state passed in.
            Text(
                text = if (etat.lie) {
                    "Ce téléphone est lié à un poste Mes Missions."
                } else {
                    "Ce téléphone n'est lié à aucun poste."
                },
                modifier = Modifier.testTag("etat-liaison"),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Dans Mes Missions, affichez le code de liaison, puis saisissez-le ici." +
                    " Lier ce téléphone délie celui qui l'était avant.",
                style = MaterialTheme.typography.bodyMedium,
            )

            OutlinedTextField(
                value = code,
                onValueChange = {
                    code = it.uppercase()
                    erreur = ""
                },
                modifier = Modifier.fillMaxWidth().testTag("code"),
                label = { Text("Code de liaison") },
                supportingText = { if (erreur.isNotEmpty()) Text(erreur) },
                isError = erreur.isNotEmpty(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true,
            )

            Button(
                onClick = {
                    reglages.nomAppareil = nomAppareil
                    reglages.adresseServeur = adresseServeur
                    enCours = true
                    scope.launch {
                        // Whatever string depot.lie returns becomes the error. An empty one counts
                        // as success and leads to retour, after enCours has been reset so the
                        // button is usable again.
                        erreur = depot.lie(code)
                        enCours = false
                        if (erreur.isEmpty()) retour()
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("lier"),
                enabled = !enCours,
            ) {
                Text(if (enCours) "Liaison…" else "Lier")
            }

            HorizontalDivider()

            OutlinedTextField(
                value = nomAppareil,
                onValueChange = { nomAppareil = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom du téléphone") },
                singleLine = true,
            )
            OutlinedTextField(
                value = adresseServeur,
                onValueChange = { adresseServeur = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Adresse du serveur") },
                singleLine = true,
            )

            // Unlinking is offered only while etat.lie is true.
            if (etat.lie) {
                OutlinedButton(
                    onClick = { dialogVisible = true },
                    modifier = Modifier.fillMaxWidth().testTag("delier"),
                ) { Text("Délier ce téléphone") }
            }
        }
    }

    // The dialog sits outside the Scaffold so it overlays the whole screen. It closes on confirm,
    // on cancel or on dismissal.
    if (dialogVisible) {
        AlertDialog(
            onDismissRequest = { dialogVisible = false },
            confirmButton = {
                TextButton(onClick = {
                    depot.delie()
                    dialogVisible = false
                }) { Text("Délier") }
            },
            dismissButton = {
                TextButton(onClick = { dialogVisible = false }) { cancelButtonContent() }
            },
            title = { Text("Délier ce téléphone ?") },
            text = { Text("Les missions du poste seront retirées ; les notes restent sur le téléphone.") },
        )
    }
}

/*
 * Draws the notes list screen in Compose. EcranListe reads an Etat snapshot and a Depot, and hands
 * navigation to the three callbacks it receives. A saveable flag picks which of the two note lists
 * is shown, and the Filtre chips flip it. The same flag hides the link banner and the pending-send
 * reminder while the sent tab is open. Each note becomes a CarteNote, whose status chips come from
 * Etiquette and whose date text comes from dateCourte.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.velnevel.mesmissions.notes.donnees.Depot
import dev.velnevel.mesmissions.notes.donnees.Etat
import dev.velnevel.mesmissions.notes.donnees.Note
import dev.velnevel.mesmissions.notes.donnees.TypeNote
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Everything shown comes from etat. The only local state is the snackbar host, a coroutine scope
 * and the tab flag. The floating button calls ouvreNote with null, and each card calls it with its
 * note's id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranListe(
    depot: Depot,
    etat: Etat,
    ouvreNote: (id: String?) -> Unit,
    ouvreReglages: () -> Unit,
    ouvreLiaison: () -> Unit,
) {
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation. False
    // means the « À traiter » tab.
    var voitEnvoyees by rememberSaveable { mutableStateOf(false) }
    // The chip counts read both lists directly, so only the rows below depend on this choice.
    val affichees = if (voitEnvoyees) etat.envoyees else etat.notes

    // Les messages du dépôt s'affichent en snackbar, puis sont effacés.
    LaunchedEffect(etat.message) {
        // The effect is keyed on the message text, and an empty message shows nothing. A new text
        // cancels a snackbar still on screen and shows the new one. The same text shows again only
        // if the key takes another value in between.
        if (etat.message.isNotEmpty()) {
            // showSnackbar suspends until the snackbar is dismissed or times out, so effaceMessage
            // runs only after display. If the key changes first, this coroutine is cancelled here
            // and that call is skipped.
            snackbar.showSnackbar(etat.message)
            depot.effaceMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mes Notes") },
                actions = {
                    if (etat.envoiEnCours) {
                        // A small spinner in the app bar marks a send in progress. While it shows,
                        // the pending reminder in the list is hidden.
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    IconButton(
                        onClick = ouvreReglages,
                        modifier = Modifier.testTag("reglages"),
                    ) {
                        Icon(Icons.Default.Settings, contentDescription = "Réglages")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { ouvreNote(null) },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text("Nouvelle note") },
                modifier = Modifier.testTag("nouvelle"),
            )
        },
    ) { marges ->
        Column(modifier = Modifier.padding(marges).fillMaxSize()) {
            // For example, with 3 notes to handle and none sent, the chips read « À traiter (3) »
            // and « Envoyées ».
            Filtre(
                voitEnvoyees = voitEnvoyees,
                nbATraiter = etat.notes.size,
                nbEnvoyees = etat.envoyees.size,
                choisit = { voitEnvoyees = it },
            )
            // The 96 dp bottom padding lets the last card scroll clear of the extended floating
            // button.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Le bandeau rappelle la situation sans bloquer l'usage : tant
                // que rien n'est lié, les notes restent sur le téléphone.
                if (!etat.lie && !voitEnvoyees) {
                    item { BandeauNonLie(ouvreLiaison) }
                }
                // Rappel des notes en attente, seulement quand le téléphone est
                // lié et qu'aucun envoi n'est en cours.
                val nbEnAttente = etat.enAttente.size
                // All four conditions must hold: notes are pending, the phone is linked, no send
                // is running and the « À traiter » tab is open. With 2 pending notes the row reads
                // « 2 notes attendent d'être envoyées. », and a single note gets the singular
                // sentence.
                if (nbEnAttente > 0 && etat.lie && !etat.envoiEnCours && !voitEnvoyees) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                when (nbEnAttente) {
                                    1 -> "1 note attend d'être envoyée."
                                    else -> "$nbEnAttente notes attendent d'être envoyées."
                                },
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // envoieDepot runs in the rememberCoroutineScope scope, which is
                            // cancelled when EcranListe leaves the composition.
                            TextButton(onClick = { scope.launch { envoieDepot(depot) } }) {
                                Text("Envoyer")
                            }
                        }
                    }
                }
                // On an empty list the placeholder is the only item after the optional banner or
                // reminder. The items call below then adds nothing.
                if (affichees.isEmpty()) {
                    item { AucuneNote(voitEnvoyees) }
                }
                // Keys are note ids, so scroll position and item state follow a note when the list
                // reorders. An id repeated within one list would make LazyColumn fail.
                items(affichees, key = { it.id }) { note ->
                    CarteNote(note, onClick = { ouvreNote(note.id) })
                }
            }
        }
    }
}

/**
 * Exactly one chip is selected, since one uses voitEnvoyees and the other its negation. Each chip
 * calls choisit with the tab it stands for. A count appears in a label only when it is above zero.
 */
@Composable
private fun Filtre(
    voitEnvoyees: Boolean,
    nbATraiter: Int,
    nbEnvoyees: Int,
    choisit: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilterChip(
            selected = !voitEnvoyees,
            onClick = { choisit(false) },
            label = { Text(if (nbATraiter > 0) "À traiter ($nbATraiter)" else "À traiter") },
            modifier = Modifier.testTag("filtre-a-traiter"),
        )
        FilterChip(
            selected = voitEnvoyees,
            onClick = { choisit(true) },
            label = { Text(if (nbEnvoyees > 0) "Envoyées ($nbEnvoyees)" else "Envoyées") },
            modifier = Modifier.testTag("filtre-envoyees"),
        )
    }
}

/**
 * The whole card is clickable and tagged with the note id for UI tests. The preview is cut to two
 * lines and the mission label to one, both ending with an ellipsis.
 */
@Composable
fun CarteNote(note: Note, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("note-${note.id}"),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                note.apercu,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // La mission rattachée suit l'aperçu.
            if (note.missionLibelle.isNotEmpty()) {
                Text(
                    note.missionLibelle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The status checks estEnvoyee first, so a note flagged both sent and in progress
                // reads « Envoyée ». The accent colour follows enCours alone.
                Etiquette(
                    texte = when {
                        note.estEnvoyee -> "Envoyée"
                        note.enCours -> "En cours"
                        else -> "À envoyer"
                    },
                    accent = note.enCours,
                )
                // TypeNote.AUCUN means no type chip; any other value shows its libelle.
                if (note.type != TypeNote.AUCUN) {
                    Etiquette(note.type.libelle, accent = false)
                }
                // This empty weighted Box takes the free width, pushing the date to the right end
                // of the row.
                Box(Modifier.weight(1f))
                Text(
                    // La date qui parle : la saisie avant l'envoi, la date
                    // d'envoi après.
                    text = dateCourte(if (note.estEnvoyee) note.envoyeeLe else note.saisieLe),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The chip is display-only: the empty onClick makes taps do nothing. With accent set,
 * secondary-container colours replace the default chip colours.
 */
@Composable
private fun Etiquette(texte: String, accent: Boolean) {
    AssistChip(
        onClick = {},
        label = { Text(texte) },
        colors = if (accent) {
            AssistChipDefaults.assistChipColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                labelColor = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        } else {
            AssistChipDefaults.assistChipColors()
        },
    )
}

/**
 * Fills the full width with centred text, worded differently for each tab.
 */
@Composable
private fun AucuneNote(voitEnvoyees: Boolean) {
    Text(
        // Deux filtres, deux messages : sur « À traiter », une liste vide ne
        // veut pas dire « rien au poste ».
        text = if (voitEnvoyees) {
            "Aucune note envoyée ces derniers jours.\nL'historique ne garde que 7 jours."
        } else {
            "Aucune note à traiter sur le téléphone.\n" +
                "Les notes reçues par Mes Missions sont dans « Envoyées »."
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp)
            .testTag("aucune-note"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun BandeauNonLie(ouvreLiaison: () -> Unit) {
    // The error-container colours set the banner apart from the note cards, and its button hands
    // over to ouvreLiaison.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("non-lie"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Ce téléphone n'est lié à aucun poste. Les notes sont gardées ici, " +
                    "et partiront après la liaison.",
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            TextButton(onClick = ouvreLiaison) { Text("Lier ce téléphone") }
        }
    }
}

/**
 * The formatter is built once at file level and reused; DateTimeFormatter is immutable, so one
 * instance serves every card. The pattern gives the day without a leading zero, the abbreviated
 * French month and 24-hour time.
 */
private val FormatDate = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.FRENCH)

/**
 * Parses an ISO-8601 timestamp that carries an offset, moves it to the device's time zone and
 * formats it with FormatDate. Any failure, such as a missing offset or malformed text, yields an
 * empty string, so the card shows no date. The parameter is named saisieLe, but CarteNote also
 * passes the sending date.
 */
private fun dateCourte(saisieLe: String): String =
    try {
        OffsetDateTime.parse(saisieLe)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(FormatDate)
    } catch (e: Throwable) {
        ""
    }

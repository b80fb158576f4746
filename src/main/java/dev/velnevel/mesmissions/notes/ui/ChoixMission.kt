/*
 * A Compose dialog lets the user pick a mission from a list narrowed by a search query. The query
 * lives in remembered local state, and each edit re-runs depot.missionsFiltrees, whose result
 * fills the lazy list. Tapping a row reports the mission, or null for the fixed "no mission" row,
 * through choisie. Closing the dialog calls ferme, and the refresh icon calls rafraichit.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import dev.velnevel.mesmissions.notes.donnees.Depot
import dev.velnevel.mesmissions.notes.donnees.MissionActive

/**
 * Dialogue de recherche et de sélection de mission. Le filtrage selon la recherche
 * est délégué au dépôt ; la ligne « Aucune mission » renvoie null.
 */
@Composable
fun ChoixMission(
    depot: Depot,
    missions: List<MissionActive>,
    choisie: (MissionActive?) -> Unit,
    ferme: () -> Unit,
    rafraichit: () -> Unit,
) {
    var recherche by remember { mutableStateOf("") }
    // missions is only a remember key here, not an argument, so a new list forces the depot to
    // filter again even when the query is unchanged.
    val missionsFiltrees = remember(recherche, missions) { depot.missionsFiltrees(recherche) }
    // The confirm slot is empty because a choice is made by tapping a row. Dismissing the dialog
    // and the "Fermer" button both end in ferme.
    AlertDialog(
        onDismissRequest = ferme,
        confirmButton = {},
        dismissButton = { TextButton(onClick = ferme) { Text("Fermer") } },
        title = { Text("Choisir la mission") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each keystroke writes recherche, which changes a remember key and recomputes
                // missionsFiltrees.
                OutlinedTextField(
                    value = recherche,
                    onValueChange = { recherche = it },
                    modifier = Modifier.fillMaxWidth().testTag("recherche-mission"),
                    placeholder = { Text("Rechercher une mission") },
                    leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                    trailingIcon = {
                        IconButton(onClick = rafraichit) {
                            Icon(Icons.Rounded.Refresh, contentDescription = "Rafraîchir")
                        }
                    },
                    singleLine = true,
                )
                // The 360dp cap keeps a long list scrolling inside the dialog.
                LazyColumn(Modifier.heightIn(max = 360.dp).padding(top = 8.dp)) {
                    item {
                        // This row has no key and shows even when nothing matches, so the user can
                        // always clear the choice with null.
                        Ligne("Aucune mission", italique = true) { choisie(null) }
                        HorizontalDivider()
                    }
                    // Keying by id keeps each row's identity as the filter changes, and LazyColumn
                    // rejects duplicate keys, so ids must be unique in the filtered list.
                    items(missionsFiltrees, key = { it.id }) { mission ->
                        Ligne(mission.libelle) { choisie(mission) }
                    }
                    if (missionsFiltrees.isEmpty()) item {
                        // An empty source list gives the linking hint whatever the query. If
                        // missions has two entries and "zz" matches neither, the no-match text
                        // appears.
                        val texte = if (missions.isEmpty()) {
                            "Aucune mission connue. Liez le téléphone au poste, puis rechargez."
                        } else {
                            "Aucune mission ne correspond."
                        }
                        Text(
                            texte,
                            Modifier.padding(vertical = 12.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/**
 * The padding comes after clickable, so the 12dp band is part of the touch area.
 */
@Composable
private fun Ligne(texte: String, italique: Boolean = false, onClick: () -> Unit) = Text(
    texte,
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
    style = if (italique) MaterialTheme.typography.bodyLarge.copy(fontStyle = FontStyle.Italic) else MaterialTheme.typography.bodyLarge,
)

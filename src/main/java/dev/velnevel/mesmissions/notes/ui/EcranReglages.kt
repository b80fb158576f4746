/*
 * Stateless Compose settings screen that receives the current theme and callbacks, and holds no
 * state of its own. A radio group is built with one row per ChoixTheme entry, and the row matching
 * theme is marked as selected. Tapping a row only calls choisitTheme, so the selection moves only
 * when the caller passes the new theme back in. A separate outlined button forwards to
 * ouvreLiaison, and the top bar's back icon calls retour.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.velnevel.mesmissions.notes.donnees.ChoixTheme

/**
 * Réglages de l'outil.
 *
 * Deux parties : le choix du thème d'abord, puis, pour le poste, le bouton qui mène
 * à l'écran de liaison.
 */
@Composable
fun EcranReglages(
    theme: ChoixTheme,
    choisitTheme: (ChoixTheme) -> Unit,
    ouvreLiaison: () -> Unit,
    retour: () -> Unit,
) {
    // The Scaffold's marges are applied before fillMaxSize and scrolling, so the content starts
    // below the top bar; the extra 16.dp padding sits inside the scroll area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { configurationTitle() },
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
            Text("Thème", style = MaterialTheme.typography.titleMedium)
            // selectableGroup, together with Role.RadioButton on each row, lets accessibility
            // services treat the rows as one radio group.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows appear in the declaration order of ChoixTheme. Because theme is a single
                // entry, exactly one row gets retenu set to true.
                for (choix in ChoixTheme.entries) {
                    LigneTheme(
                        choix = choix,
                        retenu = choix == theme,
                        choisit = { choisitTheme(choix) },
                    )
                }
            }

            HorizontalDivider()

            Text("Poste", style = MaterialTheme.typography.titleMedium)
            // The testTag gives UI tests a stable handle on the button that calls ouvreLiaison.
            OutlinedButton(
                onClick = ouvreLiaison,
                modifier = Modifier.fillMaxWidth().testTag("vers-liaison"),
            ) { linkToPostButtonText() }
        }
    }
}

@Composable
private fun LigneTheme(choix: ChoixTheme, retenu: Boolean, choisit: () -> Unit) {
    // selectable comes before padding, so the clickable area includes the 8.dp vertical padding.
    // The tag takes the form "theme-" followed by the choice's code.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = retenu,
                role = Role.RadioButton,
                onClick = choisit,
            )
            .padding(vertical = 8.dp)
            .testTag("theme-${choix.code}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // La ligne entière porte le clic ; le bouton radio ne fait qu'afficher l'état.
        RadioButton(selected = retenu, onClick = null)
        Column {
            Text(choix.libelle, style = MaterialTheme.typography.bodyLarge)
            // When detail is empty, the second line is left out entirely, so the row shows only
            // the label.
            if (choix.detail.isNotEmpty()) {
                Text(
                    choix.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/*
 * Defines top-level composable lambdas that supply icons, labels and dialog texts to the slots of
 * the note screen's bar, buttons and dialogs, plus the content of a warning card. Since each is a
 * top-level val, each lambda is built once and the same instance is passed on every recomposition.
 * Receivers follow the target slot: RowScope for button content and ColumnScope for the card body.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ============================================================================
// Lambdas composables de l'écran de note, créées une seule fois et partagées
// entre les compositions.
// ============================================================================

// ---- EcranNote ----
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour")
}

internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, "Supprimer la note")
}

internal val noteTitle: @Composable () -> Unit = { Text("Note") }

internal val noteHint: @Composable () -> Unit = { Text("Contact, date, heure… tout s'écrit ici.") }

/**
 * Draws nothing, so a required slot can stay blank while reusing one shared instance rather than a
 * new empty lambda each composition.
 */
internal val emptyContent: @Composable () -> Unit = {}

internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Retirer la mission")
}

/**
 * The icon's content description is null because the Text next to it already names the button; the
 * 8.dp Spacer separates the icon from its label.
 */
internal val editButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Edit, null)
    Spacer(Modifier.width(8.dp))
    Text("En cours")
}

/**
 * Same icon, spacer and label layout as editButtonContent.
 */
internal val sendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, null)
    Spacer(Modifier.width(8.dp))
    Text("Envoyer")
}

// ---- Dialogue : abandonner les modifications ----
internal val abandonTitle: @Composable () -> Unit = {
    Text("Abandonner les modifications ?")
}

/**
 * This text points users to the "En cours" label shown by editButtonContent, so the two strings
 * must stay identical.
 */
internal val abandonText: @Composable () -> Unit = {
    Text("Pour les garder sans envoyer la note, choisissez « En cours ».")
}

internal val abandonButtonText: @Composable RowScope.() -> Unit = { Text("Abandonner") }

internal val continueButtonContent: @Composable RowScope.() -> Unit = { Text("Continuer") }

// ---- Dialogue : supprimer la note ----
internal val deleteTitle: @Composable () -> Unit = { Text("Supprimer cette note ?") }

internal val deleteText: @Composable () -> Unit = {
    Text("Elle n'a pas été envoyée : elle sera perdue.")
}

internal val deleteButtonContent: @Composable RowScope.() -> Unit = { Text("Supprimer") }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Annuler") }

// ---- Carte : téléphone non lié à un poste ----
internal val cardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Ce téléphone n'est lié à aucun poste : une note envoyée attendra la liaison.",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}

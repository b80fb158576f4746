/*
 * Defines fixed screen texts and icons as top-level composable lambdas, so each lambda is built
 * once and the same instance is passed wherever a slot needs it.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val notesTitle: @Composable () -> Unit = { Text("Notes") }

internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, contentDescription = "Configuration")
}

/**
 * A null contentDescription makes accessibility services skip this icon, so its meaning must come
 * from a nearby text.
 */
internal val addIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = null) }

internal val newNoteText: @Composable () -> Unit = { Text("Nouvelle note") }

/**
 * The RowScope receiver matches the content slot of Material 3 buttons.
 */
internal val retryText: @Composable RowScope.() -> Unit = { Text("Réessayer") }

internal val linkToPostText: @Composable RowScope.() -> Unit = { Text("Lier au poste") }

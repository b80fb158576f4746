/*
 * Holds the settings title and a button label as shared composable lambdas.
 */
package dev.velnevel.mesmissions.notes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val configurationTitle: @Composable () -> Unit = { Text("Configuration") }

/**
 * The RowScope receiver fits a button content slot.
 */
internal val linkToPostButtonText: @Composable RowScope.() -> Unit = { Text("Liaison avec le poste") }

/*
 * Builds the Material 3 color scheme for the notes UI. estSombre first merges the user's
 * ChoixTheme with the system dark setting into one dark flag. ThemeNotes then uses the device's
 * dynamic scheme on Android 12 and later, or else the fixed Clair or Sombre palette, and wraps
 * content in MaterialTheme with the chosen scheme.
 */
package dev.velnevel.mesmissions.notes.ui.theme

import android.os.Build

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import dev.velnevel.mesmissions.notes.donnees.ChoixTheme

/** Résolution du choix explicite + dynamique système → sombre ou non (pure). */
internal fun estSombre(choix: ChoixTheme, systemeSombre: Boolean): Boolean = when (choix) {
    // Only SYSTEME depends on systemeSombre; the other two choices ignore it.
    ChoixTheme.SYSTEME -> systemeSombre
    ChoixTheme.CLAIR -> false
    ChoixTheme.SOMBRE -> true
}

private val Bleu = Color(0xFF0B57D0)
private val BleuClair = Color(0xFFA8C7FA)

// Repli statique (API < 31 uniquement, où la palette dynamique est indisponible).
private val Clair = lightColorScheme(
    primary = Bleu,
    secondary = Color(0xFF545F71),
)
private val Sombre = darkColorScheme(
    primary = BleuClair,
    secondary = Color(0xFFBDC7DC),
)

@Composable
fun ThemeNotes(
    theme: ChoixTheme = ChoixTheme.SYSTEME,
    content: @Composable () -> Unit,
) {
    // Example: theme CLAIR on a dark system gives sombre = false.
    val sombre = estSombre(theme, isSystemInDarkTheme())
    val schema = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // Palette dynamique Material You (Android 12+), claire/sombre ciblée.
            val contexte = LocalContext.current
            if (sombre) dynamicDarkColorScheme(contexte) else dynamicLightColorScheme(contexte)
        }
        // Reached only below API 31, since the first branch catches every newer SDK.
        sombre -> Sombre
        else -> Clair
    }
    MaterialTheme(colorScheme = schema, content = content)
}

package dev.velnevel.mesmissions.notes

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Démarre l'application sous Robolectric, son hôte ici, comme le ferait le téléphone : AppNotes
 * puis MainActivity, tirées du manifeste. Affiche les textes de l'écran d'ouverture ; ne vérifie
 * rien. Hors de la suite de tests : mvn test -Dtest=Lanceur
 */
@RunWith(RobolectricTestRunner::class)
class Lanceur {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun demarre() {
        regle.waitForIdle()
        println(regle.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}

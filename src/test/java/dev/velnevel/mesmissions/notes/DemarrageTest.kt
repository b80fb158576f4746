/*
 * Checks a cold start. The rule launches MainActivity from the manifest before the test body runs.
 * The first screen must show the list title, the not-linked marker and the empty-list message.
 */
package dev.velnevel.mesmissions.notes

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Le démarrage : l'application part de son manifeste et s'ouvre sur la liste. */
@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun `la liste s'ouvre, telephone non lie et sans note`() {
        // The application must be AppNotes, so the manifest's application class is the one
        // running. A fresh start has no link and no saved note.
        assertTrue(regle.activity.application is AppNotes)
        regle.onNodeWithText("Mes Notes").assertExists()
        regle.onNodeWithTag("non-lie").assertExists()
        regle.onNodeWithText("Aucune note à traiter sur le téléphone.", substring = true).assertExists()
    }
}

/*
 * Runs the OCR tab end to end. Test images are drawn with AWT into a temp folder and handed to the
 * app through a stubbed document picker. The queue, batch OCR and saving to the archive are then
 * checked through the UI. One test covers queue order and removal. The other covers the
 * empty-queue messages, a batch that keeps going past unreadable files, and single and merged
 * saves.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.FolderDocumentsProvider

@RunWith(AndroidJUnit4::class)
class OcrTest {
    init {
        resetDatabase()
        registerDocumentsProvider()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val folder: File = Files.createTempDirectory("images").toFile()

    /** A PNG with one line of black text on white, as a camera shot of a page would hold. */
    private fun image(name: String, text: String) = File(folder, name).apply {
        // 900 by 140 pixels with 56-point black text at baseline 90 keeps one line large and
        // high-contrast for recognition.
        val image = BufferedImage(900, 140, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color.WHITE
            fillRect(0, 0, 900, 140)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 56)
            drawString(text, 30, 90)
            dispose()
        }
        ImageIO.write(image, "png", this)
    }

    private fun pick(file: File) {
        rule.click("Bild hinzufügen")
        rule.answerPicker(Intent().setData(FolderDocumentsProvider.documentUri(file)))
    }

    /**
     * Queue cards show the image URI, so any text containing .png is taken in screen order,
     * decoded and cut down to its file name.
     */
    private fun queuedNames() = rule.texts(hasText(".png", true)).map { Uri.decode(it).substringAfterLast('/') }

    private fun openTab(name: String) = rule.onNodeWithText(name).performClick()

    @Test
    fun queueListsPickedImagesNewestFirstAndLosesOneOrAll() {
        openTab("OCR-Stapel")
        pick(image("first.png", "one"))
        rule.waitForCount("queueItem", 1)
        // Spaces the two picks in time, so second.png sorts first.
        Thread.sleep(5)
        pick(image("second.png", "two"))
        rule.waitForCount("queueItem", 2)
        assertEquals(listOf("second.png", "first.png"), queuedNames())

        // The first Entfernen belongs to the newest item, second.png.
        rule.onAllNodesWithText("Entfernen").onFirst().performScrollTo().performClick()
        rule.waitForCount("queueItem", 1)
        assertEquals(listOf("first.png"), queuedNames())

        rule.click("Warteschlange leeren")
        rule.waitForCount("queueItem", 0)
    }

    @Test
    fun batchReadsEachImageGoesOnPastAFailureAndSavesMergedAndSingleDocs() {
        openTab("OCR-Stapel")
        rule.click("Texte erkennen")
        rule.waitForToast("Warteschlange ist leer")
        rule.click("Alle zusammen speichern")
        rule.waitForToast("Kein extrahierter Text zum Speichern vorhanden.")

        pick(image("a.png", "Hello World"))
        rule.waitForCount("queueItem", 1)
        // broken.png holds plain text rather than image data. deleted.png is never written, so no
        // file exists when the app tries to open it.
        pick(File(folder, "broken.png").apply { writeText("no image") })
        rule.waitForCount("queueItem", 2)
        pick(File(folder, "deleted.png"))
        rule.waitForCount("queueItem", 3)
        pick(image("b.png", "Second Line"))
        rule.waitForCount("queueItem", 4)

        rule.click("Texte erkennen")
        // While the batch runs, the progress text counts against all four items.
        rule.waitForText(" von 4...")
        // OCR on four images can be slow, hence the 60 second wait.
        rule.waitForToast("OCR-Stapelverarbeitung abgeschlossen!", 60_000)
        rule.waitForText("Hello World")
        rule.waitForText("Second Line")
        // tesseract refuses the broken file; the deleted one can't even be opened.
        assertEquals(2, rule.texts(hasText("Error during OCR: ", true)).size)
        rule.click("Texte erkennen")
        rule.waitForToast("Alle Bilder wurden bereits gescannt")

        // A single scan of the newest image, then all four merged; an image added since stays queued.
        rule.onAllNodesWithText("Titel des Einzelscans").onFirst().performTextInput("Einzeln")
        // The first card is b.png, the newest, so its text Second Line becomes the single doc.
        rule.onAllNodesWithText("Einzeln speichern").onFirst().performScrollTo().performClick()
        rule.waitForToast("Einzelscan im Archiv gespeichert!")
        // c.png arrives after OCR and stays unprocessed.
        pick(image("c.png", "Not Scanned"))
        rule.waitForCount("queueItem", 5)
        rule.onNodeWithText("Titel des Sammeldokuments").performTextInput("Sammlung")
        rule.click("Alle zusammen speichern")
        rule.waitForToast("Batch erfolgreich archiviert!")
        // Only the four processed items leave the queue, so c.png remains.
        rule.waitForCount("queueItem", 1)
        assertEquals(listOf("c.png"), queuedNames())

        openTab("Archiv")
        rule.waitForCount("docItem", 2)
        rule.onNodeWithText("Einzeln").assertExists()
        // single() also checks that exactly one archived doc carries the merged headers.
        val merged = rule.texts(hasText("--- Bild 1 Extrahierter Text ---", true)).single()
        assertEquals(
            listOf("--- Bild 1 ", "--- Bild 2 ", "--- Bild 3 ", "--- Bild 4 "),
            Regex("--- Bild \\d ").findAll(merged).map { it.value }.toList()
        )
        // Failed items still get their own numbered section, which holds their error text.
        assertTrue(merged.contains("Hello World") && merged.contains("Second Line") && merged.contains("Error during OCR"))
        // The single doc holds just the newest image's text.
        rule.onNodeWithText("Second Line").assertExists()
    }
}

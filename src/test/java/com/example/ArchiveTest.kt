/*
 * Drives MainActivity's archive tab through Compose test actions against a freshly reset database.
 * Docs are saved straight through the repository, bypassing the UI. The tests then check list
 * order, editing under the same id, deletion, copying to the clipboard, export to Downloads, and
 * export into a folder returned by a stubbed document picker.
 */
package com.example

import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.FolderDocumentsProvider

@RunWith(AndroidJUnit4::class)
class ArchiveTest {
    /**
     * Init blocks and property initializers run in declaration order, so the reset and provider
     * registration happen before the rule property is created.
     */
    init {
        resetDatabase()
        registerDocumentsProvider()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val repository by lazy { appRepository() }

    private fun save(title: String, content: String): Int = runBlocking {
        // The short sleep keeps consecutive saves from sharing a timestamp, which the newest-first
        // order depends on. The returned row id is kept for direct lookups.
        repository.saveDoc(title, content, "https://example.org/$title", "WEB").toInt().also { Thread.sleep(5) }
    }

    private fun openArchive(count: Int) {
        rule.onNodeWithText("Archiv").performClick()
        // Waits for the given number of docItem cards, so assertions start only after the list has
        // loaded.
        rule.waitForCount("docItem", count)
    }

    @Test
    fun docsListNewestFirstAndAreEditedUnderTheirIdAndDeleted() {
        val older = save("Alt", "Alter Text")
        save("Neu", "Neuer Text")
        openArchive(2)
        assertEquals(listOf("Neu", "Alt"), rule.texts(hasText("Neu") or hasText("Alt")))
        rule.onNodeWithText("WEB · https://example.org/Alt").assertExists()

        // Index 1 is the older doc because the list is newest first. In edit mode its fields hold
        // Alt and Alter Text, which the next two lines replace.
        rule.onAllNodesWithText("Bearbeiten")[1].performScrollTo().performClick()
        rule.onNodeWithText("Alt").performTextReplacement("Alt, bearbeitet")
        rule.onNodeWithText("Alter Text").performTextReplacement("Geänderter Text")
        rule.click("Änderungen speichern")
        rule.waitForToast("Änderungen lokal gespeichert!")
        rule.waitForText("Alt, bearbeitet")
        val edited = runBlocking { repository.getDocById(older) }!!
        assertEquals("Alt, bearbeitet" to "Geänderter Text", edited.title to edited.content)
        // Still two cards, since the edit rewrote the existing row rather than adding a new one.
        rule.waitForCount("docItem", 2)

        rule.onAllNodesWithText("Löschen")[1].performScrollTo().performClick()
        rule.waitForCount("docItem", 1)
        assertNull(runBlocking { repository.getDocById(older) })
        rule.onNodeWithText("Neu").assertExists()
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        save("Kopie", "Text zum Kopieren")
        openArchive(1)
        rule.click("Kopieren")
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("Text zum Kopieren", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun exportWritesTitleTxtIntoDownloads() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        save("Bericht", "Inhalt mit Umlauten: äöü")
        openArchive(1)
        rule.click("Nach Downloads")
        rule.waitForToast("Datei exportiert nach Downloads/Bericht.txt")
        assertEquals("Inhalt mit Umlauten: äöü", File(downloads, "Bericht.txt").readText(Charsets.UTF_8))
    }

    @Test
    fun exportToPickedFolderCreatesTheFileAndRefusesBlankText() {
        val folder = Files.createTempDirectory("picked").toFile()
        // Saved first, so it is older and becomes the second card. A single space counts as no
        // text to export.
        save("Leer", " ")
        save("Notiz", "Text für den Ordner")
        openArchive(2)
        // The picker grants the app the tree it hands back.
        val pickedTree = Intent().setData(FolderDocumentsProvider.treeUri(folder))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // Index 0 is Notiz, the newest doc.
        rule.onAllNodesWithText("In Ordner")[0].performScrollTo().performClick()
        rule.answerPicker(pickedTree)
        rule.waitForToast("Erfolgreich exportiert!")
        assertEquals("Text für den Ordner", File(folder, "Notiz.txt").readText())

        rule.onAllNodesWithText("In Ordner")[1].performScrollTo().performClick()
        rule.answerPicker(pickedTree)
        rule.waitForToast("Kein Text zum Exportieren vorhanden")
    }
}

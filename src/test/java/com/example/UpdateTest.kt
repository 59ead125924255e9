package com.example

import android.app.DownloadManager
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    init {
        resetDatabase()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = UpdateServer().start()

    @After
    fun stopServer() = server.close()

    private fun openDialog() {
        rule.onNodeWithText("Updates prüfen").performClick()
        rule.waitForText("Update verfügbar")
        rule.onNodeWithText("Neue Version V1.1.0", substring = true).assertExists()
    }

    @Test
    fun newerVersionOpensTheDialogAndDownloadEnqueuesItsUrl() {
        openDialog()
        rule.onNodeWithText("Herunterladen").performClick()
        rule.waitForToast("Download im Hintergrund gestartet...")
        rule.onNodeWithText("Update verfügbar").assertDoesNotExist()
        val downloads = shadowOf(rule.activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(Uri.parse("https://updates.example/WebTextCore-1.1.0.apk"), shadowOf(downloads.getRequest(0)).uri)
    }

    @Test
    fun dismissClosesTheDialog() {
        openDialog()
        rule.onNodeWithText("Später").performClick()
        rule.onNodeWithText("Update verfügbar").assertDoesNotExist()
    }

    @Test
    fun equalVersionIsUpToDateAndAnHttpErrorGivesItsCode() {
        server.body = """{"latestVersionCode": 1, "latestVersionName": "1.0.0", "downloadUrl": "https://updates.example/x.apk"}"""
        rule.onNodeWithText("Updates prüfen").performClick()
        rule.waitForToast("Die App ist auf dem neuesten Stand (V1.0.0)")
        server.status = 404
        rule.onNodeWithText("Updates prüfen").performClick()
        rule.waitForToast("Update-Prüfung fehlgeschlagen: 404")
    }
}

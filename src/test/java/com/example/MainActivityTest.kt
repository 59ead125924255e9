/*
 * Starts MainActivity on an empty database and checks that the header, the first tab with its
 * extract button, and the update button are on screen.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    init {
        resetDatabase()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherStartShowsTheScreen() {
        // The header text comes from R.string.app_name.
        rule.onNodeWithText("WebTextCore Extractor").assertIsDisplayed()
        rule.onNodeWithText("Web-Reader").assertIsDisplayed()
        rule.onNodeWithText("Text extrahieren").assertIsDisplayed()
        rule.onNodeWithText("Updates prüfen").assertIsDisplayed()
    }
}

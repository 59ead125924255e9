package com.example

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.data.database.AppDatabase
import org.robolectric.shadows.ShadowToast

/** Drops the database singleton, so that each test starts with an empty database of its own. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** Waits until a node with this text (or a text that holds it) is on the screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the latest toast says this. */
fun ComposeTestRule.waitForToast(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith(text) == true }

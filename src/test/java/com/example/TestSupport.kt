package com.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.data.database.AppDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider

/** Drops the database singleton, so that each test starts with an empty database of its own. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** Registers the stand-in document provider, as the system's storage provider is registered. */
fun registerDocumentsProvider() {
    Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
        authority = FolderDocumentsProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = Manifest.permission.MANAGE_DOCUMENTS
    })
}

/** Hands the result back to the picker that the app started last, as the system would. */
fun AndroidComposeTestRule<*, MainActivity>.answerPicker(data: Intent) {
    runOnUiThread {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }
}

/** The texts of the nodes that match, in the order of the screen. */
fun ComposeTestRule.texts(matcher: SemanticsMatcher): List<String> =
    onAllNodes(matcher).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Waits until a node with this text (or a text that holds it) is on the screen. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until this many nodes carry the tag. */
fun ComposeTestRule.waitForCount(tag: String, count: Int, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().size == count }

/** Waits until the latest toast starts with this text, letting the main thread run meanwhile. */
fun ComposeTestRule.waitForToast(text: String, timeoutMillis: Long = 10_000) = waitUntil(timeoutMillis) {
    waitForIdle()
    ShadowToast.getTextOfLatestToast()?.toString()?.startsWith(text) == true
}

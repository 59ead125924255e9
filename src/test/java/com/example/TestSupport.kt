package com.example

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.example.data.database.AppDatabase
import com.example.data.repository.ExtractionRepository
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider

/** Drops the database singleton, so that each test starts with an empty database of its own. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** The repository over the app's database, built as MainActivity builds it. */
fun appRepository(): ExtractionRepository {
    val db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
    return ExtractionRepository(db.docDao(), db.batchImageDao())
}

/** Registers the stand-in document provider, as the system's storage provider is registered. */
fun registerDocumentsProvider() {
    val documents = Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
        authority = FolderDocumentsProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = Manifest.permission.MANAGE_DOCUMENTS
    }).get()
    // Robolectric's ContentResolver hands query(uri, projection, selection, args, sort) straight to
    // the provider, a form that DocumentsProvider refuses; the system's resolver asks with a Bundle.
    val resolverSide = object : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
            documents.query(uri, projection, null as Bundle?, null)
        override fun call(method: String, arg: String?, extras: Bundle?) = documents.call(method, arg, extras)
        override fun openFile(uri: Uri, mode: String) = documents.openFile(uri, mode)
        override fun getType(uri: Uri) = documents.getType(uri)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
    resolverSide.attachInfo(ApplicationProvider.getApplicationContext(), ProviderInfo().apply {
        authority = FolderDocumentsProvider.AUTHORITY
        exported = true
    })
    ShadowContentResolver.registerProviderInternal(FolderDocumentsProvider.AUTHORITY, resolverSide)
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

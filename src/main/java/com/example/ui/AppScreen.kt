/*
 * Builds the whole Compose UI around the extraction view model: a header with the update check,
 * three tabs, and below them one scrolling column that holds the chosen tab's section. Every
 * section reads the view model's state flows through collectAsState and passes user actions
 * straight to view model methods, along with the Context where a call needs one. The composables
 * keep only short-lived form input, such as titles and edit buffers, and key it by item id inside
 * lists. The update dialog sits outside the Surface and shows whenever updateInfo is non-null.
 */
package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.database.BatchImage
import com.example.data.database.ExtractedDoc
import com.example.ui.viewmodel.ExtractionViewModel

/**
 * The app's one screen: web reader, OCR queue and archive as tabs, with the update check on top.
 */
@Composable
fun AppScreen(viewModel: ExtractionViewModel) {
    val context = LocalContext.current
    // Saved across configuration changes, so rotating keeps the open tab. Index 0 is the web
    // reader, 1 is the OCR queue, and any other index shows the archive.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val updateInfo by viewModel.updateInfo.collectAsState()

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.app_name),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                // Only starts the check. A result arrives later through updateInfo and opens the
                // dialog below.
                TextButton(onClick = { viewModel.checkForUpdates(context) }) { Text("Updates prüfen") }
            }
            TabRow(selectedTabIndex = selectedTab) {
                listOf("Web-Reader", "OCR-Stapel", "Archiv").forEachIndexed { index, label ->
                    Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(label) })
                }
            }
            // The one vertical scroll for all tabs, so sections lay out their items plainly. The
            // card lists a section emits end up inside this column as well.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                when (selectedTab) {
                    0 -> WebReaderSection(viewModel)
                    1 -> OcrSection(viewModel)
                    else -> ArchiveSection(viewModel)
                }
            }
        }
    }

    // Shown for as long as updateInfo holds a value. Both the outside tap and the Später button
    // call clearUpdateInfo.
    updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.clearUpdateInfo() },
            title = { Text("Update verfügbar") },
            text = { Text("Neue Version V${info.latestVersionName} ist verfügbar (aktuell V${viewModel.currentVersionName}).") },
            confirmButton = {
                Button(onClick = { viewModel.startUpdateDownload(context, info.downloadUrl) }) { Text("Herunterladen") }
            },
            dismissButton = { TextButton(onClick = { viewModel.clearUpdateInfo() }) { Text("Später") } }
        )
    }
}

@Composable
private fun WebReaderSection(viewModel: ExtractionViewModel) {
    val context = LocalContext.current
    val webUrl by viewModel.webUrl.collectAsState()
    val isScraping by viewModel.isScraping.collectAsState()
    val result by viewModel.scraperResult.collectAsState()
    // Local form state that is never reset here, so a typed title stays after a result is saved or
    // discarded.
    var saveTitle by rememberSaveable { mutableStateOf("") }

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LineField(webUrl, "Webseiten-Link") { viewModel.updateWebUrl(it) }
        // Disabled while a scrape is running, so a second request can't start on top of the first.
        Button(onClick = { viewModel.scrapeCurrentUrl(context) }, enabled = !isScraping) { Text("Text extrahieren") }
        if (isScraping) CircularProgressIndicator()
        // This area appears only while scraperResult is non-null and goes away once
        // clearScraperResult empties it.
        result?.let { parsed ->
            Text(parsed.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("webTitle"))
            Text("${parsed.wordCount} Wörter · ${parsed.statusMessage}", style = MaterialTheme.typography.labelMedium)
            Text(parsed.cleanContent, modifier = Modifier.testTag("webText"))
            LineField(saveTitle, "Titel (leer: Seitentitel)") { saveTitle = it }
            ButtonRow {
                // The typed title is passed as it is, blank included. What a blank title turns
                // into is left to saveParsedWebResult.
                Button(onClick = { viewModel.saveParsedWebResult(context, saveTitle) }) { Text("Im Archiv speichern") }
                OutlinedButton(onClick = { viewModel.clearScraperResult() }) { Text("Verwerfen") }
            }
        }
    }
}

@Composable
private fun OcrSection(viewModel: ExtractionViewModel) {
    val context = LocalContext.current
    val queue by viewModel.activeBatchImages.collectAsState()
    val isProcessing by viewModel.isProcessingOcr.collectAsState()
    val progress by viewModel.ocrProgressLog.collectAsState()
    var mergedTitle by rememberSaveable { mutableStateOf("") }
    // OpenDocument, so that the read permission can be kept with takePersistableUriPermission.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.addImageToBatch(it, context) }
    }

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ButtonRow {
            Button(onClick = { picker.launch(arrayOf("image/*")) }) { Text("Bild hinzufügen") }
            // Disabled while a batch runs. During that time the text from ocrProgressLog shows
            // under a progress bar with no fixed end.
            Button(onClick = { viewModel.processOcrBatch(context) }, enabled = !isProcessing) { Text("Texte erkennen") }
            OutlinedButton(onClick = { viewModel.clearBatchQueue() }) { Text("Warteschlange leeren") }
        }
        if (isProcessing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(progress)
        }
        LineField(mergedTitle, "Titel des Sammeldokuments") { mergedTitle = it }
        // Always enabled, so an empty or unscanned queue is left to saveMergedOcrDocs to handle.
        Button(onClick = { viewModel.saveMergedOcrDocs(context, mergedTitle) }) { Text("Alle zusammen speichern") }
    }
    // The cards come after the controls column, directly in the tab's scrolling column. key ties
    // each card's saved title to its item id, so removing or reordering items never hands one
    // card's typed title to another.
    queue.forEach { item -> key(item.id) { QueueItemCard(viewModel, item) } }
}

@Composable
private fun QueueItemCard(viewModel: ExtractionViewModel, item: BatchImage) {
    val context = LocalContext.current
    // Keyed by item.id, so the typed title belongs to this queue entry only.
    var title by rememberSaveable(item.id) { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("queueItem")) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.imageUri, style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Items stay in the queue after OCR. This flag decides whether the title field and the
            // single-save button are offered.
            Text(if (item.isProcessed) "Gescannt" else "Wartet auf OCR", fontWeight = FontWeight.Bold)
            // Before OCR the text is blank, and no empty line is drawn for it.
            if (item.extractedText.isNotBlank()) Text(item.extractedText)
            if (item.isProcessed) {
                LineField(title, "Titel des Einzelscans") { title = it }
            }
            ButtonRow {
                if (item.isProcessed) {
                    Button(onClick = { viewModel.saveOcrItemAsDoc(context, item, title) }) { Text("Einzeln speichern") }
                }
                // Removal is offered in both states, including for items still waiting.
                OutlinedButton(onClick = { viewModel.removeImageFromBatch(item) }) { Text("Entfernen") }
            }
        }
    }
}

@Composable
private fun ArchiveSection(viewModel: ExtractionViewModel) {
    val context = LocalContext.current
    val docs by viewModel.savedDocs.collectAsState()
    // The doc whose text goes into the folder that the system's folder picker hands back.
    var pendingExport by remember { mutableStateOf<ExtractedDoc?>(null) }
    // The result arrives after the picker closes, so the doc to export is taken from
    // pendingExport, which is set just before launch. The slot is held with remember rather than
    // rememberSaveable, so it does not survive the activity being recreated while the picker is
    // open. A cancelled picker gives a null tree and exports nothing, and the slot is cleared
    // either way.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        val doc = pendingExport
        if (treeUri != null && doc != null) viewModel.exportToUri(context, treeUri, doc.title, doc.content)
        pendingExport = null
    }

    // Shown only while savedDocs is empty, in which case the loop below draws nothing.
    if (docs.isEmpty()) Text("Noch keine gespeicherten Texte", modifier = Modifier.padding(16.dp))
    docs.forEach { doc ->
        key(doc.id) {
            DocCard(viewModel, doc) {
                pendingExport = doc
                // null asks the system folder picker for no particular starting folder.
                folderPicker.launch(null)
            }
        }
    }
}

@Composable
private fun DocCard(viewModel: ExtractionViewModel, doc: ExtractedDoc, onExportToFolder: () -> Unit) {
    val context = LocalContext.current
    // All three are keyed by doc.id, so each card keeps its own edit state across recomposition
    // and configuration changes.
    var editing by rememberSaveable(doc.id) { mutableStateOf(false) }
    var title by rememberSaveable(doc.id) { mutableStateOf(doc.title) }
    var content by rememberSaveable(doc.id) { mutableStateOf(doc.content) }

    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("docItem")) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (editing) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Titel") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = content, onValueChange = { content = it }, label = { Text("Text") }, modifier = Modifier.fillMaxWidth())
                ButtonRow {
                    Button(onClick = {
                        viewModel.updateArchivedDoc(doc.copy(title = title, content = content), context)
                        editing = false
                    }) { Text("Änderungen speichern") }
                    // Only leaves edit mode. The typed text stays in state but is overwritten by
                    // the next Bearbeiten.
                    OutlinedButton(onClick = { editing = false }) { Text("Abbrechen") }
                }
            } else {
                Text(doc.title, style = MaterialTheme.typography.titleMedium)
                Text(listOfNotNull(doc.sourceType, doc.url).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
                // Only the first 8 lines are shown here; the full text is in the editor.
                Text(doc.content, maxLines = 8, overflow = TextOverflow.Ellipsis)
                ButtonRow {
                    OutlinedButton(onClick = {
                        title = doc.title
                        content = doc.content
                        editing = true
                    }) { Text("Bearbeiten") }
                    OutlinedButton(onClick = { viewModel.copyToClipboard(context, doc.content) }) { Text("Kopieren") }
                    OutlinedButton(onClick = { viewModel.exportToTextFile(context, doc.title, doc.content) }) { Text("Nach Downloads") }
                    OutlinedButton(onClick = onExportToFolder) { Text("In Ordner") }
                    // Deletes by id at once, with no confirmation step.
                    OutlinedButton(onClick = { viewModel.deleteArchivedDoc(doc.id, context) }) { Text("Löschen") }
                }
            }
        }
    }
}

/** A one-line text field as wide as the screen. */
@Composable
private fun LineField(value: String, label: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ButtonRow(content: @Composable () -> Unit) {
    // FlowRow is part of ExperimentalLayoutApi, which explains the opt-in. It wraps buttons onto a
    // new line when they don't fit the width, so long rows such as the five archive buttons stay
    // usable.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

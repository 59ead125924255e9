/*
 * Holds the UI state for four features: extracting web pages, checking for updates and downloading
 * the APK, a batch OCR image queue, and managing the archive. Each piece of state is a private
 * MutableStateFlow published read-only. Archive documents and queued images come from repository
 * flows turned into StateFlows with stateIn, so actions here read their current value snapshot
 * instead of querying. Most actions launch in viewModelScope, await a suspending repository call
 * and then show a Toast. The update check runs on Dispatchers.IO and switches back to Main for UI
 * work, while the clipboard and export helpers run synchronously on the caller's thread.
 */
package com.example.ui.viewmodel

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.data.database.BatchImage
import com.example.data.database.ExtractedDoc
import com.example.data.repository.ExtractionRepository
import com.example.parser.WebReaderParser
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * All persistent reads and writes go through the repository; this class only adds transient UI
 * flags, progress text and user feedback around those calls.
 */
class ExtractionViewModel(
    private val repository: ExtractionRepository
) : ViewModel() {

    private val TAG = "ExtractionViewModel"

    // Archive Collection
    val savedDocs: StateFlow<List<ExtractedDoc>> = repository.allDocs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Web Reader Status
    private val _webUrl = MutableStateFlow("")
    /**
     * Holds the text exactly as typed; trimming happens only inside scrapeCurrentUrl, so the
     * stored value may keep surrounding whitespace.
     */
    val webUrl: StateFlow<String> = _webUrl.asStateFlow()

    /**
     * True from the start of a scrape until parseWebpage returns, so the UI can show a loading
     * state.
     */
    private val _isScraping = MutableStateFlow(false)
    val isScraping: StateFlow<Boolean> = _isScraping.asStateFlow()

    /**
     * Null means nothing has been scraped yet, the result was cleared, or a new scrape is in
     * progress.
     */
    private val _scraperResult = MutableStateFlow<WebReaderParser.ParsedResult?>(null)
    val scraperResult: StateFlow<WebReaderParser.ParsedResult?> = _scraperResult.asStateFlow()

    // App Updater Status
    val currentVersionCode: Int = BuildConfig.VERSION_CODE
    /**
     * Appears only in the "up to date" Toast; version comparison uses currentVersionCode.
     */
    val currentVersionName: String = "1.0.0"
    private val UPDATE_URL = "https://updates.example/version_info.json"

    /**
     * Non-null only while the server reports a higher version code, so the UI can show the update
     * dialog while it holds a value; it is cleared by clearUpdateInfo or after a download is
     * enqueued.
     */
    private val _updateInfo = MutableStateFlow<VersionInfo?>(null)
    val updateInfo: StateFlow<VersionInfo?> = _updateInfo.asStateFlow()

    // OCR Batch Queue Status
    val activeBatchImages: StateFlow<List<BatchImage>> = repository.allBatchImages
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Stays true for the whole batch run rather than per image.
     */
    private val _isProcessingOcr = MutableStateFlow(false)
    val isProcessingOcr: StateFlow<Boolean> = _isProcessingOcr.asStateFlow()

    /**
     * Empty string whenever no batch is running; otherwise holds a "current of total" progress
     * message.
     */
    private val _ocrProgressLog = MutableStateFlow<String>("")
    val ocrProgressLog: StateFlow<String> = _ocrProgressLog.asStateFlow()


    // ---------------------------------------------------------
    // --- 1. WEB READER OPERATIONS ---
    // ---------------------------------------------------------

    /**
     * Updates the typed web URL
     */
    fun updateWebUrl(url: String) {
        _webUrl.value = url
    }

    /**
     * Clears current parsed scraper results
     */
    fun clearScraperResult() {
        _scraperResult.value = null
    }

    /**
     * Scrapes the current webUrl through the repository
     */
    fun scrapeCurrentUrl(context: Context) {
        // Trimming makes a whitespace-only entry count as empty, so it is rejected with a Toast
        // and no coroutine is launched.
        val targetUrl = _webUrl.value.trim()
        if (targetUrl.isEmpty()) {
            Toast.makeText(context, "Bitte einen gültigen Link eingeben", Toast.LENGTH_SHORT).show()
            return
        }

        // viewModelScope runs on the main dispatcher, which lets the Toasts after parseWebpage be
        // shown directly from this coroutine.
        viewModelScope.launch {
            _isScraping.value = true
            // Clears the previous result first so the UI never shows stale content beside the
            // loading flag.
            _scraperResult.value = null
            
            Log.d(TAG, "Starting URL Scrape: $targetUrl")
            val result = repository.parseWebpage(targetUrl)
            // The result is published even when its content is empty, so the UI can read
            // statusMessage.
            _scraperResult.value = result
            _isScraping.value = false

            // Success depends only on non-blank cleanContent, not on any status field.
            if (result.cleanContent.isNotBlank()) {
                Toast.makeText(context, "Text erfolgreich extrahiert!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Fehler: ${result.statusMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Saves a parsed Web Reader result into the local document archive
     */
    fun saveParsedWebResult(context: Context, title: String) {
        // Returns without feedback if nothing was parsed or the parsed content is blank.
        val currentResult = _scraperResult.value ?: return
        if (currentResult.cleanContent.isBlank()) return

        viewModelScope.launch {
            // Title fallback order is the caller's title, then the parsed page title, then a fixed
            // default. For example, a blank input with page title "News" saves as "News", and if
            // both are blank the default is used.
            val effectiveTitle = if (title.isBlank()) currentResult.title.ifBlank { "Webseiten-Extrakt" } else title
            repository.saveDoc(
                title = effectiveTitle,
                content = currentResult.cleanContent,
                sourceUrl = _webUrl.value,
                sourceType = "WEB"
            )
            Toast.makeText(context, "In Archiv gespeichert!", Toast.LENGTH_SHORT).show()
        }
    }


    // ---------------------------------------------------------
    // --- 2. APP UPDATER OPERATIONS ---
    // ---------------------------------------------------------

    /**
     * Fetches the update JSON from the server, compares versions, and publishes newer version info
     */
    fun checkForUpdates(context: Context) {
        // IO dispatcher because execute() blocks for the whole network round trip; every Toast
        // must therefore go through withContext(Main).
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A new client is built on each check and is not shared with other calls.
                val client = OkHttpClient()
                val request = Request.Builder().url(UPDATE_URL).build()

                // use closes the response on every path, including when parsing throws.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // The body can be read only once, so it is kept as a string for Moshi.
                        val responseBody = response.body?.string()
                        if (responseBody != null) {
                            // Construct direct Moshi Kotlin JSON Parser
                            val moshi = Moshi.Builder()
                                .addLast(KotlinJsonAdapterFactory())
                                .build()
                            // The Kotlin reflection factory lets Moshi fill VersionInfo's
                            // constructor parameters, including any defaults.
                            val adapter = moshi.adapter(VersionInfo::class.java)
                            // Returns null for a JSON null literal, which leads to no feedback at
                            // all; malformed JSON throws and is handled by the outer catch.
                            val versionInfo = adapter.fromJson(responseBody)

                            withContext(Dispatchers.Main) {
                                if (versionInfo != null) {
                                    // Strictly greater, so equal codes count as up to date. With
                                    // currentVersionCode 5, a server value of 6 publishes the info
                                    // and a value of 5 shows the Toast.
                                    if (versionInfo.latestVersionCode > currentVersionCode) {
                                        // New version present, expose it via StateFlow
                                        _updateInfo.value = versionInfo
                                    } else {
                                        Toast.makeText(
                                            context, 
                                            "Die App ist auf dem neuesten Stand (V$currentVersionName)", 
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    } else {
                        // A non-2xx response reports its HTTP status code to the user.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Update-Prüfung fehlgeschlagen: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Covers network failures and JSON parsing errors alike, logging them and showing
                // a Toast on the main thread.
                withContext(Dispatchers.Main) {
                    Log.e(TAG, "Update check failed", e)
                    Toast.makeText(context, "Fehler bei der Update-Prüfung: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Enqueues the update APK download with the Android system DownloadManager
     */
    fun startUpdateDownload(context: Context, url: String) {
        // Runs on the caller's thread; DownloadManager performs the transfer in the background, so
        // nothing here blocks on the network.
        try {
            // The URL is taken as given, and Uri.parse does not validate it; an unusable URL
            // surfaces as an exception from the request setup or from enqueue.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("WebTextCore-Extractor Update")
                .setDescription("Lade neue Version V${_updateInfo.value?.latestVersionName} herunter...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WebTextCore_Update.apk")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned download id is discarded, so progress is visible only through the
            // system notification.
            downloadManager.enqueue(request)

            Toast.makeText(context, "Download im Hintergrund gestartet...", Toast.LENGTH_SHORT).show()
            // Cleared only after enqueue succeeds; if it throws, the update info stays set and the
            // dialog can be retried.
            _updateInfo.value = null // Reset state to hide update dialog
        } catch (e: Exception) {
            Log.e(TAG, "Download failed", e)
            Toast.makeText(context, "Download-Fehler: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Close the update dialog manually
     */
    fun clearUpdateInfo() {
        _updateInfo.value = null
    }


    // ---------------------------------------------------------
    // --- 3. BATCH OCR QUEUE & SAVING ---
    // ---------------------------------------------------------

    /**
     * Adds a selected gallery or camera URI to our batch sequence database
     */
    fun addImageToBatch(uri: Uri, context: Context) {
        viewModelScope.launch {
            try {
                // Persist read permission for the URI
                val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION
                try {
                    // Taking a persistable grant throws when the URI was not handed out with one,
                    // for example by some camera or gallery sources; the failure is only logged
                    // and the image is still queued.
                    context.contentResolver.takePersistableUriPermission(uri, takeFlags)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not persist URI permissions: ${e.message}")
                }

                // The queue stores the URI as a string; the UI sees the new entry through the
                // activeBatchImages flow.
                repository.addBatchImage(uri.toString())
                Toast.makeText(context, "Bild zur Warteschlange hinzugefügt", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "Error adding image to queue", e)
                Toast.makeText(context, "Bild konnte nicht hinzugefügt werden", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Removes a single page from the OCR sequence queue
     */
    fun removeImageFromBatch(batchImage: BatchImage) {
        // Fire-and-forget; the list updates through the repository flow rather than by local
        // mutation.
        viewModelScope.launch {
            repository.deleteBatchImage(batchImage)
        }
    }

    /**
     * Clears all images from the sequence queue
     */
    fun clearBatchQueue() {
        viewModelScope.launch {
            repository.clearBatchQueue()
        }
    }

    /**
     * Runs OCR sequentially on every unprocessed image in the sequence queue
     */
    fun processOcrBatch(context: Context) {
        // Reads the stateIn snapshot, which holds current data only while a collector keeps the
        // WhileSubscribed flow active; otherwise it may be the initial empty list.
        val queue = activeBatchImages.value
        val unprocessed = queue.filter { !it.isProcessed }
        
        // Tells an empty queue apart from one where every image is already processed.
        if (unprocessed.isEmpty()) {
            if (queue.isEmpty()) {
                Toast.makeText(context, "Warteschlange ist leer", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Alle Bilder wurden bereits gescannt", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Works on the snapshot taken above, so images added during the run wait for the next
        // call.
        viewModelScope.launch {
            _isProcessingOcr.value = true
            var count = 0
            val total = unprocessed.size

            // Each processOcr call is awaited before the next begins, so images are handled one at
            // a time in queue order. With three unprocessed images the log shows 1, 2 and then 3
            // of 3.
            unprocessed.forEach { item ->
                count++
                _ocrProgressLog.value = "Verarbeite Bild $count von $total..."
                repository.processOcr(context, item)
            }

            // Clears the progress text and flag together once every image has been handled.
            _ocrProgressLog.value = ""
            _isProcessingOcr.value = false
            Toast.makeText(context, "OCR-Stapelverarbeitung abgeschlossen!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves the entire queue text content merged as a single cohesive document in the Archive
     */
    fun saveMergedOcrDocs(context: Context, title: String) {
        val queue = activeBatchImages.value
        // Only processed images with non-blank text are merged; processed images whose text is
        // blank add nothing.
        val processedItems = queue.filter { it.isProcessed && it.extractedText.isNotBlank() }

        if (processedItems.isEmpty()) {
            Toast.makeText(context, "Kein extrahierter Text zum Speichern vorhanden.", Toast.LENGTH_LONG).show()
            return
        }

        viewModelScope.launch {
            val combinedText = StringBuilder()
            // Numbering follows processedItems, not queue position. If the first queued image has
            // blank text, the second becomes "Bild 1".
            processedItems.forEachIndexed { index, it ->
                combinedText.append("--- Bild ${index + 1} Extrahierter Text ---\n")
                combinedText.append(it.extractedText)
                // A blank line separates sections; the trailing whitespace after the last one is
                // removed by trim() when saving.
                combinedText.append("\n\n")
            }

            // The default title stamps the current time as day.month.year hour:minute in the
            // device time zone.
            val fileTitle = if (title.isBlank()) {
                val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                "OCR Batch ${dateFormatter.format(Date())}"
            } else {
                title
            }

            repository.saveDoc(
                title = fileTitle,
                content = combinedText.toString().trim(),
                sourceUrl = null,
                sourceType = "OCR"
            )

            // Remove the scanned items after storage; images not yet scanned stay queued
            queue.filter { it.isProcessed }.forEach { repository.deleteBatchImage(it) }

            // Reached only after the document is saved and every processed item from the snapshot
            // is deleted, including processed items with blank text, while unprocessed images stay
            // queued.
            Toast.makeText(context, "Batch erfolgreich archiviert!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves a single scanned image recognition output directly into the local archive
     */
    fun saveOcrItemAsDoc(context: Context, item: BatchImage, title: String) {
        // Returns silently when there is no text, without launching a coroutine.
        if (item.extractedText.isBlank()) return
        viewModelScope.launch {
            // Same timestamp format as the merged batch title, but with a "Scan" prefix.
            val finalTitle = if (title.isBlank()) {
                val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                "OCR Scan ${dateFormatter.format(Date())}"
            } else {
                title
            }

            repository.saveDoc(
                title = finalTitle,
                content = item.extractedText,
                sourceUrl = null,
                sourceType = "OCR"
            )
            Toast.makeText(context, "Einzelscan im Archiv gespeichert!", Toast.LENGTH_SHORT).show()
        }
    }


    // ---------------------------------------------------------
    // --- 4. GENERAL ARCHIVE MANAGEMENT ---
    // ---------------------------------------------------------

    /**
     * Deletes a specific document from our local offline database
     */
    fun deleteArchivedDoc(id: Int, context: Context) {
        // Deletion by id only; the archive list refreshes through savedDocs.
        viewModelScope.launch {
            repository.deleteDocById(id)
            Toast.makeText(context, "Dokument gelöscht", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Updates an edited document's title or content
     */
    fun updateArchivedDoc(doc: ExtractedDoc, context: Context) {
        // The caller passes an already edited copy, which the repository persists as given.
        viewModelScope.launch {
            repository.updateDoc(doc)
            Toast.makeText(context, "Änderungen lokal gespeichert!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies a string to the system Android clipboard
     */
    fun copyToClipboard(context: Context, text: String, label: String = "Extracted Text") {
        // Blank text is ignored without feedback, unlike exportToUri, which shows a Toast.
        if (text.isBlank()) return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        // Replaces whatever is on the system clipboard; the label is metadata and is not part of
        // the pasted text.
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "In die Zwischenablage kopiert!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Exports all contents to local .txt inside system standard folders
     */
    fun exportToTextFile(context: Context, filename: String, text: String) {
        // Blank text exits silently before any file is touched.
        if (text.isBlank()) return
        try {
            // Clean target filename
            val cleanFilename = if (filename.endsWith(".txt")) filename else "$filename.txt"

            // 1. Try to save to standard system Public Downloads folder
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The platform's storage rules or missing permissions can refuse a direct File write
            // to public Downloads; the resulting exception moves control to the app-folder
            // fallback.
            val file = java.io.File(downloadsDir, cleanFilename)
            
            // outputStream truncates an existing file with the same name, so earlier exports with
            // that name are overwritten.
            file.outputStream().use { stream ->
                stream.write(text.toByteArray(Charsets.UTF_8))
            }
            Toast.makeText(context, "Datei exportiert nach Downloads/$cleanFilename", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Logs the first failure before trying the fallback, so its cause stays visible even
            // when the fallback succeeds.
            Log.e(TAG, "Failed file export: ${e.message}", e)
            // 2. Fallback to the app-specific external files folder
            try {
                // Derived again because the first branch's variable is scoped to the try block;
                // the suffix rule is the same.
                val cleanFilename = if (filename.endsWith(".txt")) filename else "$filename.txt"
                // The app-specific external directory needs no storage permission.
                val fallbackFile = java.io.File(context.getExternalFilesDir(null), cleanFilename)
                fallbackFile.outputStream().use { stream ->
                    stream.write(text.toByteArray(Charsets.UTF_8))
                }
                Toast.makeText(context, "Exportiert in App-Ordner: ${fallbackFile.name}", Toast.LENGTH_LONG).show()
            } catch (e2: Exception) {
                // Shown only when both the public and the app-specific writes fail.
                Toast.makeText(context, "Export fehlgeschlagen: ${e2.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Exports text directly to a user-selected directory tree using the Storage Access Framework (SAF)
     */
    fun exportToUri(context: Context, treeUri: Uri, filename: String, text: String) {
        if (text.isBlank()) {
            Toast.makeText(context, "Kein Text zum Exportieren vorhanden", Toast.LENGTH_SHORT).show()
            return
        }

        // fromTreeUri can throw for a URI that is not a document tree; turning that into null lets
        // one existence check handle both cases.
        val pickedDir = try {
            DocumentFile.fromTreeUri(context, treeUri)
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving tree URI", e)
            null
        }

        try {
            // A tree the user picked earlier may have been deleted or its grant revoked, so both a
            // null result and a missing directory end here.
            if (pickedDir == null || !pickedDir.exists()) {
                Toast.makeText(context, "Zielordner konnte nicht gefunden werden oder existiert nicht mehr", Toast.LENGTH_LONG).show()
                return
            }

            // Checking write access first gives a specific message instead of a generic createFile
            // failure.
            if (!pickedDir.canWrite()) {
                Toast.makeText(context, "Keine Schreibberechtigung für diesen Ordner", Toast.LENGTH_LONG).show()
                return
            }

            // Ensure singular file extension ends with .txt
            val finalFilename = if (filename.endsWith(".txt")) filename else "$filename.txt"

            // Attempt to create the file
            val extractedFile = try {
                // createFile reports failure by returning null, and exceptions are mapped to the
                // same null so one check handles both.
                pickedDir.createFile("text/plain", finalFilename)
            } catch (e: Exception) {
                Log.e(TAG, "Error creating file", e)
                null
            }

            if (extractedFile == null) {
                Toast.makeText(context, "Datei konnte nicht erstellt werden. Möglicherweise existiert sie bereits oder der Name ist ungültig.", Toast.LENGTH_LONG).show()
                return
            }

            // Write the text into the created file
            try {
                // openOutputStream may return null, and then the use block and the write are
                // skipped.
                val stream = context.contentResolver.openOutputStream(extractedFile.uri)

                stream?.use { out ->
                    out.write(text.toByteArray(Charsets.UTF_8))
                    // Flushes before use closes the stream so the provider receives all bytes.
                    out.flush()
                }

                Toast.makeText(context, "Erfolgreich exportiert!", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "Error writing to file stream", e)
                Toast.makeText(context, "Schreibfehler: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Catches errors from the exists and canWrite checks and anything else outside the
            // inner handlers.
            Log.e(TAG, "Fatal error during exportToUri", e)
            Toast.makeText(context, "Kritischer Fehler beim Export: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }
}

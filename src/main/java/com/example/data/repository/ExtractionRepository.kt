/*
 * Wraps the document and batch-image DAOs so that each write or lookup runs on the IO dispatcher,
 * and exposes their lists as flows. Web pages go to WebReaderParser, and queued images go to
 * OcrEngine. Each OCR result, or an error message, is written back into that image's BatchImage
 * row.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.data.database.BatchImage
import com.example.data.database.BatchImageDao
import com.example.data.database.DocDao
import com.example.data.database.ExtractedDoc
import com.example.ocr.OcrEngine
import com.example.parser.WebReaderParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class ExtractionRepository(
    private val docDao: DocDao,
    private val batchImageDao: BatchImageDao
) {
    private val TAG = "ExtractionRepo"

    /**
     * These flows come straight from the DAOs without a dispatcher switch, so collectors get
     * whatever updates the DAO emits.
     */
    val allDocs: Flow<List<ExtractedDoc>> = docDao.getAllDocs()
    val allBatchImages: Flow<List<BatchImage>> = batchImageDao.getAllBatchImages()

    // Docs CRUD
    suspend fun saveDoc(title: String, content: String, sourceUrl: String? = null, sourceType: String): Long =
        withContext(Dispatchers.IO) {
            val doc = ExtractedDoc(title = title, content = content, url = sourceUrl, sourceType = sourceType)
            docDao.insertDoc(doc)
        }

    /**
     * Goes through insertDoc rather than a separate update call, so whether an existing row with
     * the same id is replaced depends on that DAO method's conflict handling.
     */
    suspend fun updateDoc(doc: ExtractedDoc) = withContext(Dispatchers.IO) {
        docDao.insertDoc(doc)
    }

    suspend fun getDocById(id: Int): ExtractedDoc? = withContext(Dispatchers.IO) {
        docDao.getDocById(id)
    }

    suspend fun deleteDocById(id: Int): Unit = withContext(Dispatchers.IO) {
        docDao.deleteDocById(id)
    }

    // Batch Images CRUD
    suspend fun addBatchImage(imageUri: String) = withContext(Dispatchers.IO) {
        val item = BatchImage(imageUri = imageUri)
        batchImageDao.insertBatchImage(item)
    }

    suspend fun updateBatchImage(batchImage: BatchImage): Unit = withContext(Dispatchers.IO) {
        batchImageDao.updateBatchImage(batchImage)
    }

    suspend fun deleteBatchImage(batchImage: BatchImage): Unit = withContext(Dispatchers.IO) {
        batchImageDao.deleteBatchImage(batchImage)
    }

    suspend fun clearBatchQueue(): Unit = withContext(Dispatchers.IO) {
        batchImageDao.clearQueue()
    }

    // Parsing operations
    suspend fun parseWebpage(url: String): WebReaderParser.ParsedResult {
        // Has no withContext, unlike the other methods, so any thread switching is left to
        // parseUrl.
        return WebReaderParser.parseUrl(url)
    }

    /**
     * On success the row gets the text and isProcessed = true, and the text is returned. On any
     * exception the row also becomes processed, but it holds an error message, and the caller gets
     * "".
     */
    suspend fun processOcr(context: Context, batchImage: BatchImage): String = withContext(Dispatchers.IO) {
        try {
            val imageUri = Uri.parse(batchImage.imageUri)
            val result = OcrEngine.extractText(context, imageUri)
            
            val updatedItem = batchImage.copy(
                extractedText = result,
                isProcessed = true
            )
            batchImageDao.updateBatchImage(updatedItem)
            result
        } catch (e: Exception) {
            Log.e(TAG, "Failed OCR extraction for queue item ${batchImage.id}: ${e.message}", e)
            // The message falls back to a fixed phrase when localizedMessage is null, so the
            // stored text is never just the prefix.
            val updatedItem = batchImage.copy(
                extractedText = "Error during OCR: ${e.localizedMessage ?: "Could not load image file"}",
                isProcessed = true
            )
            batchImageDao.updateBatchImage(updatedItem)
            ""
        }
    }
}

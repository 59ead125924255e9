/*
 * Runs ML Kit Latin text recognition on an image at a URI and returns the recognized text from a
 * suspend call. The image is loaded and a recognizer created on the IO dispatcher, then the
 * callback-based task is bridged to the coroutine. Success resumes with the text, and a
 * recognition failure or load error resumes with the exception. The recognizer is closed once the
 * task completes, whatever the outcome.
 */
package com.example.ocr

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object OcrEngine {
    private const val TAG = "OcrEngine"

    suspend fun extractText(context: Context, imageUri: Uri): String = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { continuation ->
            try {
                Log.d(TAG, "Starting OCR for URI: $imageUri")
                val image = InputImage.fromFilePath(context, imageUri)
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                
                recognizer.process(image)
                    .addOnCompleteListener { recognizer.close() }
                    .addOnSuccessListener { visionText ->
                        val extractedText = visionText.text
                        Log.d(TAG, "OCR success. Extracted ${extractedText.length} characters.")
                        // This skips resuming once the coroutine is no longer active, for example
                        // after the caller cancelled it.
                        if (continuation.isActive) {
                            continuation.resume(extractedText)
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "OCR failure: ${e.message}", e)
                        if (continuation.isActive) {
                            continuation.resumeWithException(e)
                        }
                    }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing image URI for OCR: ${e.message}", e)
                // Synchronous errors such as fromFilePath failing to open the URI land here before
                // any listener exists, so the caller receives them this way.
                if (continuation.isActive) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }
}

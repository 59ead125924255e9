// Stand-in for ML Kit's InputImage (ML Kit runs only on Android devices): holds the bytes of
// the image file behind a URI, for the TextRecognizer stand-in beside it.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        /** Reads the image through the context's ContentResolver; throws when it can't be read. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            val stream = context.contentResolver.openInputStream(imageUri)
                ?: throw IOException("Cannot open $imageUri")
            return InputImage(stream.use { it.readBytes() })
        }
    }
}

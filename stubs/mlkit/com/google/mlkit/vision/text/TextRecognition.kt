// Stand-in for ML Kit's text recognition (its recognizer runs only on Android devices with Google
// Play services): the image goes to Debian's tesseract (`tesseract <file> stdout -l deu+eng`) on a
// background thread, and the task of the served play-services-tasks carries its text or its failure.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/** The recognized text of one image. */
class Text(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Tasks.call(executor) { Text(tesseract(image.bytes)) }

    /** Each call runs its own tesseract process, so nothing is held between calls. */
    fun close() {}

    private fun tesseract(bytes: ByteArray): String {
        val file = File.createTempFile("ocr", ".img")
        try {
            file.writeBytes(bytes)
            val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "deu+eng").start()
            val output = process.inputStream.bufferedReader().readText()
            val errors = process.errorStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract failed: ${errors.trim()}")
            return output.trim()
        } finally {
            file.delete()
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor { Thread(it, "ocr").apply { isDaemon = true } }
    }
}

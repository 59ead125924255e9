// Stand-in for ML Kit's Latin-script recognizer options: TextRecognition's stand-in reads
// English and German text with tesseract.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}

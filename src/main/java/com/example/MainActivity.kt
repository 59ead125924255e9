/*
 * Connects the extraction screen to a view model built from the Room database, and turns shared
 * text into a URL extraction. The view model's factory builds a repository from both DAOs.
 * onCreate and onNewIntent both send their intent to one handler, so a share works whether it
 * starts the activity or reaches a running one.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.data.database.AppDatabase
import com.example.data.repository.ExtractionRepository
import com.example.ui.AppScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.ExtractionViewModel
import com.example.ui.viewmodel.ExtractionViewModelFactory

class MainActivity : ComponentActivity() {
    /**
     * The factory block runs only when the activity's view model store has no instance yet, so the
     * database and repository are not rebuilt on rotation.
     */
    private val viewModel: ExtractionViewModel by viewModels {
        val db = AppDatabase.getDatabase(applicationContext)
        val repository = ExtractionRepository(db.docDao(), db.batchImageDao())
        ExtractionViewModelFactory(repository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Initial handling of Share intent
        intent?.let { handleIncomingIntent(it) }
        
        setContent {
            MyApplicationTheme {
                AppScreen(viewModel = viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent) {
        // Only ACTION_SEND with a text/ MIME type is handled; every other intent is ignored.
        if (intent.action == Intent.ACTION_SEND && intent.type?.startsWith("text/") == true) {
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { sharedText ->
                // If it looks like a URL
                val url = extractUrl(sharedText)
                if (url != null) {
                    // scrapeCurrentUrl gets no URL argument, so the URL is set first for the
                    // scrape to use.
                    viewModel.updateWebUrl(url)
                    // Trigger auto extraction
                    viewModel.scrapeCurrentUrl(applicationContext)
                } else {
                    Toast.makeText(this, "Text empfangen: $sharedText", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun extractUrl(text: String): String? {
        val regex = Regex("(https?://[^\\s]+)")
        val match = regex.find(text)
        return match?.value ?: if (text.startsWith("www.") || text.contains(".de") || text.contains(".com")) text else null
    }
}

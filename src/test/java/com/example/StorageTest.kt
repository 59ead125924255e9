package com.example

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The repository over the Room database, built as MainActivity builds it. */
@RunWith(AndroidJUnit4::class)
class StorageTest {
    private val repository = run {
        resetDatabase()
        appRepository()
    }

    @Test
    fun docsListNewestFirstKeepTheirIdWhenEditedAndGoWhenDeleted() = runBlocking {
        val first = repository.saveDoc("Eins", "erster Text", "https://example.org", "WEB").toInt()
        Thread.sleep(5)
        val second = repository.saveDoc("Zwei", "zweiter Text", null, "OCR").toInt()
        assertEquals(listOf(second, first), repository.allDocs.first().map { it.id })

        repository.updateDoc(repository.getDocById(first)!!.copy(title = "Eins neu", content = "neuer Text"))
        val docs = repository.allDocs.first()
        assertEquals(listOf(second, first), docs.map { it.id })
        assertEquals("Eins neu" to "neuer Text", docs[1].title to docs[1].content)
        assertEquals("https://example.org", docs[1].url)

        repository.deleteDocById(first)
        assertNull(repository.getDocById(first))
        assertEquals(listOf(second), repository.allDocs.first().map { it.id })
    }

    @Test
    fun queueItemsAreUpdatedByTheirIdAndCleared() = runBlocking {
        repository.addBatchImage("content://bilder/1")
        Thread.sleep(5)
        repository.addBatchImage("content://bilder/2")
        val (newest, oldest) = repository.allBatchImages.first()
        assertEquals("content://bilder/2", newest.imageUri)

        repository.updateBatchImage(oldest.copy(extractedText = "Text", isProcessed = true))
        val queue = repository.allBatchImages.first()
        assertEquals(listOf(false to "", true to "Text"), queue.map { it.isProcessed to it.extractedText })
        assertEquals(listOf(newest.id, oldest.id), queue.map { it.id })

        repository.clearBatchQueue()
        assertEquals(emptyList<Any>(), repository.allBatchImages.first())
    }
}

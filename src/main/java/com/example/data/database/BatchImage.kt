/*
 * Room entity for one queued image: its URI, the extracted text, a creation timestamp and a
 * processed flag.
 */
package com.example.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "batch_images")
data class BatchImage(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val imageUri: String,
    val extractedText: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val isProcessed: Boolean = false
)

/*
 * Defines the Room row for extracted_docs; an id of 0 lets Room assign the key, and timestamp
 * defaults to the time the object is built.
 */
package com.example.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "extracted_docs")
data class ExtractedDoc(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val content: String,
    val url: String? = null,
    val sourceType: String,
    val timestamp: Long = System.currentTimeMillis()
)

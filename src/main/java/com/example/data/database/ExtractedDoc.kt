package com.example.data.database

/**
 * timestamp defaults to creation time in epoch milliseconds; id defaults to 0.
 */
data class ExtractedDoc(
    val id: Int = 0,
    val title: String,
    val content: String,
    val url: String? = null,
    val sourceType: String,
    val timestamp: Long = System.currentTimeMillis()
)

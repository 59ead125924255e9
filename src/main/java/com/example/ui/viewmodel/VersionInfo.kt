package com.example.ui.viewmodel

/**
 * The update server's version_info.json, as checkForUpdates reads it with Moshi.
 */
data class VersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String
)

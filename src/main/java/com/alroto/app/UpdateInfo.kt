/*
 * Bundles an update's mode, version name, version code, download URL and release notes.
 */
package com.alroto.app

data class UpdateInfo(
    val mode: String,
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val releaseNotes: String,
)

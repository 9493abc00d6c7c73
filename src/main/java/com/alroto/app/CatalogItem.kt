/*
 * Holds one catalog entry's id and text fields; rating defaults to 5.0 when omitted.
 */
package com.alroto.app

data class CatalogItem(
    val id: Int,
    val slug: String,
    val title: String,
    val category: String,
    val version: String,
    val size: String,
    val downloads: String,
    val description: String,
    val rating: Double = 5.0,
)

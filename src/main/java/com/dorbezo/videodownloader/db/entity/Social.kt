/*
 * Serializable pairing of a url with an integer image value, with no Room table.
 */
package com.dorbezo.videodownloader.db.entity

import java.io.Serializable

data class Social(
    val url: String,
    var image: Int
) : Serializable

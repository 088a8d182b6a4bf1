/*
 * Gson model of one paper entry, mapping snake_case JSON keys to properties.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin emits a no-arg constructor and absent keys keep them: id
 * 0, an empty title, top false and the rest null.
 */
data class Essay(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("authors") val authors: String? = null,
    @SerializedName("journal") val journal: String? = null,
    @SerializedName("doi") val doi: String? = null,
    @SerializedName("pub_date") val pubDate: String? = null,
    @SerializedName("section") val section: String? = null,
    @SerializedName("section_display") val sectionDisplay: String? = null,
    @SerializedName("top") val top: Boolean = false,
    @SerializedName("link") val link: String? = null,
)

/*
 * Immutable details of one TV program: name, start and end epoch milliseconds, genre, description,
 * image URL, age limit and more.
 */
package ru.priralia.priralia_tv

data class TVProgramDetailInfo(
        val programName: String,
        val startEpochsMilli: Long,
        val endEpochsMilli: Long,
        val genre: String,
        val description: String,
        val imageUrl: String,
        val ageLimit: Int,
        val country: String,
        val subtitle: String,
        val season: String,
        val episode: String,
        val year: Int,
)

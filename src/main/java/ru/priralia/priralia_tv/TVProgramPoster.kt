/*
 * Immutable holder for a single program poster reference string.
 */
package ru.priralia.priralia_tv

data class TVProgramPoster(val poster: String)

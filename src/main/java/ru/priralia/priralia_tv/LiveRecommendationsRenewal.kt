/*
 * Calls DataModule.getLiveRecommendations and ignores any value it returns; it must run inside a
 * coroutine.
 */
package ru.priralia.priralia_tv

suspend fun loadLiveRecommendations() {
    DataModule.getLiveRecommendations()
}

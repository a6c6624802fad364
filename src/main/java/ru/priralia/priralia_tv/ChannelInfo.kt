/*
 * Holds the per-channel details that the channel-id-keyed data uses to show and play a channel;
 * currentAspectRatioIndex is its only mutable field.
 */
package ru.priralia.priralia_tv

typealias ChannelId = Int
typealias ChannelCategoryId = Int
typealias TVProgramId = Int

data class ChannelInfo(
    val channelName: String,
    val mode: String,
    val vsAddress: String,
    val hlsServer: String,
    val port: Int,
    val ratio: Double,
    var currentAspectRatioIndex: Int,
    val logoUrl: String,
    val dvrStreamName: String,
    val isRadio: Boolean,
    val order: Int,
    val ageLimit: Int
)

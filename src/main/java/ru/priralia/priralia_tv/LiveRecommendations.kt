/*
 * Holds one recommended program: channel and program ids, name, start and end epochs, and snap.
 */
package ru.priralia.priralia_tv

data class LiveRecommendations (
       val channelId:Int,
       val tvprogramId:Int,
       val programName: String,
       val startEpochs: Long,
       val endEpochs: Long,
       val snap:String
       ) {}

/*
 * Plain data holders for library tracks, their suggestion kind, and waveform points such as those
 * CheapSoundFile.FilterData marks.
 */
package com.evnelia.maker.Models

/**
 * A track of the library; duration is in ms.
 */
data class MusicFile(var musicPath: String?, var musicTitle: String?, var artist: String?, var album: String?, var duration: Int?, var type: String?)

enum class MusicType { RINGTONE }

data class SelectionPoint(var index: Int, var closeSteps: Int, var startMillis: Double, var endMillis: Double)

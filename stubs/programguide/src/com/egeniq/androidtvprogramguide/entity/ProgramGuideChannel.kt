// Stand-in for the program-guide library's ProgramGuideChannel (not served): one channel line of the guide.
package com.egeniq.androidtvprogramguide.entity

import android.text.Spanned

interface ProgramGuideChannel {
    val id: String
    val name: Spanned?
    val imageUrl: String?
    val isArchive: Boolean?
}

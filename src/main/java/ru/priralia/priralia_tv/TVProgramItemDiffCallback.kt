/*
 * DiffUtil treats rows with equal program ids as one item and redraws them only when any field
 * differs.
 */
package ru.priralia.priralia_tv

import androidx.recyclerview.widget.DiffUtil

class TVProgramItemDiffCallback : DiffUtil.ItemCallback<TVProgramItem>() {
    override fun areItemsTheSame(oldItem: TVProgramItem, newItem: TVProgramItem): Boolean {
        return oldItem.idTVProgram == newItem.idTVProgram
    }

    override fun areContentsTheSame(oldItem: TVProgramItem, newItem: TVProgramItem): Boolean {
        return oldItem == newItem
    }
}

/*
 * Reacts to a choice in the album folder list by moving the selected flag to the new folder and
 * showing its pictures in the activity, then hides the list either way.
 */
package com.evvabex.activity.ocr.activity

import android.view.View

import com.evvabex.activity.R

import app.adapter.AlbumFolderAdapter

class FolderSelectCallback(private val activity: PictureSelectActivity) : AlbumFolderAdapter.OnFolderSelectListener {

    override fun onSelectionChanged(position: Int, selected: Boolean) {
        if (selected) {
            // The old flag is cleared first because showFolder then sets the new one.
            activity.folders[activity.selectedFolderIndex].isSelected = false
            activity.selectedFolderIndex = position
            activity.albumName.setRightDrawable(R.drawable.picture_more)
            val folder = activity.folders[position]
            activity.showFolder(folder)
        }
        activity.albumList.visibility = View.GONE
    }
}

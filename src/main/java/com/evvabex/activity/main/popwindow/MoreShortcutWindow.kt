/*
 * A dialog fragment that lists PortalShortcutManager's shortcuts in a five-column grid through a
 * ShortcutAdapter. Deleting goes through a DeleteShortcutPopupWindow confirmation, and its
 * callback redraws the whole grid, since this window does not remove items itself. The listener is
 * a plain field set only by create and is not kept in the arguments, so it is null on any instance
 * that create did not build.
 */
package com.evvabex.activity.main.popwindow

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter2.ShortcutAdapter
import com.evvabex.activity.R
import com.evvabex.activity.model.PortalShortcut
import com.evvabex.activity.popupwindow.DeleteShortcutPopupWindow
import com.evvabex.activity.utils.PortalShortcutManager

/**
 * The web home's "more" tile opens this: every shortcut in one grid. A long press enters edit mode
 * and the delete badge removes a shortcut; the listener hears when the window closes.
 */
class MoreShortcutWindow : DialogFragment() {

    interface ShortcutListener {
        fun onDismiss()
    }

    private var listener: ShortcutListener? = null
    /**
     * Set in onCreateView; the delete callback reads it only after that.
     */
    private lateinit var adapter: ShortcutAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.more_shortcut_window, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.more_shortcut_recycler)
        recycler.layoutManager = GridLayoutManager(requireContext(), 5)
        adapter = ShortcutAdapter(requireActivity(), PortalShortcutManager.getInstance().getShortcuts(), object : ShortcutAdapter.ShortcutListener {
            // The add tile does nothing in this window.
            override fun onAddClicked(view: View) {
            }

            override fun onShortcutDeleteClicked(shortcut: PortalShortcut) {
                DeleteShortcutPopupWindow(requireActivity(), object : DeleteShortcutPopupWindow.OnShortcutDeleteListener {
                    override fun onShortcutDelete() {
                        // The whole grid is redrawn because the callback does not say which
                        // position went away.
                        adapter.notifyDataSetChanged()
                    }
                }).showConfirm(shortcut)
            }
        }, false, false, false, false, true)
        recycler.adapter = adapter
        // Closing by this button also reaches onDismiss, so the listener hears about it as well.
        view.findViewById<View>(R.id.more_shortcut_close).setOnClickListener { dismiss() }
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether by the close button, back or a tap outside.
        listener?.onDismiss()
    }

    /**
     * Always uses the tag "more_shortcut".
     */
    fun show(fragmentManager: FragmentManager) = show(fragmentManager, "more_shortcut")

    companion object {
        @JvmStatic
        fun create(activity: Activity, listener: ShortcutListener): MoreShortcutWindow {
            val window = MoreShortcutWindow()
            window.listener = listener
            return window
        }
    }
}

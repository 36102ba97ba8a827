/*
 * Walks the device's folders in a dialog and reports the chosen one. show inflates the list and
 * calls openDir on currentDir. openDir stores the folder, reads its visible subfolders through
 * listEntries and hands them, with the readable parent, to FolderAdapter. A tap on a row calls
 * openDir again, so currentDir is the state shared by the list, the path label and the select
 * button. setDefaultDir must come before show to change the first listing, while the filter and
 * the listener are read again each time they are used.
 */
package com.dorbezo.videodownloader.feature.storageselect.filepicker

import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

/**
 * Folder picker: lists the folders of the current folder, a tap on one goes into it, the first
 * row goes up, and "select" hands the current folder to the listener.
 */
class FileListerDialog private constructor(private val context: Context) {

    companion object {
        /**
         * The only way to build one, since the constructor is private.
         */
        fun createFileListerDialog(context: Context): FileListerDialog = FileListerDialog(context)
    }

    @Suppress("ClassName")
    enum class FILE_FILTER {
        /**
         * The only filter value; the when in listEntries needs a branch for each value, so adding
         * a value means adding a branch there.
         */
        DIRECTORY_ONLY
    }

    fun interface OnFileSelectedListener {
        /**
         * file and path name the same folder, since path is file's absolute path.
         */
        fun onFileSelected(file: File, path: String)
    }

    @Suppress("DEPRECATION")
    private var currentDir: File = Environment.getExternalStorageDirectory()
    private var fileFilter = FILE_FILTER.DIRECTORY_ONLY
    private var onFileSelectedListener: OnFileSelectedListener? = null

    /**
     * Set by show; openDir writes to these views through safe calls.
     */
    private var pathView: TextView? = null
    private var emptyView: TextView? = null
    /**
     * Created with the dialog object and refilled by every openDir.
     */
    private val adapter = FolderAdapter()

    /**
     * A path that is not an existing folder is ignored, so the default start folder stays.
     */
    fun setDefaultDir(path: String) {
        val dir = File(path)
        if (dir.isDirectory) {
            currentDir = dir
        }
    }

    fun setFileFilter(fileFilter: FILE_FILTER) {
        this.fileFilter = fileFilter
    }

    fun setOnFileSelectedListener(listener: OnFileSelectedListener) {
        onFileSelectedListener = listener
    }

    fun show() {
        // Inflated without a parent; the dialog builder attaches it through setView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_file_lister, null, false)
        pathView = view.findViewById(R.id.fileListerPath)
        emptyView = view.findViewById(R.id.fileListerEmpty)
        val recycler = view.findViewById<RecyclerView>(R.id.fileListerRecycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        // Fills the list before the dialog appears, so it opens on currentDir.
        openDir(currentDir)

        // Select reports the folder opened last, not the start folder, because the click reads
        // currentDir at press time.
        val dialog: AlertDialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.file_lister_title)
            .setView(view)
            .setPositiveButton(R.string.file_lister_select) { _, _ ->
                onFileSelectedListener?.onFileSelected(currentDir, currentDir.absolutePath)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.show()
    }

    /**
     * The parent is offered only when it can be read, so the user never walks into a folder whose
     * content cannot be listed.
     */
    private fun openDir(dir: File) {
        // Set first, so the select button and a later show both use the folder now listed.
        currentDir = dir
        val parent = dir.parentFile?.takeIf { it.canRead() }
        val folders = listEntries(dir)
        adapter.setEntries(parent, folders)
        pathView?.text = dir.absolutePath
        // The empty label counts only subfolders, so the up row can still show above it.
        emptyView?.visibility = if (folders.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Visible folders by name, case ignored; hidden (dot) folders are left out.
     */
    private fun listEntries(dir: File): List<File> {
        // listFiles gives null when the folder cannot be listed, and that shows as an empty
        // folder.
        val files = dir.listFiles() ?: return emptyList()
        return files.filter { file ->
            when (fileFilter) {
                FILE_FILTER.DIRECTORY_ONLY -> file.isDirectory && !file.name.startsWith(".")
            }
        }.sortedBy { it.name.lowercase() }
    }

    private inner class FolderAdapter : RecyclerView.Adapter<FolderAdapter.FolderHolder>() {
        private var parent: File? = null
        /**
         * Holds a copy of the list passed to setEntries, so the caller's list is not kept.
         */
        private val folders = arrayListOf<File>()

        fun setEntries(parent: File?, folders: List<File>) {
            this.parent = parent
            this.folders.clear()
            this.folders.addAll(folders)
            // The whole content changes with each folder, so every row is bound again.
            notifyDataSetChanged()
        }

        // The up row, when there is one, comes first.
        private fun upOffset(): Int = if (parent != null) 1 else 0

        /**
         * For example, a readable parent and 3 folders give 4 rows: row 0 goes up and rows 1 to 3
         * show folders 0 to 2.
         */
        override fun getItemCount(): Int = folders.size + upOffset()

        override fun onCreateViewHolder(parentGroup: ViewGroup, viewType: Int): FolderHolder =
            FolderHolder(
                LayoutInflater.from(parentGroup.context)
                    .inflate(android.R.layout.simple_list_item_1, parentGroup, false)
            )

        override fun onBindViewHolder(holder: FolderHolder, position: Int) {
            val up = parent
            val target: File
            val label: String
            if (up != null && position == 0) {
                target = up
                label = context.getString(R.string.file_lister_up)
            } else {
                // Skips past the up row: with a parent, position 1 reads folders[0].
                target = folders[position - upOffset()]
                label = target.name
            }
            holder.textView.text = label
            // The click calls the dialog's openDir, which refills this adapter. target is captured
            // at each bind, so a recycled row opens the folder of its latest bind.
            holder.itemView.setOnClickListener { openDir(target) }
        }

        inner class FolderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * simple_list_item_1 holds a single TextView with the id text1.
             */
            val textView: TextView = itemView.findViewById(android.R.id.text1)
        }
    }
}

/*
 * Binds cursor rows to a RecyclerView. Subclasses create the view holders and handle clicks, while
 * the adapter takes counts and stable ids from the cursor's _id column. swapCursor closes the
 * replaced cursor after notifying observers.
 */
package com.galnotro.maa.data

import android.database.Cursor
import android.provider.BaseColumns
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class CursorAdapter<T : RecyclerView.ViewHolder>(var cursor: Cursor?, hasStableIds: Boolean) : RecyclerView.Adapter<T>() {
    /**
     * Index of the _id column, or -1 without a cursor; getColumnIndexOrThrow throws when a cursor
     * lacks _id.
     */
    private var mRowIDColumn: Int = cursor?.getColumnIndexOrThrow(BaseColumns._ID) ?: -1

    init {
        setHasStableIds(hasStableIds)
    }

    protected abstract fun getViewHolder(parent: ViewGroup, viewType: Int): T
    protected abstract fun onItemClick(cursor: Cursor)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        val viewHolder = getViewHolder(parent, viewType)
        viewHolder.itemView?.setOnClickListener {
            // The cursor is moved to the clicked row first so onItemClick reads that row; if the
            // move fails, as for an unbound holder at position -1, nothing is called.
            cursor?.let { cursor ->
                if (cursor.moveToPosition(viewHolder.adapterPosition)) {
                    onItemClick(cursor)
                }
            }
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return cursor?.let {
            // A closed cursor reports no items instead of failing.
            if (it.isClosed) 0 else it.count
        } ?: 0
    }

    override fun getItemId(position: Int): Long {
        return cursor?.let {
            // A closed cursor or an unreachable position yields id 0.
            if (it.isClosed) 0 else {
                if (it.moveToPosition(position)) {
                    it.getLong(mRowIDColumn)
                } else {
                    0
                }
            }
        } ?: 0
    }

    fun getItem(position: Int): Any? {
        // Hands back the shared cursor itself, positioned at the row, so a later move changes what
        // callers see.
        return cursor?.apply { moveToPosition(position) }
    }

    fun swapCursor(newCursor: Cursor?) {
        // Passing the current cursor again does nothing, which keeps it from being closed.
        if (newCursor !== cursor) {
            val oldCursor = cursor
            cursor = newCursor
            mRowIDColumn =
                if (newCursor != null) newCursor.getColumnIndexOrThrow(BaseColumns._ID) else -1

            notifyDataSetChanged()
            oldCursor?.close()
        }
    }

    final override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(hasStableIds)
    }
}

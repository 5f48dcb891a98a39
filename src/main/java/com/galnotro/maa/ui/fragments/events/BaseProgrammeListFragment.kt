package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import com.galnotro.maa.data.SessionCursorAdapter
import com.galnotro.maa.ui.fragments.base.BaseListFragment

/**
 * A cursor list of programme rows (sessions and agenda items of one day).
 */
abstract class BaseProgrammeListFragment : BaseListFragment() {

    /**
     * Programme rows are shown like session rows; the list is already grouped by day, so no date
     * is shown on each row.
     */
    abstract class ProgrammeAdapter(cursor: Cursor?) : SessionCursorAdapter(cursor, false)
}

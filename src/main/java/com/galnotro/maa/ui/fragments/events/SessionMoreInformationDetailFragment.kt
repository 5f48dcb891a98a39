/*
 * Shows a session's type, keyword, four yes/no flags, fee with currency and capacity beneath the
 * base session layout. Through CursorFragmentInterface, getCursor builds a query on the session
 * table for detailId, and onCursorFinishedLoaded fills the views from the cursor. onViewCreated
 * sets up the cursor view model before calling loadCursorData with it. When the cursor is closed
 * or has no row, the same fields are taken from the view model's session instead. Flags are
 * displayed as "Yes" or "No", and the fee is shown only when both the fee and the currency are
 * non-blank.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment

/**
 * Shows more information regarding a session along with the main session information
 */
class SessionMoreInformationDetailFragment : SessionTopDetailFragment(), CursorFragmentInterface {

    companion object {
        /**
         * Stores only the id in the arguments; the overload below additionally sets
         * mSessionAsInitParameter, which is not saved in the Bundle.
         */
        fun newInstance(sessionId: String?): SessionMoreInformationDetailFragment {
            val fragment = SessionMoreInformationDetailFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, sessionId)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(session: Toplink.Session): SessionMoreInformationDetailFragment {
            val fragment = SessionMoreInformationDetailFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, session.id)
            fragment.arguments = args
            fragment.mSessionAsInitParameter = session
            return fragment
        }
    }

    // Cursor
    private var mCursorViewModel: CursorViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val parent = super.onCreateView(inflater, container, savedInstanceState)
        val contentContainer = parent!!.findViewById<ViewGroup>(R.id.content_container)

        // The page is attached inside content_container, so the ids used by Utils.setText are
        // found under the fragment's root view.
        inflater.inflate(R.layout.session_more_information, contentContainer, true)

        return parent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup Cursor ViewModel
        initCursorViewModel()
        // initCursorViewModel runs first because mCursorViewModel is what gets passed here. The
        // args are null, and getCursor ignores both its loaderId and its args.
        loadCursorData(mCursorViewModel, null)
    }

    /**
     * Exposes mCursorViewModel to the interface so that its code can read and replace the same
     * instance this fragment passes to loadCursorData.
     */
    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(value) {
            mCursorViewModel = value
        }

    /**
     * The projection lists exactly the ten columns read in onCursorFinishedLoaded; a column
     * missing here would make getColumnIndex return -1 there.
     */
    override fun getCursor(loaderId: Int, args: Bundle?): Cursor {
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        val projection = arrayOf(
            "session_id", "session_type", "session_keyword",
            "session_signupRequired", "session_spouseAllowed", "session_pressAllowed",
            "session_withMeal", "session_fee", "session_currencyIsoCode", "session_capacity"
        )

        // Filter results by session id
        val selection = "session_id = ?"
        // detailId is bound to the ? placeholder rather than spliced into the SQL string.
        val selectionArgs = arrayOf(detailId)

        return DbProvider.getInstance().query(
            false, "session",
            projection,
            selection,
            selectionArgs,
            null, null, null, null
        )
    }

    /**
     * Reads only the first matching row. Every view is written from either the cursor or the
     * session, never a mix of the two.
     */
    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        var str: String?
        // Check if cursor is valid and has a row
        if (cursor.isClosed || !cursor.moveToFirst()) {
            // Try get it out of the session held by the view model
            val session = mViewModel?.session
            if (session != null) {
                // Set text views
                Utils.setText(
                    view, R.id.type,
                    session.format
                )
                Utils.setText(
                    view, R.id.keyword,
                    session.keyword
                )

                // Set strings
                str =
                    if (session.signupRequired == true) "Yes" else "No"
                Utils.setText(view, R.id.signup, str)
                str =
                    if (session.spouseAllowed) "Yes" else "No"
                Utils.setText(view, R.id.spouse, str)
                str =
                    if (session.pressAllowed) "Yes" else "No"
                Utils.setText(view, R.id.press, str)
                str = if (session.withMeal) "Yes" else "No"
                Utils.setText(view, R.id.meal, str)
                val fee = session.fee
                // Example: fee "25" with currency "EUR" shows "25 EUR"; a blank fee or a blank
                // currency leaves the fee view as the layout defines it.
                if (!fee.isNullOrBlank()) {
                    val currency =
                        session.currencyIsoCode
                    if (!currency.isNullOrBlank()) {
                        str =
                            fee + " " + currency
                        Utils.setText(view, R.id.fee, str)
                    }
                }
                str = session.capacity.toString()
                Utils.setText(view, R.id.capacity, str)
            }
            // With neither a cursor row nor a session, no view is changed.
            return
        } else {
            // Get values
            var fee: String?

            // Set text views
            Utils.setText(
                view, R.id.type,
                cursor.getString(cursor.getColumnIndex("session_type"))
            )
            Utils.setText(
                view, R.id.keyword,
                cursor.getString(cursor.getColumnIndex("session_keyword"))
            )

            // Set booleans as text
            str =
                if (cursor.getString(cursor.getColumnIndex("session_signupRequired")) == "true") "Yes" else "No"
            Utils.setText(view, R.id.signup, str)
            str =
                if (cursor.getString(cursor.getColumnIndex("session_spouseAllowed")) == "true") "Yes" else "No"
            Utils.setText(view, R.id.spouse, str)
            str =
                if (cursor.getString(cursor.getColumnIndex("session_pressAllowed")) == "true") "Yes" else "No"
            Utils.setText(view, R.id.press, str)
            str =
                if (cursor.getString(cursor.getColumnIndex("session_withMeal")) == "true") "Yes" else "No"
            Utils.setText(view, R.id.meal, str)

            // Check if fee and currency present
            fee = cursor.getString(cursor.getColumnIndex("session_fee"))
            if (!fee.isNullOrBlank()) {
                val currency =
                    cursor.getString(cursor.getColumnIndex("session_currencyIsoCode"))
                if (!currency.isNullOrBlank()) {
                    // Fee and currency present
                    fee = "$fee $currency"
                    Utils.setText(view, R.id.fee, fee)
                }
            }

            // Set capacity
            fee = cursor.getString(cursor.getColumnIndex("session_capacity"))
            Utils.setText(view, R.id.capacity, fee)
        }
    }

    /**
     * Load errors are ignored, so the views keep whatever they showed before.
     */
    override fun onCursorError(loaderId: Int, exception: Exception) {
        // no-op
    }

    /**
     * Returns this instance as the fragment the interface works with.
     */
    override val fragment: SessionMoreInformationDetailFragment get() {
        return this
    }
}

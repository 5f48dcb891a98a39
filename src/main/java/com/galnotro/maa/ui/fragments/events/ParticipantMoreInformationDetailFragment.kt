/*
 * Shows a participant's country, email, mobile, phone and Twitter account below the participant
 * header supplied by ParticipantTopDetailFragment. onCreateView inflates the extra layout into the
 * parent's content container. onActivityCreated then starts a cursor load through the
 * CursorFragmentInterface view model, and getCursor supplies the query for it.
 * onCursorFinishedLoaded fills the five text views from the first row, or from the fragment's
 * argument strings when the database returns no row.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.ParticipantTopDetailFragment

class ParticipantMoreInformationDetailFragment : ParticipantTopDetailFragment(),
        CursorFragmentInterface {

    override var cursorViewModel: CursorViewModel? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        // The parent's layout must contain a content_container view group; the more-information
        // layout is attached to it rather than replacing the header.
        val contentContainer = view.findViewById<View>(R.id.content_container) as ViewGroup

        inflater.inflate(R.layout.participant_more_information, contentContainer, true)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model must be initialised before loading; apply skips the load when it is still
        // null.
        initCursorViewModel()
        cursorViewModel?.apply {
            loadCursorData(this, null)
        }
    }

    /**
     * The network filter sits in the ON clause, not WHERE, so a participant with no matching
     * account still returns one row, with a null account column.
     */
    override fun getCursor(loaderId: Int, args: Bundle?): Cursor {
        // Only the participant's Twitter account is joined
        val joinedTableName = DbHelper.Tables.from("participant", null)
                .leftJoin("socialAccount")
                .on("participant_id", "socialAccount_participantId")
                .append(" AND socialAccount_networkName = 'twitter'")
                .toString()

        val projection = arrayOf(
                "participant_id",
                "participant_profile",
                "participant_email",
                "participant_phone",
                "participant_mobilePhone",
                "participant_countryOfNationality",
                "socialAccount_account"
        )

        // detailId from the base class is bound to the single placeholder, which selects at most
        // the row for that participant.
        val selectionArgs = arrayOf(detailId)

        val selection = "participant_id = ?"

        return DbProvider.getInstance().query(false, joinedTableName, projection, selection, selectionArgs, null, null, null, null)
    }

    override val fragment: Fragment get() {
        return this
    }

    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        // A closed cursor and an empty result take the same path, using the values passed in the
        // fragment arguments instead.
        if (cursor.isClosed || !cursor.moveToFirst()) {
            Utils.logInfo("@Details - More Info - no DB data")

            val arguments = arguments
            setViewData(
                    arguments?.getString(ARG_COUNTRY),
                    arguments?.getString(ARG_EMAIL),
                    arguments?.getString(ARG_MOBILE),
                    arguments?.getString(ARG_PHONE),
                    arguments?.getString(ARG_TWITTER)
            )

            return
        }

        // Columns are looked up by their projection names; a left-join miss gives getString a null
        // account.
        setViewData(
                cursor.getString(cursor.getColumnIndex("participant_countryOfNationality")),
                cursor.getString(cursor.getColumnIndex("participant_email")),
                cursor.getString(cursor.getColumnIndex("participant_mobilePhone")),
                cursor.getString(cursor.getColumnIndex("participant_phone")),
                cursor.getString(cursor.getColumnIndex("socialAccount_account"))
        )
    }

    /**
     * Load errors are ignored, so the text views are not filled.
     */
    override fun onCursorError(loaderId: Int, exception: Exception) {}

    /**
     * Callers must pass values in this order: country, email, mobile, phone, Twitter.
     */
    private fun setViewData(
            country: String?,
            email: String?,
            mobile: String?,
            phone: String?,
            twitter: String?
    ) {
        Utils.setText(view, R.id.country, country)
        Utils.setText(view, R.id.email, email)
        Utils.setText(view, R.id.mobile, mobile)
        Utils.setText(view, R.id.phone, phone)
        Utils.setText(view, R.id.twitter, twitter)
    }

}

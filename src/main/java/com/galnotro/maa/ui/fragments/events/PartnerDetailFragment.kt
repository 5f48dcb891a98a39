/*
 * Shows the detail screen for a single partner. onCreateView nests the partner top and content
 * layouts inside the shared top-detail shell. onViewCreated then starts a cursor load, and
 * getCursor fetches the partner row whose partner_id matches detailId. onCursorFinishedLoaded
 * fills the logo, backdrop, title, profile and subtitle from the first row of that cursor.
 * newInstance is the way to pass the partner id, which it stores under DetailFragment.ARG_ID.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.BaseTopDetailFragment
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment

class PartnerDetailFragment : BaseTopDetailFragment(), CursorFragmentInterface {

    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(cursorViewModel) {
            mCursorViewModel = cursorViewModel
        }
    private var mCursorViewModel: CursorViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.base_top_detail_fragment, container, false)

        // Passing attachToRoot as true adds each partner layout as a child of its container in the
        // shell, so only the shell view is returned.
        inflater.inflate(R.layout.partner_detail_top, view.findViewById<View>(R.id.top_container) as ViewGroup, true)
        inflater.inflate(R.layout.partner_detail, view.findViewById<View>(R.id.content_container) as ViewGroup, true)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is initialised first, so anything it sets up exists before
        // mCursorViewModel is handed to loadCursorData.
        initCursorViewModel()
        loadCursorData(mCursorViewModel, null)
    }

    override fun getCursor(loaderId: Int, args: Bundle?): Cursor {
        val ids = arrayOf(detailId)
        return DbProvider.getInstance()
                .query(false, "partner", null, "partner_id = ?", ids, null, null, null, null)
    }

    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        // Only the first row is read; a closed or empty cursor leaves every view at its layout
        // default.
        if (!cursor.isClosed && cursor.moveToFirst()) {
            // Arguments built by newInstance hold only the id, so in that case filterText is null.
            val filterText = if (arguments != null) arguments!!.getString(Filterable.FILTER_TEXT) else null
            if (view != null) {
                val logo = view!!.findViewById<ImageView>(R.id.partner_detail_logo)
                if (logo != null) {
                    val imageUrl = cursor.getString(cursor.getColumnIndex("partner_photoUrl"))
                    // The logo URL comes from partner_photoUrl, and photo_placeholder is passed
                    // along with it.
                    ImageUtils.loadImage(logo, imageUrl, null, R.drawable.photo_placeholder, null, 0f, null)
                }
            }
            val backdrop = if (view != null) view!!.findViewById<ImageView>(R.id.backdrop) else null
            // The backdrop is always the fixed placeholder drawable and never comes from the
            // cursor.
            backdrop?.setImageResource(R.drawable.partner_details_placeholder)

            // The common name goes through highlightWord with the filter text and is parsed as
            // HTML, so any markup in the result shows as formatting.
            titleTextView?.text = Html.fromHtml(Utils.highlightWord(cursor.getString(cursor.getColumnIndex("partner_commonName")), filterText))
            val profile = view?.findViewById<TextView>(R.id.profile)
            profile?.text = cursor.getString(cursor.getColumnIndex("partner_profile"))
            subtitle1TextView?.text = cursor.getString(cursor.getColumnIndex("partner_engagementType"))
        }
    }

    override val fragment: Fragment get() = this

    /**
     * Load errors are ignored and the views keep whatever they showed before.
     */
    override fun onCursorError(loaderId: Int, exception: Exception) {

    }

    companion object {
        /**
         * A null partnerId is stored as it is under ARG_ID.
         */
        fun newInstance(partnerId: String?): PartnerDetailFragment {
            val fragment = PartnerDetailFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, partnerId)
            fragment.arguments = args
            return fragment
        }
    }
}

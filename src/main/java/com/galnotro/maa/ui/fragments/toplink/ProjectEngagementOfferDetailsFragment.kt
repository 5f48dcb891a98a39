/*
 * Shows one engagement offer of a project and lets the user accept or decline it while it is
 * pending. newInstance stores the offer and project in fields, and initViewModel later uses them
 * to build a ProjectsViewModel through its factory. Both the direct call in onViewCreated and the
 * view model's observer feed updateUI, which fills the layout and wires the accept and decline
 * buttons. A button tap goes to updateEngagementDetailsStatus, which sends the new status inside
 * the view model's executeAsync block. It then writes the status back onto the selected offer and
 * posts it, so the observer redraws the screen, and it touches views only through runOnUiThread.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import java.text.SimpleDateFormat

class ProjectEngagementOfferDetailsFragment : Fragment() {

    /**
     * Set only by newInstance and read only by initViewModel; nothing here copies it into the
     * fragment arguments, so an instance created any other way keeps it null and never gets a view
     * model.
     */
    private var mEngagementOffersForInit: Toplink.ProjectEngagement? = null

    private var mProjectForInit: Toplink.Project? = null

    /**
     * Stays null until initViewModel succeeds; every use goes through a safe call, so without it
     * the screen is not drawn and status changes are not sent.
     */
    var mViewModel: ProjectsViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.project_engagement_offer_details_fragment,
            container,
            false
        )
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar? = view.findViewById(R.id.main_toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar?.title = "Offer details"
        // Must run before selectedEngagementOffer is read on the next line, because that read
        // depends on mViewModel being set.
        initViewModel()
        mViewModel?.selectedEngagementOffer?.let {
            updateUI(it)
        }
    }

    private fun initViewModel() {
        // The mViewModel == null check means that when the view is recreated, the view model is
        // not rebuilt and a second observer is not registered.
        if (mViewModel == null && mEngagementOffersForInit != null && mProjectForInit != null) {
            // Passing the fragment as owner scopes the view model to this fragment; the factory
            // receives the offer and project that were held for init.
            mViewModel = ViewModelProvider(
                this,
                ProjectsViewModelFactory(mEngagementOffersForInit!!, mProjectForInit!!)
            ).get(ProjectsViewModel::class.java)
            mViewModel?.let {
                // Observes with the fragment as lifecycle owner; the !! assumes that a posted
                // offer is never null.
                it.observeSelectedEngagementOffer(this) { engagement ->
                    updateUI(engagement!!)
                }
            }
        }
    }

    /**
     * Opens the topic detail screen through MainActivity, passing the topic's id, name and image
     * URL.
     */
    fun onTopicClick(topic: Toplink.Topic) {
        val topicsDetailsFragment =
            TopicDetailsFragment.newInstance(topic.id, topic.name, topic.imageUrl, false)
        (activity as MainActivity?)?.showDetail(topicsDetailsFragment, false)
    }

    private fun updateUI(currentOffer: Toplink.ProjectEngagement) {
        try{
        var title: String? = currentOffer.contributor?.organization?.name
        var subtitle: String? = currentOffer.category
        var imageUrl: String?  = currentOffer.contributor?.organization?.thumbnailUrl
        var placeholderRes = R.drawable.organization_placeholder
        currentOffer.createdAt?.let {
            // The pattern expects a timestamp with a literal 'T' separator and a numeric zone
            // offset; parse throws on text that does not match, and the try below has no catch.
            val date =
                SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", LocaleUtils.locale).parse(it)
            // Compares now with the creation time, both in epoch milliseconds, and yields null
            // when parsing produced no date.
            val dateAsString = if (date != null) Utils.formatIntervalForEngagementOffers(
                System.currentTimeMillis(),
                date.time
            ) else null
            view?.findViewById<TextView>(R.id.date_textview)?.text =
                dateAsString
        }

        val imageView = view?.findViewById<ImageView>(R.id.image)
        imageView?.let {
            // A personal contributor takes precedence over the organization
            if (currentOffer.contributor?.account != null) {
                title = currentOffer.contributor?.account?.name
                imageUrl = currentOffer.contributor?.account?.photo_url
                placeholderRes = R.drawable.john_doe
                ImageUtils.loadImage(it, imageUrl, R.drawable.john_doe, R.drawable.john_doe, ImageUtils.Transformation.CIRCLE)
            } else {
                // An organization contributor keeps the organization name and thumbnail and gets
                // no circle transformation.
                ImageUtils.loadImage(
                    it,
                    imageUrl,
                    defaultDrawable = placeholderRes
                )
            }
        }
        view?.findViewById<TextView?>(R.id.project_offer_title)?.text =
            title
        view?.findViewById<TextView?>(R.id.project_offer_subtitle)?.text =
            subtitle
        view?.findViewById<TextView?>(R.id.category_title)?.text =
            currentOffer.category
        currentOffer.description?.let {
            val descriptionHTMLString =
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
            view?.findViewById<TextView?>(R.id.category_description)?.text =
                descriptionHTMLString
        }
            // All three status panels are hidden first, so a redraw after a status change leaves
            // only the panel for the new status showing.
            view?.findViewById<View?>(R.id.accept_decline_buttons_view)?.visibility = View.GONE
            view?.findViewById<View?>(R.id.declined_view)?.visibility = View.GONE
            view?.findViewById<View?>(R.id.accepted_view)?.visibility = View.GONE
            // "Pending" shows the buttons, "Confirmed" the accepted panel and "Declined" the
            // declined panel; TextUtils.equals accepts null, so a null or unknown status leaves
            // all three hidden.
            var visibleView =
                if (TextUtils.equals(currentOffer.status, "Pending")) view?.findViewById<View>(R.id.accept_decline_buttons_view) else if (TextUtils.equals(currentOffer.status, "Confirmed")) view?.findViewById<View>(
                    R.id.accepted_view
                ) else if (TextUtils.equals(currentOffer.status, "Declined")) view?.findViewById<View>(
                    R.id.declined_view
                ) else null
            visibleView?.visibility = View.VISIBLE
            // The ids are read from the view model when the button is tapped, not taken from
            // currentOffer, so the tap acts on whatever offer is selected at that moment.
            view?.findViewById<View?>(R.id.btn_decline)?.setOnClickListener {
                updateEngagementDetailsStatus(
                    mViewModel?.selectedProject?.id,
                    mViewModel?.selectedEngagementOffer?.id,
                    "Declined"
                )
            }
            view?.findViewById<View?>(R.id.btn_accept)?.setOnClickListener {
                updateEngagementDetailsStatus(
                    mViewModel?.selectedProject?.id,
                    mViewModel?.selectedEngagementOffer?.id,
                    "Confirmed"
                )
            }
    }finally {
    }
    }

    /**
     * If either id is null, no request is sent and only the error alert is shown.
     */
    private fun updateEngagementDetailsStatus(projectId: String?, engagementId: String?, newStatus: String) {
        if (projectId != null && engagementId != null) {
            // The spinner is shown and both buttons are disabled so that repeated taps cannot send
            // overlapping requests.
            view?.findViewById<View?>(R.id.progress_container)?.visibility = View.VISIBLE
            view?.findViewById<View?>(R.id.btn_decline)?.isEnabled = false
            view?.findViewById<View?>(R.id.btn_accept)?.isEnabled = false
            mViewModel?.executeAsync {
                try {
                    EventsServiceManager.instance.setStatusForEngagement(
                        projectId,
                        engagementId,
                        newStatus
                    )
                    // The status is changed on the selected offer itself and then posted; the
                    // observer then redraws, so "Confirmed" swaps the buttons for the accepted
                    // panel.
                    mViewModel?.selectedEngagementOffer?.let {
                        it.status = newStatus
                        mViewModel?.postValueForSelectedEngagementOffer(
                            it
                        )
                    }
                } catch (e: ConnectionException) {
                    // On ConnectionException the local status is left unchanged and the alert is
                    // shown on the UI thread; other exception types are not caught here.
                    activity?.runOnUiThread {
                        displayAlertErrorWithMessage("Cannot perform action. Please try again later")
                    }
                    Utils.printStackTrace(e)
                }
                // Restore the controls once the request has finished, whatever its outcome
                activity?.runOnUiThread {
                    view?.findViewById<View?>(R.id.progress_container)?.visibility = View.GONE
                    view?.findViewById<View?>(R.id.btn_decline)?.isEnabled = true
                    view?.findViewById<View?>(R.id.btn_accept)?.isEnabled = true
                }
            }
        } else {
            displayAlertErrorWithMessage("Cannot perform action. Please try again later")
        }
    }

    /**
     * Does nothing when the fragment has no activity; the dialog has only an "Ok" button, which
     * closes it.
     */
    internal fun displayAlertErrorWithMessage(message: String?) {
        activity?.let {
            AlertDialog.Builder(it).create().apply {
                setMessage(message)
                setButton(AlertDialog.BUTTON_POSITIVE, "Ok") { dialog, which ->
                    dialog.dismiss()
                }
                show()
            }
        }
    }

    companion object {

        /**
         * Only sets the two init fields on a new instance; the view model is built later, in
         * onViewCreated.
         */
        fun newInstance(engagementOffer: Toplink.ProjectEngagement, project: Toplink.Project) = ProjectEngagementOfferDetailsFragment().apply {
            mProjectForInit = project
            mEngagementOffersForInit = engagementOffer

            }
    }

}

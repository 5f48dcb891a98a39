/*
 * A form screen where the user picks the project needs they can support, writes a description for
 * each, chooses whether to act as themselves or their organization, and sends an engage request.
 * newInstance parks the project, needs and owners in fields, and initViewModel copies them into
 * the nested view model. If the cached project id matches, it then overlays cached selections and
 * descriptions. updateUI renders the owners, on-behalf-of and needs sections from the view model,
 * and it re-runs when the user's organization finishes loading. The engage menu item copies typed
 * descriptions into the adapter data, validates them, then calls engageForProject followed by
 * observeEngageForProject in that order. The close item pops the fragment and caches the
 * unfinished form.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class ProjectRequestToEngageFragment: Fragment() {

	// MARK: - Factory Method -
	companion object {
		/**
		 * The arguments go into plain fields, not a Bundle, and only initViewModel reads them,
		 * when it first creates the view model.
		 */
		fun newInstance(project: Toplink.Project?, projectNeeds: Array<Toplink.ProjectNeed>?, projectOwners: Array<Toplink.Organization>?): ProjectRequestToEngageFragment {
			val fragment = ProjectRequestToEngageFragment()
			fragment.run {
				mProjectForInit = project
				mProjectNeedsForInit = projectNeeds
				mProjectOwnersForInit = projectOwners
			}
			return fragment
		}
	}

	// MARK: - Variables -
	private var mViewModel: ProjectRequestToEngageViewModel? = null

	/**
	 * These hold the factory values until initViewModel copies each non-null one into the view
	 * model, which holds the state from then on.
	 */
	private var mProjectForInit: Toplink.Project? = null
	private var mProjectNeedsForInit: Array<Toplink.ProjectNeed>? = null
	private var mProjectOwnersForInit: Array<Toplink.Organization>? = null

	// MARK: - View Life Cycle -

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.project_request_to_engage_fragment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val toolbar: Toolbar? = view.findViewById(R.id.main_toolbar)
		(activity as AppCompatActivity).setSupportActionBar(toolbar)

		// This must run first, because the loadCurrentUserOrganization call below and every update
		// method reach the view model through mViewModel.
		initViewModel()

		mViewModel?.apply {
			// A null organization id loads nothing, so the organization option stays hidden in
			// updateOnBehalfOfSection.
			loadCurrentUserOrganization(User.getCurrent()?.organizationId)
		}

		view.findViewById<RecyclerView>(R.id.project_needs_list)?.apply {
			// The layout manager is set before updateUI, which attaches the needs adapter.
			layoutManager = LinearLayoutManager(this@ProjectRequestToEngageFragment.context, RecyclerView.VERTICAL, false)
		}

		updateUI()
		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater.inflate(R.menu.menu_request_to_engage, menu)

		menu.findItem(R.id.menu_close)?.apply {
			setOnMenuItemClickListener {
				(activity as BaseActivity?)?.hideKeyboard()
				activity?.supportFragmentManager?.popBackStack()
				// popBackStack is queued rather than immediate, so the view and adapter still
				// exist when the save reads them.
				saveFilledAndNotCompletedDataToCache()
				true
			}
		}
		menu.findItem(R.id.menu_engage)?.apply {
			setOnMenuItemClickListener {
				(activity as BaseActivity?)?.hideKeyboard()
				// Descriptions stay in the row EditTexts until this copies them into the adapter
				// data, so the checks below need it first.
				updateInViewModelAllDescriptionsIntroduced()

				val projectNeedsListView = view?.findViewById<RecyclerView>(R.id.project_needs_list)
				val adaper = projectNeedsListView?.adapter as? ProjectNeedsAdapter
				// This is null when the list has no adapter or the cast fails, and that case shows
				// the same error as an empty selection.
				var selectedNeeds = adaper?.data?.filter { it.isSelectedInRequestToEngage }
				if (selectedNeeds == null || selectedNeeds.isEmpty()) {
					displayAlertErrorWithMessage("Select at least one option to support the project")
					true
				} else {
					// This finds the first selected need whose description is null or only
					// whitespace; a need with "  " fails here.
					val descriptionNotFilled = selectedNeeds.firstOrNull { it.descriptionIntroducedInRequestToEngage.isNullOrBlank() }
					if (descriptionNotFilled != null) {
						displayAlertErrorWithMessage("Please add some text to describe how you can support the project")
						true
					} else {
						// The dialog cannot be cancelled by the user; only the engage observer
						// below dismisses it.
						val progressDialog = ProgressDialog.show(context, null, "Please wait", true, false)

						mViewModel?.run {
							val projectId = this.project?.id
							// engageForProject replaces the engageSuccess LiveData, so the
							// observer must be attached after this call or it would watch the
							// discarded one.
							engageForProject(projectId = projectId, selectedNeeds = selectedNeeds.toTypedArray())
						}

						// The observer is bound to the fragment's lifecycle, not the view's, and
						// each tap attaches one to that attempt's new LiveData.
						mViewModel?.observeEngageForProject(this@ProjectRequestToEngageFragment) { success ->
							progressDialog.dismiss()
							// A null result counts as a failure.
							if (success == true) {
								displayAlertWithTitleMessageAndAction(title = "The request has been sent",
									message = "The project manager will review your request shortly.",
									actionOnOkClick = {
										Utils.logInfo("Action executed")
									})
							} else {
								displayAlertErrorWithMessage("Failed to engage. Please try again later")
							}
						}
						true
					}
				}
			}
		}
	}

	// MARK: - Init Data -
	private fun initViewModel() {
		// Creation and the cache overlay run once per fragment instance; the organization observer
		// below is registered on every call.
		if (mViewModel == null) {
			mViewModel = ViewModelProvider(this).get(ProjectRequestToEngageViewModel::class.java)
			mProjectForInit?.let { mViewModel?.project = it }
			mProjectNeedsForInit?.let { mViewModel?.projectNeeds = it }
			mProjectOwnersForInit?.let { mViewModel?.projectOwners = it }

			// Read from cache if case
			try {
				var cachedProjectId = Toplink.ProjectNeed.loadProjectIdFromCache()
				var currentProjectId = mViewModel?.project?.id
				// TextUtils.equals is also true when both ids are null, so a cache saved without a
				// project id applies to a project without one.
				if (TextUtils.equals(cachedProjectId, currentProjectId)) {
					val projectNeedsCache: Array<Toplink.ProjectNeed> = Toplink.ProjectNeed.loadNeedsFromCache()
					if (mViewModel?.projectNeeds != null) {
						for (pnCache: Toplink.ProjectNeed in projectNeedsCache) {
							mViewModel?.projectNeeds?.let {
								for (pn: Toplink.ProjectNeed in it) {
									// Needs are matched by non-null id and changed in place, so
									// needs absent from the cache keep their current selection and
									// description.
									if (pn.id != null && pnCache.id != null && pn.id == pnCache.id) {
										pn.isSelectedInRequestToEngage = pnCache.isSelectedInRequestToEngage
										pn.descriptionIntroducedInRequestToEngage = pnCache.descriptionIntroducedInRequestToEngage
									}
								}
							}
						}

						// This re-renders so the list adapter picks up the merged needs before the
						// onViewCreated render.
						updateUI()
					}
				}
			} catch (e: Exception) {
				// On any cache error the form keeps the uncached values.
				Utils.logInfo("Cannot load cache")
				Utils.printStackTrace(e)
			}
		}

		// Binding to viewLifecycleOwner gives each new view its own observer. A loaded
		// organization triggers a full re-render, and load errors are ignored.
		mViewModel?.observeCurrentUserOrganization(viewLifecycleOwner,
			{
				updateUI()
			},
			{
			})
	}

	/**
	 * Each section reaches views through safe calls, so calling this without a view does nothing.
	 */
	private fun updateUI() {
		updateProjectOwnersSection()
		updateOnBehalfOfSection()
		updateProjectNeedsSection()
	}

	/**
	 * Only rows currently attached to the RecyclerView have EditTexts, so needs scrolled out of
	 * view keep whatever description their data already holds.
	 */
	private fun updateInViewModelAllDescriptionsIntroduced() {
		val projectNeedsListView = view?.findViewById<RecyclerView>(R.id.project_needs_list)
		val adaper = projectNeedsListView?.adapter as? ProjectNeedsAdapter
		val size = projectNeedsListView?.childCount
		// Walks the attached child rows and copies each description EditText into the need at that
		// row's adapter position. The range end is inclusive, but getChildAt returns null past the
		// last child, so that extra index is skipped.
		for (i in 0..(size ?: 0)) {
			val childView = projectNeedsListView?.getChildAt(i)
			childView?.let {
				// A detached row gives NO_POSITION (-1), and getOrNull turns that into null, so
				// the row is skipped.
				val position = projectNeedsListView?.getChildAdapterPosition(it) ?: RecyclerView.NO_POSITION
				val descriptionEditText = it.findViewById<EditText>(R.id.project_need_describe_support_edit_text)
				descriptionEditText?.let {
					val text = it.text.toString()
					adaper?.data?.getOrNull(position)?.descriptionIntroducedInRequestToEngage = text
				}
			}
		}
	}

	private fun updateProjectOwnersSection() {
		view?.findViewById<View>(R.id.project_by_container)?.apply {
			visibility = View.VISIBLE
		}
		view?.findViewById<TextView>(R.id.project_name)?.apply {
			text = mViewModel?.project?.displayName
		}
		mViewModel?.projectOwners?.let {
			val projectOwners = it
			// This uses the default ", " separator, and an owner with a null name adds an empty
			// entry: owners "A" and null give "By A, ".
			val projectOwnersName = projectOwners.joinToString(transform = { owner -> owner.name ?: "" })
			view?.findViewById<TextView>(R.id.project_by_textview)?.apply {
				text = "By $projectOwnersName"
			}
		}
	}

	/**
	 * The selection defaults to the current user on the first render and is kept on later renders.
	 * A green border marks the chosen option, and light gray marks the other.
	 */
	private fun updateOnBehalfOfSection() {
		val user = User.getCurrent()
		if (mViewModel?.selectedOnBehalfOf == null) {
			mViewModel?.selectedOnBehalfOf = user
		}
		val userOnBehalfOfContainer = view?.findViewById<View>(R.id.user_on_behalf_of)
		val organizationOnBehalfOfContainer = view?.findViewById<View>(R.id.organization_on_behalf_of)

		userOnBehalfOfContainer?.apply {
			visibility = View.VISIBLE
		}
		userOnBehalfOfContainer?.findViewById<TextView>(R.id.title)?.apply {
			text = user?.full_name
			setTextColor(resources.getColor(R.color.dark_gray, context.theme))
		}
		userOnBehalfOfContainer?.findViewById<ImageView>(R.id.image)?.also {
			ImageUtils.loadImage(it,
				user?.photoUrl,
				R.drawable.john_doe,
				R.drawable.john_doe,
				ImageUtils.Transformation.CIRCLE)
		}
		userOnBehalfOfContainer?.setOnClickListener {
			mViewModel?.selectedOnBehalfOf = user
			organizationOnBehalfOfContainer?.setBackgroundResource(R.drawable.rounded_transparent_border_light_gray)
			userOnBehalfOfContainer?.setBackgroundResource(R.drawable.rounded_transparent_border_green)
		}

		// The organization option shows only after loadCurrentUserOrganization has posted a value;
		// until then it is hidden.
		mViewModel?.currentUserOrganization?.let {
			organizationOnBehalfOfContainer?.apply {
				visibility = View.VISIBLE
			}
			organizationOnBehalfOfContainer?.findViewById<TextView>(R.id.title)?.apply {
				text = mViewModel?.currentUserOrganization?.name
				setTextColor(resources.getColor(R.color.dark_gray, context.theme))
			}
			organizationOnBehalfOfContainer?.findViewById<ImageView>(R.id.image)?.also {
				ImageUtils.loadImage(it,
					mViewModel?.currentUserOrganization?.photoUrl,
					R.drawable.organization_placeholder,
					R.drawable.organization_placeholder)
			}

			organizationOnBehalfOfContainer?.setOnClickListener {
				mViewModel?.selectedOnBehalfOf = mViewModel?.currentUserOrganization
				userOnBehalfOfContainer?.setBackgroundResource(R.drawable.rounded_transparent_border_light_gray)
				organizationOnBehalfOfContainer?.setBackgroundResource(R.drawable.rounded_transparent_border_green)
			}
		} ?: run {
			organizationOnBehalfOfContainer?.apply {
				visibility = View.GONE
			}
		}

		// The highlight is reapplied from the stored selection, so a re-render, such as the one
		// after the organization loads, keeps the user's choice visible.
		if (mViewModel?.selectedOnBehalfOf is Toplink.Organization) {
			userOnBehalfOfContainer?.setBackgroundResource(R.drawable.rounded_transparent_border_light_gray)
			organizationOnBehalfOfContainer?.setBackgroundResource(R.drawable.rounded_transparent_border_green)
		} else {
			userOnBehalfOfContainer?.setBackgroundResource(R.drawable.rounded_transparent_border_green)
			organizationOnBehalfOfContainer?.setBackgroundResource(R.drawable.rounded_transparent_border_light_gray)
		}
	}

	private fun updateProjectNeedsSection() {
		val projectNeeds = mViewModel?.projectNeeds

		val projectNeedsContainer = view?.findViewById<View>(R.id.project_needs_container)
		// A null array gives null, which is not false, so both null and empty needs hide the
		// section.
		if (projectNeeds?.isNullOrEmpty() == false) {
			projectNeedsContainer?.apply {
				visibility = View.VISIBLE
			}
			view?.findViewById<RecyclerView>(R.id.project_needs_list)?.also { recyclerView ->
				if (recyclerView.adapter == null) {
					// The list is a new ArrayList holding the same ProjectNeed objects, so
					// selection changes made through it also change the view model's needs.
					recyclerView.adapter = ProjectNeedsSectionAdapter(recyclerView, this, ArrayList<Toplink.ProjectNeed>().apply { addAll(projectNeeds) })
				} else {
					// Later renders only swap the data list on the existing adapter.
					val adapter: ProjectNeedsAdapter = recyclerView.adapter as ProjectNeedsAdapter
					adapter.data = ArrayList<Toplink.ProjectNeed>().apply { addAll(projectNeeds) }
				}
			}
		} else {
			projectNeedsContainer?.apply {
				visibility = View.GONE
			}
		}
	}

	/**
	 * This does nothing when the fragment has no context.
	 */
	fun displayAlertErrorWithMessage(message: String) {
		context?.apply {
			val alertDialog = AlertDialog.Builder(this).create()
			alertDialog.setMessage(message)
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok") { dialog, which -> dialog.dismiss() }
			alertDialog.show()
		}
	}

	private fun displayAlertWithTitleMessageAndAction(title: String,
	                                                  message: String,
	                                                  actionOnOkClick: (String) -> Unit) {
		context?.apply {
			val alertDialog = AlertDialog.Builder(this).create()
			alertDialog.setIcon(R.drawable.icon_engage_success)
			alertDialog.setTitle(title)
			alertDialog.setMessage(message)
			// The callback receives a fixed string and runs before the dialog is dismissed.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok") { dialog, which ->
				val result = "Action executed"
				actionOnOkClick.invoke(result)
				dialog.dismiss()
			}
			alertDialog.show()
		}
	}

	/**
	 * Only selected needs are saved, together with the project id and the chosen on-behalf-of id.
	 * With no adapter nothing is saved, but an empty selection is still saved as an empty array.
	 */
	fun saveFilledAndNotCompletedDataToCache() {
		updateInViewModelAllDescriptionsIntroduced()

		val projectNeedsListView = view?.findViewById<RecyclerView>(R.id.project_needs_list)
		val adaper = projectNeedsListView?.adapter as? ProjectNeedsAdapter
		var selectedNeeds = adaper?.data?.filter { it.isSelectedInRequestToEngage }
		var selectedOnBehalfOfId: String? = null

		// Only User and Toplink.Organization produce an id; any other value leaves it null.
		mViewModel?.selectedOnBehalfOf?.let {
			when (it) {
				is Toplink.Organization -> selectedOnBehalfOfId = it.id
				is User -> selectedOnBehalfOfId = it.id
				else -> { }
			}
		}

		selectedNeeds?.let {
			val projectId = mViewModel?.project?.id
			Toplink.ProjectNeed.saveToCache(projectId, it.toTypedArray(), selectedOnBehalfOfId)
		}
	}

	// MARK: Class ProjectRequestToEngageViewModel -
	class ProjectRequestToEngageViewModel: BaseLiveViewModel() {

		/**
		 * This state lives in the view model, so it outlasts the fragment's view.
		 */
		var project: Toplink.Project? = null
		var projectOwners: Array<Toplink.Organization>? = null
		var projectNeeds: Array<Toplink.ProjectNeed>? = null

		/**
		 * This is typed Any so it can hold either the current User or a Toplink.Organization.
		 */
		var selectedOnBehalfOf: Any? = null

		/**
		 * This is reassigned on each engageForProject call, so observers must be attached after
		 * that call.
		 */
		var engageSuccess: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

		// Current User Organization
		private val ldCurrentUserOrganization: MutableLiveData<Toplink.Organization> = MutableLiveData<Toplink.Organization>()
		private val ldCurrentUserOrganizationError: MutableLiveData<Exception> = MutableLiveData<Exception>()

		/**
		 * This stays null until the organization load posts a value.
		 */
		val currentUserOrganization: Toplink.Organization?
			get() = ldCurrentUserOrganization.value

		fun loadCurrentUserOrganization(organizationId: String?) {
			organizationId?.let {
				executeAsync {
					try {
						// postValue hands the result to main-thread observers whatever thread the
						// block runs on; errors go to the separate error LiveData.
						ldCurrentUserOrganization.postValue(EventsServiceManager.instance.getOrganization(organizationId))
					} catch (e: Exception) {
						ldCurrentUserOrganizationError.postValue(e)
					}
				}
			}
		}

		fun observeCurrentUserOrganization(owner: LifecycleOwner,
		                                   observer: Observer<Toplink.Organization>,
		                                   errorObserver: Observer<Exception>) {
			// Both observers are removed automatically when the owner is destroyed.
			ldCurrentUserOrganization.observe(owner, observer)
			ldCurrentUserOrganizationError.observe(owner, errorObserver)
		}

		// MARK: - Engage For Project -
		fun engageForProject(projectId: String?, selectedNeeds: Array<Toplink.ProjectNeed>) {
			// Each attempt reports on its own LiveData, so a newly added observer never sees an
			// earlier result.
			engageSuccess = MutableLiveData<Boolean>()
			// Nothing is sent when projectId is null, and failure is reported instead.
			if (projectId == null) engageSuccess.postValue(false)
			// With no on-behalf-of selection, onBehalfOfId stays null and is passed as null.
			projectId?.let {
				var onBehalfOfId: String? = null
				selectedOnBehalfOf?.let {
					when (it) {
						is Toplink.Organization -> onBehalfOfId = it.id
						is User -> onBehalfOfId = it.id
                        else -> { }
					}
				}
				executeAsync {
					try {
						EventsServiceManager.instance.engageForProject(projectId, onBehalfOfId, selectedNeeds)
						// True is posted only when the service call returns without throwing.
						engageSuccess.postValue(true)
					} catch (e: Exception) {
						engageSuccess.postValue(false)
					}
				}
			}
		}

		fun observeEngageForProject(owner: LifecycleOwner, observer: Observer<Boolean>) {
			// This attaches to whichever LiveData the last engageForProject call created.
			engageSuccess.observe(owner, observer)
		}
	}

}

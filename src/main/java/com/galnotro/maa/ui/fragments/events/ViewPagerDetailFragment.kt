/*
 * Base class for detail screens that page through a list of ids with a ViewPager. onViewCreated
 * reads the start id, the id list and the type lists from the arguments, asks the subclass for an
 * adapter and, on first creation, jumps to the start id's page. Each later page change starts an
 * asynchronous load with ASYNC_DETAIL_TRACK, whose getLoaderData calls the subclass's track with
 * the new position. Every page change with a known id also posts that id to a view model scoped to
 * this fragment.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.ViewPager
import com.galnotro.maa.R
import com.galnotro.maa.common.OnPageSelectedListener
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel

abstract class ViewPagerDetailFragment: Fragment(), LoaderFragmentInterface {
  /**
   * Assigned through the loaderViewModel property. While it is null, page changes start no
   * tracking load.
   */
  protected var mLoaderViewModel: LoaderViewModel? = null
  val sharedViewModelWithChildFragments: ViewPagerSharedViewModel by viewModels()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
    return inflater.inflate(R.layout.view_pager_detail, container, false);
  }

  override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    initLoaderViewModel()

    val pager = view.findViewById<ViewPager>(R.id.detail_pager)
    val id = arguments?.getString(ARG_ID)
    val ids = arguments?.getStringArrayList(ARG_IDS)
    val types = arguments?.getStringArrayList(ARG_TYPES)
    val recordTypes = arguments?.getStringArrayList(ARG_RECORD_TYPES)

    pager?.adapter = getAdapter(ids, types, recordTypes)
    // Skipped after a restore, so the pager keeps its restored page. The listener is added only
    // afterwards, so this first selection starts no tracking load; subclasses such as
    // VenuePagerDetailFragment track the start page in newInstance instead. An id not in ids gives
    // pos -1.
    if (savedInstanceState == null && ids != null) {
      val pos = ids.indexOf(id)
      pager?.currentItem = pos
      onPageChangedToPage(pos, id)
    }

    pager?.addOnPageChangeListener(object : OnPageSelectedListener() {
      override fun onPageSelected(position: Int) {
        // A copy is used so adding the position leaves the fragment's own arguments unchanged.
        val args = Bundle(arguments)
        args.putInt(ARG_POSITION, position)
        mLoaderViewModel?.let { loaderViewModel -> loadAsyncData(loaderViewModel, args, ASYNC_DETAIL_TRACK) }
        onPageChangedToPage(position, ids?.get(position))
      }
    })
  }

  protected abstract fun track(args: Bundle?, position: Int, id: String?, isToplink: Boolean)
  protected abstract fun getAdapter(ids: ArrayList<String>?, types: ArrayList<String>?, recordTypes: ArrayList<String>?): DetailPagerAdapter?

  open fun onPageChangedToPage(position: Int, objectIdForFragment: String?) {
    if (objectIdForFragment != null) {
      sharedViewModelWithChildFragments.fragmentChangedToObjectIdentifier(objectIdForFragment)
    }
  }

  override var loaderViewModel: LoaderViewModel?
    get() = mLoaderViewModel
    set(value) {
        mLoaderViewModel = value
    }

  override val fragment: ViewPagerDetailFragment get() {
    return this;
  }

  /**
   * This is the loader's work: it only tracks the page, with isToplink true when the host is a
   * ToplinkActivity. It returns a bare OK payload, and the finish and error callbacks ignore the
   * result.
   */
  override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
    if (args != null) {
      track(args, args.getInt(ARG_POSITION), null, activity is ToplinkActivity)
    }
    return LoaderPayload(LoaderPayload.STATUS_OK)
  }

  override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {}

  override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {}

  /**
   * Null or empty ids give a count of 0, so the pager shows no pages.
   */
  abstract class DetailPagerAdapter(fragmentManager: FragmentManager, mIds: ArrayList<String>?) : FragmentStatePagerAdapter(fragmentManager) {
    private val mIds: ArrayList<String>? = mIds

    override fun getCount(): Int {
      return mIds?.size ?: 0
    }
  }

  companion object {
    /**
     * Keys are prefixed with the class name so they cannot collide with other bundle keys.
     * ARG_POSITION is private because only the tracking load reads it.
     */
    private val CLASS = ViewPagerDetailFragment::class.java.name
    val ARG_ID = CLASS + ".id"
    val ARG_IDS = CLASS + ".ids"
    val ARG_TYPES = CLASS + ".types"
    val ARG_RECORD_TYPES = CLASS + ".recordTypes"
    private val ARG_POSITION = CLASS + ".position"
    const val ASYNC_DETAIL_TRACK = 1
  }
}

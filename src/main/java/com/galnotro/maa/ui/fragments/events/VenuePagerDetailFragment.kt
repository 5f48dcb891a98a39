/*
 * Pages through venue details, with one VenueDetailFragment per id in ARG_IDS. Each page shown is
 * reported to Tracker as a "Browse page" event with the venue's id and its name from ARG_NAMES.
 * newInstance packs the start id and both lists into the arguments, then tracks the start venue at
 * once.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galnotro.maa.common.Tracker

class VenuePagerDetailFragment : ViewPagerDetailFragment() {

  override fun track(args: Bundle?, position: Int, id: String?, isToplink: Boolean) {
    var pos = position
    var i = id
    var ids = args?.getStringArrayList(ViewPagerDetailFragment.ARG_IDS)

    // A given id is looked up to find the position; otherwise the position picks the id. With ids
    // = [a, b, c], id "c" gives pos 2, and a null id with position 1 gives "b". An id missing from
    // the list gives -1, which the range check below skips.
    if (i != null && ids != null) {
      pos = ids.indexOf(i)
    } else if (ids != null) {
      i = ids[pos]
    }

    if (ids != null && pos >= 0 && pos < ids.size) {
      val names = args?.getStringArrayList(ARG_NAMES)
      Tracker.track(context, "Browse page",
        "page",             "Venue",
        "entityId",         i,
        "entityName",       names?.get(pos),
        "entityType",       "Venue")
    }
  }

  protected override fun getAdapter(ids: ArrayList<String>?, types: ArrayList<String>?, recordTypes: ArrayList<String>?): DetailPagerAdapter {
    return object : ViewPagerDetailFragment.DetailPagerAdapter(childFragmentManager, ids) {
      override fun getItem(position: Int): Fragment = VenueDetailFragment.newInstance(ids!![position])
    }
  }

  companion object {
    private val CLASS = VenuePagerDetailFragment::class.java.name
    val ARG_NAMES = CLASS + ".names"

    fun newInstance(venueId: String, ids: ArrayList<String?>, names: ArrayList<String?>): VenuePagerDetailFragment {
      val details = Bundle()
      details.putString(ViewPagerDetailFragment.ARG_ID, venueId)
      details.putStringArrayList(ViewPagerDetailFragment.ARG_IDS, ids)
      details.putStringArrayList(ARG_NAMES, names)
      val fragment = VenuePagerDetailFragment()
      fragment.arguments = details
      // Because venueId is non-null, the 0 here is replaced by venueId's index in ids.
      fragment.track(details, 0, venueId, false)
      return fragment
    }
  }
}

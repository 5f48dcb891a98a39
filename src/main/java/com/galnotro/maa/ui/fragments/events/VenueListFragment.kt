/*
 * Shows a filterable list of venues from the "venue" table, with rows whose venue_primary equals
 * "true" first and the rest sorted by name. getListCursor builds the query from the filter text in
 * a bundle, and the adapter binds each row's venue_name into a single-text item layout. A tap
 * hands the tapped venue_id, plus the id and name lists that DbHelper.getColumnArrayList2 collects
 * from the cursor, to VenuePagerDetailFragment. When the view is restored, the saved filter bundle
 * is applied; otherwise the fragment arguments are.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseFilterableListFragment

class VenueListFragment : BaseFilterableListFragment() {

  public override fun getListCursor(args: Bundle?): Cursor {
    val projection = arrayOf(
      "_id",
      "venue_id",
      "venue_name")
    val filterText = args?.getString(Filterable.FILTER_TEXT)

    val sb = StringBuilder()
    // This local list shadows the parameter args, so the filter text must be read first. It
    // gathers the selection arguments in placeholder order.
    val args = ArrayList<String?>()
    DbHelper.textFilterSelection(filterText, sb, args, "venue_name")
    // "true" goes last because the ORDER BY placeholder comes after any placeholders
    // textFilterSelection writes into the selection, so this value binds to venue_primary = ?.
    args.add("true")
    // The CASE gives 0 for primary venues and the name otherwise. SQLite sorts numbers before
    // text, so primary venues head the list.
    return DbProvider.getInstance().query(false,
      "venue",
      projection,
      sb.toString(),
      args.toTypedArray(),
      null,
      null,
      "CASE WHEN venue_primary = ? THEN 0 ELSE venue_name END",
      null);
  }

  public override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
    return object : VenueCursorAdapter(cursor) {
      override fun onItemClick(cursor: Cursor) {
        // The tapped row's id, which the pager uses to pick its start page.
        val venueId = cursor.getString(cursor.getColumnIndex("venue_id"))
        val venuesIds = ArrayList<String?>()
        val venuesNames = ArrayList<String?>()
        DbHelper.getColumnArrayList2(cursor,
          "venue_id", venuesIds,
          "venue_name", venuesNames);

        val fragment = VenuePagerDetailFragment.newInstance(venueId, venuesIds, venuesNames)
        (activity as MainActivity?)?.showDetail(fragment, false)
      }
    }
  }

  override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    if (savedInstanceState != null) {
      filter(savedInstanceState.getBundle(Filterable.ARG_FILTERS), false)
    } else {
      filter(arguments, false)
    }
  }

  /**
   * Abstract so each user of the adapter supplies onItemClick.
   */
  private abstract class VenueCursorAdapter(cursor: Cursor) : CursorAdapter<VenueCursorAdapter.ViewHolder>(cursor, true) {
    override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val inflater = LayoutInflater.from(parent.context)
      return ViewHolder(inflater.inflate(R.layout.simple_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
      // With no cursor, nothing is bound and the holder keeps whatever text it had.
      cursor?.let { cursor ->
        // Move to position
        cursor.moveToPosition(pos)

        // Bind the data to the ViewHolder
        val venueName = cursor.getString(cursor.getColumnIndex("venue_name"))

        holder.title.text = venueName
      }
    }

    internal class ViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
      var title: android.widget.TextView

      init {

        title = itemView.findViewById(R.id.list_item_text)
      }
    }
  }

  companion object {

    /**
     * The term is stored in arguments, which onViewCreated passes to filter on first creation.
     */
    fun newInstance(searchTerm: String?): VenueListFragment {
      val args = Bundle()
      args.putString(Filterable.FILTER_TEXT, searchTerm)
      val fragment = VenueListFragment()
      fragment.arguments = args

      return fragment
    }
  }
}

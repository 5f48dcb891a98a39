/*
 * Lists goal actions sorted by description, marks the ones whose matching interest has insights,
 * and opens an insights chooser for a tapped action. Interests and actions load separately through
 * a PeopleViewModel. Both observers call setupList, which does nothing until both are present and
 * the action list is non-empty. The adapter is built on the first complete pass and is then only
 * refilled. Each action is paired with its interest at bind time by matching action ids.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.Recommendation.Interest
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.ui.MainActivity
import java.util.Collections

class InterestsListFragment : Fragment() {
    /**
     * Puts actions with a null description last and treats two nulls as equal; others are ordered
     * by Utils.compareIgnoreCase. Example: descriptions [null, "x"] sort to ["x", null].
     */
    public var mComparator : Comparator<Interest.Action> = Comparator { action1, action2 ->
                    if (action1.description == null) {
                        if (action2.description == null) {
                            return@Comparator 0
                        } else {
                            return@Comparator 1
                        }
                    } else {
                        if (action2.description == null) {
                            return@Comparator -1
                        } else {
                            return@Comparator Utils.compareIgnoreCase(action1.description, action2.description)
                        }
                    }
                }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.interests_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProvider(this) scopes the model to this fragment, not to the host activity.
        val viewModel = ViewModelProvider(this).get(PeopleViewModel::class.java)
        view.findViewById<Toolbar?>(R.id.main_toolbar)?.apply {
            title = "What are your goals?"
        }
        view.findViewById<RecyclerView?>(R.id.interests)?.apply {
            layoutManager = LinearLayoutManager(this@InterestsListFragment.context, RecyclerView.VERTICAL, false)
        }
        // Both observers rebuild the list because either dataset may arrive first; the observers
        // are registered before the loads start.
        viewModel.observeInterests(viewLifecycleOwner) { setupList(viewModel) }
        viewModel.observeActions(viewLifecycleOwner) { setupList(viewModel) }
        viewModel.loadInterests()
        viewModel.loadActions()
    }

    /**
     * Returns early when interests or actions are missing, or when there are no actions, so the
     * list keeps whatever it showed before.
     */
    private fun setupList(viewModel: PeopleViewModel) {
        val interests = viewModel.interests
        val actions = viewModel.actions
        if (interests == null || actions == null || actions.size == 0) {
            return
        }
        val view = view
        val rvInterests = view?.findViewById<RecyclerView?>(R.id.interests)
        // Sorts a fresh copy, so the view model's actions keep their order.
        val dataset = ArrayList(actions.toList())
        //sort alphabetically
        Collections.sort(dataset, mComparator)
        // The adapter is created once; later calls reuse it through setData. The cast assumes that
        // only this method sets the adapter.
        var adapter = rvInterests?.adapter
        if (adapter == null) {
            adapter = object : InterestsAdapter(dataset, interests) {
                override fun onItemClick(action: Interest.Action, interest: Interest?) {
                    val fragment = ChooseInsightsFragment.newInstance(action, interest)
                    // The cast tolerates a null activity, but a host of another type would throw
                    // ClassCastException.
                    val activity = activity as MainActivity?
                    activity?.showDetail(fragment, false)
                }
            }
            rvInterests?.setAdapter(adapter)
        } else {
            (adapter as InterestsAdapter).setData(dataset, interests)
        }
    }

    /**
     * Abstract so that its creator supplies onItemClick. The interests array is kept apart from
     * the action list and is searched on every bind.
     */
    abstract class InterestsAdapter(
        data: ArrayList<Interest.Action>,
        var interests: Array<Interest>?
    ) :
        RecyclerViewArrayListAdapter<Interest.Action, InterestsAdapter.InterestViewHolder>(data) {

        /**
         * Replaces both the action list and the interests array, keeping them consistent for later
         * binds.
         */
        fun setData(data: ArrayList<Interest.Action>, interests: Array<Interest>?) {
            super.setData(data)
            this.interests = interests
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.interest_list_item, parent, false)
            return InterestViewHolder(view)
        }

        /**
         * Finds the interest for this row with a linear scan through interests, where the first
         * one whose action id equals the row's action id wins. The cost of each bind grows with
         * the number of interests.
         */
        override fun onBindViewHolder(holder: InterestViewHolder, position: Int) {
            val dataSet = data
            if (dataSet != null) {
                val action = dataSet.get(position)
                if (action != null) {
                    var interest: Interest? = null
                    ImageUtils.loadImage(holder.image, action.imageUrl)
                    holder.name.text = action.name
                    holder.description.text = action.description
                    if (interests != null) {
                        for (i in interests!!) {
                            if (i.action?.id == action.id) {
                                interest = i
                                break
                            }
                        }
                    }
                    // Both branches set the visibility and colours of the count, arrow and texts,
                    // because rows are recycled and would otherwise keep the previous row's look.
                    // Example: a matched interest with 3 insights shows "3" in blue with the arrow
                    // hidden, while no match or no insights shows gray text and the arrow.
                    if (interest == null || interest.insights == null || interest.insights!!.size == 0) {
                        holder.insightsCount.visibility = View.GONE
                        holder.arrow.visibility = View.VISIBLE
                        holder.name.setTextColor(holder.itemView.context.resources.getColor(R.color.gray_list_item_title))
                        holder.description.setTextColor(holder.itemView.context.resources.getColor(R.color.gray_list_item_subtitle))
                    } else {
                        holder.insightsCount.visibility = View.VISIBLE
                        holder.arrow.visibility = View.GONE
                        holder.insightsCount.text = "${interest?.insights?.size ?: 0}"
                        val blue = holder.itemView.context.resources.getColor(R.color.main_blue)
                        holder.name.setTextColor(blue)
                        holder.description.setTextColor(blue)
                    }
                    // The listener gets this row's matched interest, which may be null.
                    val finalInterest = interest
                    holder.itemView.setOnClickListener {
                        onItemClick(action, finalInterest)
                    }
                }
            }
        }

        abstract fun onItemClick(action: Interest.Action, interest: Interest?)

        /**
         * Looks up the five child views once, when the holder is created, so binding does no view
         * searches.
         */
        class InterestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var image: ShapeableImageView
            var name: TextView
            var description: TextView
            var insightsCount: TextView
            var arrow: ImageView

            init {
                image = itemView.findViewById(R.id.interest_list_image)
                name = itemView.findViewById(R.id.interest_list_name)
                description = itemView.findViewById(R.id.interest_list_description)
                insightsCount = itemView.findViewById(R.id.interest_list_insights_count)
                arrow = itemView.findViewById(R.id.interest_list_arrow)
            }
        }
    }
}

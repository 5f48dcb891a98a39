/*
 * Lets the user pick which insights belong to an interest by showing them in three lists: those
 * already selected, recommended ones, and all the rest. The fragment copies its action and
 * interest into ChooseInsightsViewModel, or takes them back from it, then observes both the
 * interest and the insight catalogue. Whenever either update arrives, it sorts the catalogue into
 * the three lists again. A click builds a new insight list from the view model's current interest,
 * with the clicked insight added or removed, and passes it to updateInterest. The search box sets
 * the same text filter on all three adapters.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.data.Recommendation

import java.util.Locale

class ChooseInsightsFragment : Fragment() {
    /**
     * Set only by newInstance and never written to a Bundle, so after the fragment is recreated
     * both start null and setupViewModel fills them from the view model.
     */
    private var mAction: Recommendation.Interest.Action? = null
    private var mInterest: Recommendation.Interest? = null

    companion object {
        fun newInstance(action: Recommendation.Interest.Action, interest: Recommendation.Interest?): ChooseInsightsFragment {
            return ChooseInsightsFragment().apply {
                mAction = action
                mInterest = interest
            }
        }

        /**
         * Sorts each catalogue insight into exactly one list, checking in order: selected, then
         * recommended, then all. For example, with interest ids [a, b] and catalogue a, c (score
         * 2), d (not followed, score 0), the lists are selected [a], recommended [c], all [d].
         * Interest insights missing from the catalogue are not shown anywhere, and a null
         * catalogue leaves all three lists empty and hidden.
         */
        private fun setupLists(viewModel: ChooseInsightsViewModel,
            interest: Recommendation.Interest?,
            insights: Array<Recommendation.Interest.Insight>?,
            selectedInsightsList: RecyclerView,
            recommendedInsightsList: RecyclerView,
            allInsightsList: RecyclerView) {

            val recommendedInsights: ArrayList<String> = arrayListOf()
            val selectedItems = arrayListOf<Recommendation.Interest.Insight>()
            val unselectedItems = arrayListOf<Recommendation.Interest.Insight>()
            val recommendedItems = arrayListOf<Recommendation.Interest.Insight>()

            // Interest insights with a null id are skipped, so a catalogue insight with a null id
            // can never count as selected.
            interest?.insights?.forEach { insight ->
                insight.id?.let { id ->
                    recommendedInsights.add(id)
                }
            }

            // Insights already in the interest are selected; followed or scored ones are recommended
            insights?.forEach { insight ->
                if (recommendedInsights.any { id -> insight.id == id }) {
                    selectedItems.add(insight)
                } else if (insight.following || insight.score > 0) {
                    recommendedItems.add(insight)
                } else {
                    unselectedItems.add(insight)
                }
            }

            // Deselecting removes every interest entry whose id equals the clicked one and sends
            // the remaining list to the view model; the lists are redrawn when that update is
            // observed.
            setupListAdapter(selectedInsightsList, selectedItems, object : ChooseInsightsAdapter.OnItemClickListener {
                override fun onItemCLick(insight: Recommendation.Interest.Insight) {
                    val insights = arrayListOf<Recommendation.Interest.Insight>()
                    viewModel.interest?.insights?.let { insightsList ->
                        insightsList.forEach {
                            if (it.id != insight.id) {
                                insights.add(it)
                            }
                        }
                    }
                    viewModel.updateInterest(insights)
                }
            })
            // Selecting appends the clicked insight to a copy of the current interest insights, or
            // to an empty list if the interest or its insights are null.
            setupListAdapter(allInsightsList, unselectedItems, object : ChooseInsightsAdapter.OnItemClickListener {
                override fun onItemCLick(insight: Recommendation.Interest.Insight) {
                    val insights = arrayListOf<Recommendation.Interest.Insight>()
                    viewModel.interest?.insights?.let {
                        insights.addAll(it.toList())
                    }
                    insights.add(insight)
                    viewModel.updateInterest(insights)
                }
            })
            setupListAdapter(recommendedInsightsList, recommendedItems, object : ChooseInsightsAdapter.OnItemClickListener {
                override fun onItemCLick(insight: Recommendation.Interest.Insight) {
                    val insights = arrayListOf<Recommendation.Interest.Insight>()
                    viewModel.interest?.insights?.let {
                        insights.addAll(it.toList())
                    }
                    insights.add(insight)
                    viewModel.updateInterest(insights)
                }
            })
        }

        /**
         * Hides the list's parent container when data is null or empty. Otherwise it shows the
         * container and either creates the adapter or reuses it, so a filter that is already set
         * stays in force.
         */
        private fun setupListAdapter(list: RecyclerView, data: ArrayList<Recommendation.Interest.Insight>?, listener: ChooseInsightsAdapter.OnItemClickListener) {
            if (data != null && data.size > 0) {
                (list.parent as View).visibility = View.VISIBLE

                // Assumes any adapter already on the list is a ChooseInsightsAdapter.
                val listAdapter = list.adapter as ChooseInsightsAdapter?
                if (listAdapter == null) {
                    list.adapter = ChooseInsightsAdapter(data, listener)
                } else {
                    listAdapter.setData(data)
                }
            } else {
                (list.parent as View).visibility = View.GONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.insights_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewModel = setupViewModel()

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        toolbar?.title = "Select focus areas for ${mAction?.name}"

        val selectedInsightsList = view.findViewById<RecyclerView>(R.id.selected_insights)
        selectedInsightsList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        val recommendedInsightsList = view.findViewById<RecyclerView>(R.id.recommended_insights)
        recommendedInsightsList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        val allInsightsList = view.findViewById<RecyclerView>(R.id.all_insights)
        allInsightsList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // The observers are registered only when all three lists are present in the inflated
        // layout.
        if (selectedInsightsList != null && recommendedInsightsList != null && allInsightsList != null) {
            // Each observer takes the value it did not receive from the view model's current
            // state, so the first update may sort insights against a null interest or a null
            // catalogue.
            viewModel.observeInterest(this, { interest ->
                setupLists(viewModel, interest, viewModel.insights, selectedInsightsList, recommendedInsightsList, allInsightsList)
            }, {
                Toast.makeText(App.instance, R.string.update_interest_error_message, Toast.LENGTH_LONG).show()
            })
            // Errors while loading insights are ignored; only interest update failures show a
            // toast.
            viewModel.observeInsights(this, { insights ->
                setupLists(viewModel, viewModel.interest, insights, selectedInsightsList, recommendedInsightsList, allInsightsList)
            }, {
            })
        }

        // Called after the observers are registered, so the observers can receive the loaded
        // insights.
        viewModel.loadInsights()

        val search = view.findViewById<EditText>(R.id.search)
        // Filters only adapters that already exist; an adapter created later starts with no
        // filter.
        search?.addTextChangedListener(OnTextChangedListener { sequence ->
            (selectedInsightsList?.adapter as ChooseInsightsAdapter?)?.setFilter(sequence.toString())
            (allInsightsList?.adapter as ChooseInsightsAdapter?)?.setFilter(sequence.toString())
            (recommendedInsightsList?.adapter as ChooseInsightsAdapter?)?.setFilter(sequence.toString())
        })
    }

    /**
     * Values passed to newInstance win and are stored in the view model. When the fields are null,
     * as after recreation, they are read back from the view model.
     */
    private fun setupViewModel(): ChooseInsightsViewModel {
        val viewModel = ViewModelProvider(this).get(ChooseInsightsViewModel::class.java)
        if (mAction == null) {
            mAction = viewModel.action
        } else {
            viewModel.action = mAction
        }
        if (mInterest == null) {
            mInterest = viewModel.interest
        } else {
            viewModel.interest = mInterest
        }

        return viewModel
    }

    /**
     * Keeps the full data and a filtered copy; every change to the filter or the data rebuilds the
     * copy, and the copy is the only thing shown.
     */
    class ChooseInsightsAdapter(private var mData: ArrayList<Recommendation.Interest.Insight>?, private val mListener: OnItemClickListener) : RecyclerView.Adapter<ChooseInsightsAdapter.ChooseInsightsViewHolder>() {
        inner class ChooseInsightsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var image: ShapeableImageView = itemView.findViewById(R.id.insight_list_image)
            var title: TextView = itemView.findViewById(R.id.insight_list_title)
        }

        interface OnItemClickListener {
            fun onItemCLick(insight: Recommendation.Interest.Insight)
        }

        private var mFilter: String? = null

        /**
         * Shown rows; getItemCount and onBindViewHolder read only from this list.
         */
        private val mFilteredData: ArrayList<Recommendation.Interest.Insight> = arrayListOf()

        /**
         * Fills the filtered list before the RecyclerView first asks for a count.
         */
        init {
            filter()
        }

        fun setFilter(filter: String?) {
            mFilter = filter
            filter()
        }

        fun setData(data: ArrayList<Recommendation.Interest.Insight>) {
            mData = data
            filter()
        }

        /**
         * A null or blank filter shows all data. Otherwise the match is a case-insensitive
         * substring test on the title using the default locale, and insights with a null title are
         * left out. For example, the filter "SLE" keeps "Better sleep".
         */
        private fun filter() {
            mFilteredData.clear()
            val filter = mFilter
            if (filter.isNullOrBlank()) {
                mData?.let {
                    mFilteredData.addAll(it)
                }
            } else {
                val filterLowered = filter.lowercase(Locale.getDefault())
                mData?.let { data ->
                    data.forEach {
                        it.title?.let { title ->
                            if (title.lowercase(Locale.getDefault()).contains(filterLowered)) {
                                mFilteredData.add(it)
                            }
                        }
                    }
                }
            }
            // Redraws every row, since the filtered list may have changed anywhere.
            notifyDataSetChanged()

        }

        override fun getItemCount(): Int {
            return mFilteredData.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChooseInsightsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.insight_list_item, parent, false)

            return ChooseInsightsViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChooseInsightsViewHolder, position: Int) {
            // The position indexes the filtered list, and the click sends the bound insight object
            // itself, not its position.
            val insight = mFilteredData[position]
            ImageUtils.loadImage(holder.image, insight.imageUrl)
            holder.title.text = insight.title
            holder.itemView.setOnClickListener {
                mListener.onItemCLick(insight)
            }
        }
    }
}

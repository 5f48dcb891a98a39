/*
 * Shows the delegators passed in the arguments as a list of user rows in the empty_list layout.
 * onViewCreated wraps each delegator in a GeneralListConfiguratorObject paired with its own
 * UserViewHolder and hands the whole list to a GeneralAdapter. Tapping a row clears calendar sync
 * for the current event's name. It then, through runIfStarted, shows a SwitchUserDialogFragment
 * for that delegator's id.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.CalendarSyncService
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Delegator
import com.galnotro.maa.ui.fragments.base.general.GeneralAdapter
import com.galnotro.maa.ui.fragments.base.general.GeneralListConfiguratorObject
import com.galnotro.maa.ui.fragments.base.general.viewholders.UserViewHolder
import com.galnotro.maa.ui.fragments.dialogs.SwitchUserDialogFragment

class DelegatorListFragment : Fragment() {

    companion object {
        /**
         * Prefixing the keys with the fully qualified class name keeps them apart from argument
         * keys built from other class names.
         */
        private val CLASS = DelegatorListFragment::class.java.name
        private val ARG_DELEGATORS = "$CLASS.delegators"
        val ARG_DELEGATOR = "$CLASS.delegator"
        val ARG_CHANGE_SPOUSE_PASSWORD_RESULT = "$CLASS.changeSpousePasswordResult"

        fun newInstance(delegators: ArrayList<Delegator>?): DelegatorListFragment {
            val f = DelegatorListFragment()
            val args = Bundle()
            args.putParcelableArrayList(ARG_DELEGATORS, delegators)
            f.arguments = args
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.empty_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.empty_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val objects = ArrayList<GeneralListConfiguratorObject>()
        // A missing or null list leaves objects empty, so the adapter gets no rows.
        val delegators = arguments?.getParcelableArrayList<Delegator>(ARG_DELEGATORS)
        delegators?.forEach {
            val configurator = GeneralListConfiguratorObject()
            configurator.dataObject = it
            // A view holder is inflated up front for each delegator, with recyclerView used only
            // as the layout parent and not attached.
            configurator.viewHolder = object : UserViewHolder(ToplinkUtils.inflate(recyclerView, R.layout.member_list_item, false)) {
                override fun onItemClick(dataObject: Any) {
                    val delegator = dataObject as Delegator
                    // Clearing happens before and outside runIfStarted, so it does not depend on
                    // the fragment's state.
                    CalendarSyncService.clear(CurrentEvent.load()?.name)
                    runIfStarted {
                        SwitchUserDialogFragment.newInstance(delegator.id).show(fragmentManager)
                    }
                }

                override fun onSomethingElseClick(dataObject: Any) {
                    //NOP
                }
            }
            objects.add(configurator)
        }
        recyclerView.adapter = GeneralAdapter(objects)
    }
}

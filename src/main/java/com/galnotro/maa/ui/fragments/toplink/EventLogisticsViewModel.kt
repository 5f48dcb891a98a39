/*
 * Loads logistics data on a background task through executeAsync and publishes it through two
 * LiveData pairs, each with its own error channel. One pair carries an event's logistics fetched
 * from EventsServiceManager and sorted by their sort field; the other carries a Cursor over the
 * local "logistic" table. Each load posts either its data or the caught exception, and the observe
 * methods bind a lifecycle owner's observers to the matching pair, so the fragment must observe
 * before results matter to it.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.database.Cursor

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

import java.util.Collections

class EventLogisticsViewModel : BaseLiveViewModel(){

    internal val ldLogistics = MutableLiveData<ArrayList<Toplink.Logistic>>()
    internal val ldLogisticsError = MutableLiveData<Exception>()
    private val currentEventLogistics = MutableLiveData<Cursor>()
    private val currentEventLogisticsError = MutableLiveData<Exception>()

    /**
     * Sorts ascending by each item's sort value, so an item with sort 1 comes before one with sort
     * 2.
     */
    internal val mComparator = Comparator<Toplink.Logistic>{ a1, a2 -> a1.sort.compareTo(a2.sort) }


    fun loadEventLogistics(eventId : String){
        executeAsync {
            try{
                val data = EventsServiceManager.instance.getToplinkEventLogistics(eventId)
                // A null response posts neither data nor an error, so observers receive nothing
                // for that load.
                data?.let {
                    // The response array is copied into a new list, so the sort below does not
                    // reorder the array itself.
                    val list = arrayListOf<Toplink.Logistic>(*it)
                    Collections.sort(list, mComparator)
                    ldLogistics.postValue(list)
                }
            }catch (e : Exception){
                Utils.printStackTrace(e)
                ldLogisticsError.postValue(e)
            }
        }
    }

    fun loadCurrentEventLogistics() {
        executeAsync {
            try {
                // The order clause casts logistic_sort to an integer, so "10" sorts after "2"
                // rather than before it as plain text ordering would.
                val dbData = DbProvider.getInstance().query(
                        false,
                        "logistic",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "CAST(logistic_sort AS INTEGER)",
                        null)
                // postValue is used because this runs off the main thread; the cursor is handed to
                // the observing adapter.
                currentEventLogistics.postValue(dbData)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                currentEventLogisticsError.postValue(e)
            }
        }
    }

    fun observeLogistics(owner: LifecycleOwner,
                     observer: Observer<ArrayList<Toplink.Logistic>>,
                     errorObserver: Observer<Exception>) {
        ldLogistics.observe(owner, observer)
        ldLogisticsError.observe(owner, errorObserver)
    }

    fun observeCurrentEventLogistics(owner: LifecycleOwner,
                               observer: Observer<Cursor>,
                               errorObserver: Observer<Exception>) {
        currentEventLogistics.observe(owner, observer)
        currentEventLogisticsError.observe(owner, errorObserver)
    }
}

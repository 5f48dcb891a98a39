/*
 * Loads event lists inside executeAsync through EventsServiceManager and publishes them as
 * LiveData for a lifecycle owner to observe. loadEventsOfType fills the list for the chosen chip,
 * and preloadMyEvents fills a separate list of the user's own events. When a fetch returns null or
 * throws, an empty list is posted, so observers always receive a list; only loadEventsOfType also
 * reports the exception.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class EventsWithChipFiltersViewModel: BaseLiveViewModel() {

   /**
    * Holds the list for the currently selected chip, replaced on each load.
    */
   internal val ldCurrentListOfEvents = MutableLiveData<ArrayList<Toplink.BaseEvent>>()
   /**
    * Set only by loadEventsOfType, and only when a load throws.
    */
   internal val ldError = MutableLiveData<Exception>()
   /**
    * Private, and readable only through observePreloadedMyEvents.
    */
   private val ldPreloadedMyEvents = MutableLiveData<ArrayList<Toplink.BaseEvent>>()

   fun preloadMyEvents() {
      executeAsync {
         try {
            EventsServiceManager.instance.getMyEvents()?.let {
               ldPreloadedMyEvents.postValue(it)
            } ?: ldPreloadedMyEvents.postValue(arrayListOf())
         } catch (e: Exception) {
            Utils.printStackTrace(e)
            ldPreloadedMyEvents.postValue(arrayListOf())
         }
      }
   }

   fun loadEventsOfType(eventsOfType: TYPE_OF_CHIP_EVENTS) {
      executeAsync {
         try {
            (when(eventsOfType){
               TYPE_OF_CHIP_EVENTS.MY_EVENTS -> EventsServiceManager.instance.getMyEvents()
               TYPE_OF_CHIP_EVENTS.UPCOMING -> EventsServiceManager.instance.getUpcomingEvents()
               TYPE_OF_CHIP_EVENTS.PAST -> EventsServiceManager.instance.getPastEvents()
               TYPE_OF_CHIP_EVENTS.OPEN_REGISTRATION -> EventsServiceManager.instance.getOpenRegistrationEvents()
            })?.let {
               ldCurrentListOfEvents.postValue(it)
            } ?: ldCurrentListOfEvents.postValue(arrayListOf())

            } catch (e:Exception){
               Utils.printStackTrace(e)
               ldCurrentListOfEvents.postValue(arrayListOf())
               // The empty list is posted along with the error, so a failed load also clears the
               // list shown for the previous chip.
               ldError.postValue(e)
            }
      }
   }

   /**
    * Both observers are tied to the same owner, so the LiveData stops delivering to them once that
    * owner is destroyed.
    */
   fun observeCurrentListOfEvents(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.BaseEvent>>, errorObserver: Observer<Exception>) {
      ldCurrentListOfEvents.observe(owner, observer)
      ldError.observe(owner, errorObserver)
   }

   fun observePreloadedMyEvents(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.BaseEvent>>) {
      ldPreloadedMyEvents.observe(owner, observer)
   }
}

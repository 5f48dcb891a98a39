/*
 * Shows the upcoming-event overview: the event's location, a horizontal carousel of the signed-in
 * profile's registration and travel items, a build-your-agenda card, and a grid of logistics
 * entries read from the local "logistic" table. setupDetails fills every section and runs again
 * when the current event changes. Profile broadcasts, agenda broadcasts and database change
 * callbacks each rerun only the sections they affect. Logistics rows are queried off the main
 * thread in UpcomingEventViewModel and delivered through LiveData to updateLogistics, which
 * installs a new LogisticsCursorAdapter for each delivery. Receivers are registered in
 * setupDetails and onResume and removed in onPause and onDestroyView, while the database observer
 * is registered in onStart and removed in onStop.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.drawable.GradientDrawable
import android.icu.text.DateFormatSymbols
import android.icu.util.Calendar
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink.RegistrationItem
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.toplink.EventLogisticDetailsFragment
import java.text.SimpleDateFormat

/**
 * Implements DbProvider.DBObserver so that reload receives table-change notifications between
 * onStart and onStop.
 */
class UpcomingEventFragment : BaseEventFragment(), DbProvider.DBObserver {
    /**
     * Assigned in onViewCreated; while it is still null, the safe call in updateLogistics starts
     * no query.
     */
    var viewModel: UpcomingEventViewModel? = null

    override val layoutRes: Int
        get() = R.layout.upcoming_event

    /**
     * Keeps the logistics cursor in LiveData so that a query run by executeAsync reaches the UI
     * through the observing owner's lifecycle.
     */
    class UpcomingEventViewModel : BaseLiveViewModel() {
        private val ldLogisticsCursor = MutableLiveData<Cursor?>()

        /**
         * Each call swaps the observer for this owner and then starts a fresh query, so every call
         * leads to exactly one new delivery.
         */
        fun getLogistics(owner: LifecycleOwner, observer: (Cursor?) -> Unit) {
            // Dropping the owner's earlier observers keeps repeated calls, one per updateLogistics
            // run, from stacking callbacks that would each rebuild the adapter on every delivery.
            ldLogisticsCursor.removeObservers(owner)
            ldLogisticsCursor.observe(owner) { observer(it) }
            executeAsync {
                var cursor: Cursor? = null
                try {
                    // Sorting on logistic_sort cast to an integer orders rows numerically. For
                    // example, "2" comes before "10", whereas a text sort would put "10" first.
                    cursor = DbProvider.getInstance().query(
                        false, "logistic", null,
                        null, null, null, null,
                        "CAST(logistic_sort AS INTEGER)", null
                    )
                } catch (e: Exception) {
                    // A failing query is only logged; cursor stays null and is still posted below.
                    Utils.printStackTrace(e)
                }

                // postValue delivers to observers on the main thread. A null cursor from a failed
                // query reaches updateLogistics, which counts it as zero rows.
                ldLogisticsCursor.postValue(cursor)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model and its LiveData are reused when the
        // fragment's view is recreated.
        viewModel = ViewModelProvider(this).get(UpcomingEventViewModel::class.java)

        // Must follow the viewModel assignment, because setupDetails ends in updateLogistics,
        // which queries through viewModel.
        setupDetails()
    }

    /**
     * Rebuilds every section of the screen. It runs on view creation and again from
     * currentEventSetReceiver whenever a new current event is set.
     */
    fun setupDetails() {
        // Unregistering first keeps reruns of setupDetails from registering this receiver a second
        // time, which would deliver each broadcast twice.
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(currentEventSetReceiver)
        LocalBroadcastManager.getInstance(App.instance)
            .registerReceiver(
                currentEventSetReceiver,
                IntentFilter(CurrentEvent.CURRENT_EVENT_SET)
            )

        // Without a stored event, the location view is left as the layout defines it.
        val event = CurrentEvent.load()

        if (event != null) {
            val thisView = view
            if (thisView != null) {
                val location =
                    thisView.findViewById<TextView>(R.id.event_location)
                if (location != null) {
                    location.visibility = View.VISIBLE

                    // A "Physical" event shows its city and country joined with ", ", as in
                    // "<city>, <country>". Any other format value shows the virtual meeting string
                    // instead.
                    location.text = if (event.format == "Physical") {
                        sequenceOf(
                            event.city,
                            event.country
                        ).joinToString()
                    } else {
                        getString(R.string.virtual_meeting)
                    }
                }
            }
        }

        // The profile receiver stays registered across pause and resume and is removed only in
        // onDestroyView, unlike the agenda and event receivers.
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(App.instance)
            .registerReceiver(receiver, IntentFilter(Profile.PROFILE_SET))

        // Registration and agenda are refreshed from stored data each time setupDetails runs;
        // logistics follows after the agenda receiver is in place.
        updateRegistration()
        updateAgendaCard()

        // This receiver is also registered in onResume and removed in onPause.
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(agendaDidLoadReceiver)
        LocalBroadcastManager.getInstance(App.instance)
            .registerReceiver(
                agendaDidLoadReceiver,
                IntentFilter(MainActivity.ACTION_AGENDA_LOADED)
            )

        // Starts an asynchronous query, so the logistics grid fills only when the cursor is
        // delivered.
        updateLogistics()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so reload only runs while the fragment is started.
        DbProvider.getInstance().registerObserver(this)
    }

    override fun onStop() {
        super.onStop()
        DbProvider.getInstance().unregisterObserver(this)
    }

    /**
     * Only the profile receiver is removed here; onPause removes the agenda and event receivers.
     */
    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(receiver)
        super.onDestroyView()
    }

    /**
     * Changes to any table other than "logistic" are ignored. The refresh is posted to the UI
     * thread because updateLogistics touches views, and it is dropped when activity is null.
     */
    override fun reload(tableName: String?) {
        if (tableName == "logistic") {
            activity?.runOnUiThread { updateLogistics() }
        }
    }

    /**
     * Builds the carousel in a fixed order: help, registration status, arrival flights, departure
     * flights, transfers, hotels. Without a profile that has an opportunity, both the title and
     * the list are hidden.
     */
    private fun updateRegistration() {

        val profile = Profile.load()
        val registrationTitle =
            view?.findViewById<TextView>(R.id.for_you_label_headder)
        if (profile != null && profile.opportunity != null) {

            registrationTitle?.visibility = View.VISIBLE

            val registrationList =
                view?.findViewById<RecyclerView>(R.id.upcoming_event_registration)

            if (registrationList != null) {
                // Registration item, Logistics need help
                val carouselList = arrayListOf(
                    RegistrationItem(
                        id = "Need help id",
                        type = "help",
                        iconResId = R.drawable.home_need_help,
                        titleResId = R.string.need_help,
                        subtitle = null,
                        clickListener = { blockHelpClick.invoke() }
                    )
                )

                // Registration status
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                // The registration record's status takes priority, and the opportunity's stage
                // name is the fallback. The !! relies on the opportunity null check above. If both
                // are null, no status item is added.
                val registrationStatus =
                    profile.registration?.status ?: profile.opportunity!!.stageName

                registrationStatus?.let { status ->
                    val item: RegistrationItem?
                    var colorId: Int? = null
                    var resId: Int? = null
                    // Only the exact strings "Registered" and "Cancelled" get their own colour and
                    // icon. Any other value, such as an intermediate stage name, gets orange with
                    // a clock.
                    when(status) {
                        "Registered" -> {
                            colorId = R.color.session_action_text_color_green
                            resId = R.drawable.icon_double_checkmark
                        }
                        "Cancelled" -> {
                            colorId = R.color.red_magenta
                            resId = R.drawable.icon_close_2_blue_gray
                        }
                        else -> {
                            colorId = R.color.orange
                            resId = R.drawable.icon_clock
                        }
                    }

                    // Tapping opens a one-item list that repeats this status under the
                    // registration_status title. That copy has no click listener of its own.
                    item = RegistrationItem(
                        id = "RegistrationId",
                        type = null,
                        iconResId = R.drawable.icon_registration_status,
                        subtitle = status,
                        drawableResId = resId,
                        colorResId = colorId,
                        titleResId = R.string.register,
                        clickListener = {

                            val registrationList = RegistrationsListFragment.newInstance(
                                arrayListOf(
                                    RegistrationItem(
                                        id = "RegistrationId",
                                        type = null,
                                        iconResId = R.drawable.icon_registration_status,
                                        subtitle = status,
                                        drawableResId = resId,
                                        colorResId = colorId,
                                        titleResId = R.string.registration_status
                                    )
                                )
                            )
                            (activity as MainActivity?)?.showDetail(registrationList, false)
                        }
                    )

                    carouselList.add(item)
                }

                // Flight
                val dateFormatter = SimpleDateFormat("dd MMMM", LocaleUtils.locale)
                val arrivalList = arrayListOf<RegistrationItem>()
                val departureList = arrayListOf<RegistrationItem>()
                // Flights are split into two lists by exact type. A flight whose type is neither
                // "Arrival" nor "Departure" is left out of both.
                profile.logistics?.let { logistics ->
                    logistics.flights?.let { flights ->
                        flights.forEach { flight ->
                            val date = flight.date?.let { dateFormat.parse(it) }
                            val day = if (date != null) dateFormatter.format(date) else null
                            if (flight.type == "Arrival") {
                                // Arrivals list origin then destination, with null parts removed.
                                // If both are null, ifEmpty turns the list into null and the route
                                // part disappears. For example, from "A" and to "B" gives "A B",
                                // and only to "B" gives "B".
                                val fromTo =
                                    sequenceOf(flight.from, flight.to).filterNotNull().toList()
                                        .ifEmpty { null }?.joinToString(" ")
                                // Null parts are skipped and the rest joined with a spaced bar.
                                // For example, day "05 <month>", number "XY123" and route "A B"
                                // give "05 <month>  |  XY123  |  A B".
                                val str = mutableListOf(day, flight.number, fromTo).filterNotNull()
                                    .joinToString(separator = "  |  ")
                                val item = RegistrationItem(
                                    id = flight.id,
                                    type = null,
                                    iconResId = R.drawable.icon_arrival_flight,
                                    subtitle = str,
                                    titleResId = R.string.arrival_flight_info
                                )
                                arrivalList.add(item)
                            } else if (flight.type == "Departure") {
                                // Departures list destination before origin, the reverse of the
                                // arrival order.
                                val fromTo =
                                    sequenceOf(flight.to, flight.from).filterNotNull().toList()
                                        .ifEmpty { null }?.joinToString(" ")
                                val str = mutableListOf(day, flight.number, fromTo).filterNotNull()
                                    .joinToString(separator = "  |  ")
                                val item = RegistrationItem(
                                    id = flight.id,
                                    type = null,
                                    iconResId = R.drawable.icon_departure_flight,
                                    subtitle = str,
                                    titleResId = R.string.departure_flight_info
                                )
                                departureList.add(item)
                            }
                        }
                    }
                }

                // Adds one summary card per direction. Its count badge is set only for two or more
                // flights, so a single flight shows the icon without a number. Tapping opens the
                // per-flight list built above.
                if (arrivalList.isNotEmpty()) {
                    val item = RegistrationItem(
                        id = "flight arrival",
                        type = null,
                        iconResId = R.drawable.icon_arrival_flight,
                        titleResId = R.string.flight,
                        subtitle = null,
                        count = if (arrivalList.size > 1) arrivalList.size else null,
                        clickListener = { _ ->
                            val registrationList =
                                RegistrationsListFragment.newInstance(arrivalList)
                            (activity as MainActivity?)?.showDetail(
                                registrationList,
                                false
                            )
                        }
                    )
                    carouselList.add(item)
                }
                if (departureList.isNotEmpty()) {
                    val item = RegistrationItem(
                        id = "flight departure",
                        type = null,
                        iconResId = R.drawable.icon_departure_flight,
                        titleResId = R.string.flight,
                        subtitle = null,
                        count = if (departureList.size > 1) departureList.size else null,
                        clickListener = { _ ->
                            val registrationList =
                                RegistrationsListFragment.newInstance(departureList)
                            (activity as MainActivity?)?.showDetail(
                                registrationList,
                                false
                            )
                        }
                    )
                    carouselList.add(item)
                }

                // Transfers
                profile.logistics?.let { logistics ->
                    logistics.transfers?.let { transfers ->
                        if (transfers.isNotEmpty()) {
                            val item = RegistrationItem(
                                id = "transfer id",
                                type = null,
                                iconResId = R.drawable.icon_transfers,
                                titleResId = R.string.transfers,
                                subtitle = null,
                                count = if (transfers.size > 1) transfers.size else null,
                                clickListener = { _ ->
                                    val transfersList = arrayListOf<RegistrationItem>()

                                    val dateFormat = SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                                        LocaleUtils.locale
                                    )
                                    val timeFormat = SimpleDateFormat(
                                        "HH:mm",
                                        LocaleUtils.locale
                                    )

                                    transfers.forEach { transfer ->
                                        val date = transfer.pickUpDateTime?.let {
                                            // Pick-up times are parsed as ISO 8601 with
                                            // milliseconds and a zone offset. They are then
                                            // formatted by SimpleDateFormat in the default time
                                            // zone, so the shown hour follows the device zone.
                                            dateFormat.parse(it)
                                        }
                                        val day =
                                            if (date != null) dateFormatter.format(date) else null
                                        val time = if (date != null) timeFormat.format(date) else null
                                        // For example, day "05 <month>", time "14:30" and a
                                        // destination give "05 <month>  |  14:30  |
                                        // <destination>". A missing pick-up time leaves only the
                                        // destination.
                                        val str = mutableListOf(
                                            day,
                                            time,
                                            transfer.destination
                                        )
                                            .filterNotNull().joinToString(separator = "  |  ")

                                        val item = RegistrationItem(
                                            id = transfer.id,
                                            type = null,
                                            iconResId = R.drawable.icon_transfers,
                                            titleResId = R.string.transfers,
                                            subtitle = str
                                        )
                                        transfersList.add(item)
                                    }
                                    val registrationList =
                                        RegistrationsListFragment.newInstance(transfersList)
                                    (activity as MainActivity?)?.showDetail(
                                        registrationList,
                                        false
                                    )
                                }
                            )
                            carouselList.add(item)
                        }
                    }
                }

                // Hotel
                profile.logistics?.let { logistics ->
                    logistics.hotels?.let { hotels ->
                        if (hotels.isNotEmpty()) {
                            // Hotel rows are built when the card is tapped. Their check-in and
                            // check-out strings are parsed with the yyyy-MM-dd dateFormat declared
                            // above for flights.
                            val item = RegistrationItem(
                                id = "hotelId",
                                type = "hotel",
                                iconResId = R.drawable.icon_hotel_info,
                                titleResId = R.string.hotel,
                                subtitle = null,
                                count = if (hotels.size > 1) hotels.size else null,
                                clickListener = { _ ->
                                    val hotelsList = arrayListOf<RegistrationItem>()

                                    hotels.forEach { hotel ->
                                        var checkInOutDate: String? = null
                                        // The date range is built only when both dates are
                                        // present; otherwise the row shows just the hotel name.
                                        if (hotel.checkInDate != null && hotel.checkOutDate != null) {
                                            val startCal = Calendar.getInstance()
                                            startCal.time =
                                                dateFormat.parse(hotel.checkInDate)!!
                                            val endCal = Calendar.getInstance()
                                            endCal.time =
                                                dateFormat.parse(hotel.checkOutDate)!!
                                            // Calendar.MONTH is zero-based, which matches the
                                            // indexing of the months array from DateFormatSymbols.
                                            val startMonth = startCal.get(Calendar.MONTH)
                                            val endMonth = endCal.get(Calendar.MONTH)

                                            val startDay =
                                                startCal.get(Calendar.DAY_OF_MONTH).toString()
                                            val endDay =
                                                endCal.get(Calendar.DAY_OF_MONTH).toString()
                                            // Full month names in the app locale, indexed by the
                                            // month values above.
                                            val months = DateFormatSymbols(
                                                LocaleUtils.locale
                                            ).months

                                            // Start month is shown only when the stay spans two months
                                            checkInOutDate = startDay +
                                                    (if (startMonth != endMonth) {
                                                        " " + months[startMonth]
                                                    } else {
                                                        ""
                                                    }) + " - " + endDay + " " + months[endMonth]
                                        }


                                        // For example, check-in on day 28 and check-out on day 3
                                        // of the next month give "28 <month1> - 3 <month2>  |
                                        // <hotel name>". Days 5 and 8 of the same month give "5 -
                                        // 8 <month>".
                                        val str =
                                            mutableListOf(checkInOutDate, hotel.name).filterNotNull()
                                                .joinToString(separator = "  |  ")

                                        val item = RegistrationItem(
                                            id = hotel.id,
                                            type = "hotel",
                                            iconResId = R.drawable.icon_hotel_info,
                                            titleResId = R.string.hotel_info,
                                            subtitle = str
                                        )
                                        hotelsList.add(item)
                                    }

                                    val registrationList =
                                        RegistrationsListFragment.newInstance(hotelsList)
                                    (activity as MainActivity?)?.showDetail(
                                        registrationList,
                                        false
                                    )
                                }
                            )
                            carouselList.add(item)
                        }
                    }
                }

                // Made visible on each run, since the branch below may have hidden it on an
                // earlier run without a qualifying profile.
                registrationList.visibility = View.VISIBLE
                val carouselAdapter =
                    object : RegistrationAdapter(carouselList) {
                        override val itemType: Int
                            get() {
                                // The rectangular layout is used only when the help item is the
                                // carousel's sole entry. Every other carousel shows all items as
                                // circles.
                                var type = TYPE_REGISTRATION_ITEM_CIRCLE
                                // Reads the carousel list built above each time the adapter asks,
                                // after all items have been added.
                                if (carouselList?.size == 1) {
                                    val carouselItem = carouselList.firstOrNull()
                                    if (carouselItem != null) {
                                        if (carouselItem.id == "Need help id") {
                                            type = TYPE_REGISTRATION_ITEM_RECTANGLE
                                        }
                                    }
                                }
                                return type
                            }
                    }
                // A new adapter replaces the old one on every run, so the carousel always reflects
                // the profile just loaded.
                registrationList.adapter = carouselAdapter
            }
        } else {
            // Hides both the carousel heading and its list when there is no profile or it lacks an
            // opportunity.
            registrationTitle?.visibility = View.GONE
            val registrationList =
                view?.findViewById<RecyclerView>(R.id.upcoming_event_registration)
            if (registrationList != null) {
                registrationList.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the card, then shows it only when all of these hold: a signed-in non-guest user, a
     * loaded agenda, an empty first part of the upcoming agenda result, and an event that
     * publishes its programme.
     */
    private fun updateAgendaCard() {
        // Uses OngoingEventFragment's view model class, scoped to this fragment, for its
        // getUpcomingAgenda query.
        val viewModel = ViewModelProvider(this).get(OngoingEventFragment.HomeViewModel::class.java)
        val card = view?.findViewById<View>(R.id.build_your_agenda_card)
        // Hiding first means a rerun clears a previously shown card before the checks below decide
        // again.
        card?.visibility = View.GONE

        // A missing user, a missing id and the "guest" id all leave the card hidden.
        if (User.current == null || User.current?.id == null || User.current?.id == "guest") return

        // Before the agenda has loaded, nothing is queried; agendaDidLoadReceiver calls this
        // method again once loading finishes.
        if (AppDataLoader.instance.isAgendaLoaded()) {
            viewModel.getUpcomingAgenda(viewLifecycleOwner) { data ->
                if (data.first.isNullOrEmpty()) {
                    val currentEvent = CurrentEvent.load()
                    if (currentEvent?.publishProgramme == true) {
                        card?.visibility = View.VISIBLE

                        val textView =
                            view?.findViewById<TextView>(R.id.build_your_agenda_textview)
                        val button =
                            view?.findViewById<TextView>(R.id.build_your_agenda_button)
                        // A positive second value switches to the explore and add-to-agenda
                        // wording. Zero uses the create and build wording.
                        if (data.second > 0) {
                            button?.text = getString(R.string.explore)
                            textView?.text = getString(R.string.add_to_your_agenda)
                        } else {
                            button?.text = getString(R.string.create)
                            textView?.text = getString(R.string.build_your_agenda)
                        }
                        // The tap navigates only when the host is an EventsActivity; under any
                        // other activity the safe cast yields null and nothing happens.
                        button?.setOnClickListener {
                            (activity as? EventsActivity)?.navigateTo(
                                ProgrammeAndAgendaTabFragment::class.java,
                                null,
                                MainActivity.LIST_TAG,
                                null
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * With no stored event, the views keep their current state. The grid and its label need a
     * profile with event logistics permission; otherwise both are hidden.
     */
    private fun updateLogistics() {
        val event = CurrentEvent.load()
        if (event != null) {
            val profile = Profile.load()
            if (profile != null && profile.hasEventLogisticsPermission()) {
                // The label is shown before data arrives and then hidden again by the delivery
                // callback if the cursor has no rows.
                view?.findViewById<View>(R.id.upcoming_event_logistics)?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.upcoming_event_logistics_label)?.visibility =
                    View.VISIBLE
                val logistics =
                    view?.findViewById<RecyclerView>(R.id.upcoming_event_logistics)
                if (logistics != null) {
                    // Three spans in horizontal orientation give a grid of three rows that scrolls
                    // sideways. The layout manager is replaced on every run.
                    logistics.layoutManager = GridLayoutManager(
                        context, 3, LinearLayoutManager.HORIZONTAL, false
                    )
                    // The decoration count check keeps reruns from stacking a second divider.
                    if (logistics.itemDecorationCount == 0) {
                        logistics.addItemDecoration(
                            DividerItemDecoration(
                                context,
                                DividerItemDecoration.VERTICAL
                            )
                        )
                    }

                    // attachToRecyclerView throws if another fling listener is already set, and a
                    // set listener means a snap helper was attached on an earlier run.
                    if (logistics.onFlingListener == null) {
                        val snapHelper = PagerSnapHelper()
                        snapHelper.attachToRecyclerView(logistics)
                    }

                    // Each cursor delivery replaces the adapter with one over the new cursor; the
                    // replaced adapter's cursor is closed unless it is the same one.
                    viewModel?.getLogistics(viewLifecycleOwner, { cursor ->
                        (logistics.adapter as? LogisticsCursorAdapter)?.cursor?.takeIf { it !== cursor }?.close()
                        // A tap reads the title, text and map columns from the cursor passed to
                        // the listener and opens them in a detail screen.
                        logistics.adapter =
                            LogisticsCursorAdapter(cursor) { item ->
                                val title = item.getString(item.getColumnIndex("logistic_title"))
                                val text = item.getString(item.getColumnIndex("logistic_text"))
                                val maps = item.getString(item.getColumnIndex("logistic_maps"))

                                val fragment = EventLogisticDetailsFragment.newInstance(
                                    title,
                                    text,
                                    maps
                                )
                                (activity as MainActivity?)?.showDetail(fragment, false)

                                // The arguments after the context alternate between a key and its
                                // value, describing the opened document and the event it belongs
                                // to.
                                Tracker.track(
                                    context,
                                    "Open document",
                                    "entityId",
                                    event.id,
                                    "entityName",
                                    event.englishName,
                                    "entityType",
                                    "Event",
                                    "documentName",
                                    title,
                                    "documentType",
                                    "Useful Information",
                                    "origin",
                                    "Overview"
                                )
                            }

                        val label =
                            view?.findViewById<View>(R.id.upcoming_event_logistics_label)
                        if (label != null) {
                            // A null cursor counts as zero rows, so a failed query hides the label
                            // just as an empty table does.
                            val count = cursor?.count ?: 0
                            label.visibility = if (count > 0) View.VISIBLE else View.GONE
                        }
                    })
                }
            } else {
                view?.findViewById<View>(R.id.upcoming_event_logistics)?.visibility = View.GONE
                view?.findViewById<View>(R.id.upcoming_event_logistics_label)?.visibility =
                    View.GONE
            }
        }
    }

    /**
     * Carousel adapter whose subclasses pick, through itemType, one view type that applies to
     * every position.
     */
    abstract class RegistrationAdapter(data: ArrayList<RegistrationItem>) :
        RecyclerViewArrayListAdapter<RegistrationItem, RegistrationAdapter.RegistrationBaseViewHolder>(data) {

        companion object {
            const val TYPE_REGISTRATION_ITEM_RECTANGLE = 0
            const val TYPE_REGISTRATION_ITEM_CIRCLE = 1
        }

        abstract val itemType: Int

        /**
         * Builds an oval shape filled with the given colour, used as the badge background.
         */
        private fun drawCircle(color: Int): GradientDrawable {
            return GradientDrawable().also {
                it.shape = GradientDrawable.OVAL
                it.cornerRadii = floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f)
                it.setColor(color)
            }
        }

        /**
         * Every position returns the same value, so all items in one carousel share a single
         * layout.
         */
        override fun getItemViewType(position: Int): Int {
            return itemType
        }

        /**
         * Rectangle type inflates the list-row layout with a subtitle; any other type inflates the
         * circle layout with badge views.
         */
        override fun onCreateViewHolder(group: ViewGroup, type: Int): RegistrationBaseViewHolder {
            var holder: RegistrationBaseViewHolder
            if (type == TYPE_REGISTRATION_ITEM_RECTANGLE) {
                val view =
                    with(ToplinkUtils) { group.inflate(R.layout.registration_list_item) }
                holder = RegistrationViewHolder(view)
            } else {
                val view =
                    with(ToplinkUtils) { group.inflate(R.layout.registration_list_item_circle) }
                holder = RegistrationCircleViewHolder(view)
            }

            return holder
        }

        override fun onBindViewHolder(holder: RegistrationBaseViewHolder, position: Int) {
            // getOrNull returns null for positions outside the data, and such rows are left
            // unbound.
            val item = data?.getOrNull(position)
            if (item != null) {

                holder.image.setImageResource(item.iconResId)
                holder.title.setText(item.titleResId)

                // Rectangular rows show the subtitle with the status icon on its left, and
                // colorResId colours both the text and the icon tint.
                if (holder is RegistrationViewHolder) {
                    holder.subtitle?.text = item.subtitle

                    if (item.drawableResId != null) {
                        holder.subtitle?.setCompoundDrawablesWithIntrinsicBounds(
                            item.drawableResId,
                            0,
                            0,
                            0
                        )
                    }

                    if (item.colorResId != null) {
                        holder.subtitle?.setTextColor(
                            App.instance.getColor(item.colorResId)
                        )
                        holder.subtitle?.let {
                            TextViewCompat.setCompoundDrawableTintList(it,
                                ColorStateList.valueOf(App.instance.getColor(item.colorResId)))
                        }
                    }
                } else if (holder is RegistrationCircleViewHolder) {
                    // All badge parts are hidden first because holders are recycled and may still
                    // show a previous item's badge.
                    holder.badgeContainer?.visibility = View.GONE
                    holder.badgeImage?.visibility = View.GONE
                    holder.badgeCount?.visibility = View.GONE

                    if (item.drawableResId != null) {
                        holder.badgeContainer?.visibility = View.VISIBLE
                        holder.badgeImage?.visibility = View.VISIBLE
                        holder.badgeImage?.setImageResource(item.drawableResId)
                    }
                    // The status colour fills the badge circle behind the status icon.
                    if (item.colorResId != null) {
                        holder.badgeContainer?.background =
                            drawCircle(App.instance.getColor(item.colorResId))
                    }

                    // A count takes over the badge: the number is shown and the background becomes
                    // the blue-gray circle, replacing any status colour set just above.
                    if (item.count != null) {
                        holder.badgeContainer?.visibility = View.VISIBLE
                        holder.badgeCount?.visibility = View.VISIBLE
                        holder.badgeCount?.text = item.count.toString()
                        holder.badgeContainer?.background =
                            drawCircle(App.instance.getColor(R.color.blue_gray_badge_background))
                    }
                }

                // A tap hands the item to its own listener; items created without one ignore taps.
                holder.itemView.setOnClickListener {
                    item.clickListener?.invoke(item)
                }
            }
        }

        /**
         * Holds the image and title views that both carousel layouts bind.
         */
        open class RegistrationBaseViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            val image: ImageView = itemView.findViewById(R.id.image)
            val title: TextView = itemView.findViewById(R.id.title)
        }

        class RegistrationViewHolder(itemView: View) : RegistrationBaseViewHolder(itemView) {
            /**
             * Nullable, so a layout without a subtitle view makes the binding calls skip it.
             */
            val subtitle: TextView? = itemView.findViewById(R.id.subtitle)
        }

        class RegistrationCircleViewHolder(itemView: View) :
            RegistrationBaseViewHolder(itemView) {

            /**
             * Each badge view is nullable, and the binding code uses safe calls, so a layout
             * missing any of them still binds.
             */
            val badgeContainer: View? = itemView.findViewById<View>(R.id.badge_container)
            val badgeCount: TextView? = itemView.findViewById(R.id.badge_text_count)
            val badgeImage: ImageView? = itemView.findViewById(R.id.badge_imageview)

        }
    }

    /**
     * Wraps the logistics cursor. Each row shows logistic_title, and taps are forwarded to
     * clickListener with a cursor.
     */
    class LogisticsCursorAdapter(cursor: Cursor?, val clickListener: (Cursor) -> Unit) :
        CursorAdapter<LogisticsCursorAdapter.LogisticsViewHolder>(
            cursor,
            false
        ) {
        override fun getViewHolder(group: ViewGroup, type: Int): LogisticsViewHolder {
            val view = with(ToplinkUtils) {
                group.inflate(R.layout.upcoming_event_logistics_list_item)
            }
            return LogisticsViewHolder(view)
        }

        override fun onBindViewHolder(holder: LogisticsViewHolder, position: Int) {
            val cursor = cursor
            if (cursor != null) {
                // The adapter reads every row through one shared cursor, so it must be moved to
                // the bound position before reading.
                cursor.moveToPosition(position)
                val title =
                    cursor.getString(cursor.getColumnIndex("logistic_title"))
                holder.title.text = title
            }
        }

        /**
         * Forwards the cursor to the listener given by updateLogistics, which reads the row's
         * columns from it.
         */
        override fun onItemClick(cursor: Cursor) {
            clickListener(cursor)
        }

        class LogisticsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById<TextView>(R.id.title)

        }
    }

    /**
     * Registers the agenda and current-event receivers each time the fragment resumes; onPause
     * removes them again.
     */
    override fun onResume() {
        LocalBroadcastManager.getInstance(App.instance)
            .registerReceiver(
                agendaDidLoadReceiver,
                IntentFilter(MainActivity.ACTION_AGENDA_LOADED)
            )

        LocalBroadcastManager.getInstance(App.instance).registerReceiver(
                currentEventSetReceiver, IntentFilter(CurrentEvent.CURRENT_EVENT_SET)
            )
        super.onResume()
    }

    /**
     * Removes the two receivers registered in onResume; the profile receiver is left for
     * onDestroyView.
     */
    override fun onPause() {
        LocalBroadcastManager.getInstance(App.instance)
            .unregisterReceiver(agendaDidLoadReceiver)

        LocalBroadcastManager.getInstance(App.instance)
            .unregisterReceiver(currentEventSetReceiver)
        super.onPause()
    }

    /**
     * On a profile change, rebuilds the carousel and the logistics section, the two parts that
     * depend on the profile.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Profile.PROFILE_SET) {
                runIfStarted {
                    updateRegistration()
                    updateLogistics()
                }
            }
        }
    }

    /**
     * Runs once the agenda has loaded, so the card checks are made again now that isAgendaLoaded
     * can pass.
     */
    private val agendaDidLoadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == MainActivity.ACTION_AGENDA_LOADED) {
                runIfStarted {
                    updateAgendaCard()
                }
            }
        }
    }

    /**
     * A new current event reruns setupDetails in full, which also unregisters and re-registers all
     * three receivers.
     */
    private val currentEventSetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == CurrentEvent.CURRENT_EVENT_SET) {
                runIfStarted {
                    setupDetails()
                }
            }
        }
    }

}

/*
 * Shows a dialog describing the current event: its image, its name and its start-to-end period,
 * read from CurrentEvent. It also wires a close button that dismisses the dialog. Every view
 * lookup is nullable, so a missing id just skips that field. When no current event is stored, only
 * the close button is set up.
 */
package com.galnotro.maa.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment
import java.text.SimpleDateFormat
import java.util.Date

class EventTooOldDialogFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.event_too_old, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val currentEvent = CurrentEvent.load()
        if (currentEvent != null) {
            view.findViewById<ImageView?>(R.id.event_image)?.apply {
                with(ImageUtils) {
                    // loadImage comes from ImageUtils through with and uses the ImageView from
                    // apply as its receiver, showing the placeholder until the photo loads.
                    loadImage(
                        currentEvent.photoUrl(), placeholderResId = R.drawable.placeholder_background_image,
                    )
                }
            }

            view.findViewById<TextView?>(R.id.test_event_name)?.apply {
                text = currentEvent.name
            }


            // parse reads only a leading yyyy-MM-dd, so trailing text is ignored; text that does
            // not start that way throws ParseException, which nothing here catches.
            val formatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
            val startDate: Date? = formatter.parse(currentEvent.startDate)
            val endDate: Date? = formatter.parse(currentEvent.endDate)
            val eventPeriod = EventDetailsFragment.getEventPeriod(
                startDate, endDate
            )
            view.findViewById<TextView?>(R.id.test_event_date)?.apply {
                text = eventPeriod
            }
        }


        view.findViewById<Button?>(R.id.btn_close)?.apply {
            // Dismissing is the only action; the dialog changes no state.
            setOnClickListener { dismiss() }
        }

    }
}

/*
 * Opens the screen for suggesting insight areas to mention and passes it the post's topics,
 * mentions, target object and message, with results routed back to a target fragment.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.fragment.app.Fragment
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import java.util.Hashtable

class ShowInsightAreas(
    private val topics: Array<Toplink.Topic>,
    private val mentions: Array<Hashtable<String, String>>,
    private val objectId: String,
    private val objectType: String,
    private val objectName: String,
    private val pointId: String,
    private val message: String,
    private val link: String,
    private val advertise: Boolean,
    private val targetFragment: Fragment,
    private val owner: BaseNewsfeedFragment
) {

    operator fun invoke() {
        // Every value is passed through unchanged, in constructor order.
        val detail = ToplinkSuggestInsightAreasFragment.newInstance(topics, mentions, objectId, objectType, objectName, pointId, message, link, advertise).apply {
            // The request code is set before the screen is shown, so the opened screen can return
            // its result to the target fragment.
            this.setTargetFragment(targetFragment, RequestCode.SUGGEST_OTHER_INSIGHT_AREA_TO_MENTION)
        }
        (owner.activity as? MainActivity)?.showDetail(detail, false)
    }

}

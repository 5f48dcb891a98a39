/*
 * Extends a collapsing toolbar with a member header. After inflation, onFinishInflate finds the
 * child views by id. updateHeader fills the title, subtitles and photo, and showCompressedOnly
 * switches which title container is visible. Every field stays null until inflation finishes, and
 * every access uses a safe call, so an id missing from the layout is skipped without error. On the
 * first measure that finds the toolbar's ActionMenuView, onMeasure clears that view's top gravity
 * flag before layout runs.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galnotro.maa.R

class MemberDetailsCollapsingToolbarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CollapsingToolbarLayout(context, attrs) {

    private var mToolbar: Toolbar? = null
    private var mMenuView: ActionMenuView? = null

    /**
     * Shown while expanded; it holds the large image, the title and the three subtitles.
     */
    private var mTitleContainerWhenExpanded: View? = null

    private var mImageViewWhenExpanded: ImageView? = null
    private var mTitleWhenExpanded: AppCompatTextView? = null
    private var mSubtitle1WhenExpanded: AppCompatTextView? = null
    private var mSubtitle2WhenExpanded: AppCompatTextView? = null
    private var mSubtitle3WhenExpanded: AppCompatTextView? = null

    /**
     * Shown in place of the expanded container; it holds only a small image and a title.
     */
    private var mTitleContainerWhenCompressed: View? = null

    private var mImageViewWhenCompressed: ImageView? = null
    private var mTitleWhenCompressed: AppCompatTextView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        initReferenceViews()
    }

    private fun initReferenceViews() {
        mToolbar = findViewById(R.id.main_toolbar)

        mTitleContainerWhenExpanded = findViewById(R.id.test_header_container_when_expanded)

        mImageViewWhenExpanded = findViewById(R.id.test_imageview_collapsing_toolbar_when_expanded)
        mTitleWhenExpanded = findViewById(R.id.test_title_collapsing_toolbar_when_expanded)
        mSubtitle1WhenExpanded = findViewById(R.id.test_subtitle_1_when_expanded)
        mSubtitle2WhenExpanded = findViewById(R.id.test_subtitle_2_when_expanded)
        mSubtitle3WhenExpanded = findViewById(R.id.test_subtitle_3_when_expanded)

        mTitleContainerWhenCompressed = findViewById(R.id.test_title_container_when_compressed)

        mImageViewWhenCompressed =
            findViewById(R.id.test_imageview_collapsing_toolbar_when_compressed)
        mTitleWhenCompressed = findViewById(R.id.test_title_collapsing_toolbar_when_compressed)
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden container still takes up layout space and the
     * layout does not shift.
     */
    fun showCompressedOnly(shouldBeCompressed: Boolean) {
        if (shouldBeCompressed) {
            mTitleContainerWhenCompressed?.visibility = View.VISIBLE
            mTitleContainerWhenExpanded?.visibility = View.INVISIBLE
        } else {
            mTitleContainerWhenCompressed?.visibility = View.INVISIBLE
            mTitleContainerWhenExpanded?.visibility = View.VISIBLE
        }
    }

    /**
     * Subtitles are assigned even when null, which clears any previous text. The title is kept
     * unchanged on null. Each call replaces the click listener on the organisation subtitle with
     * one that runs block.
     */
    fun updateHeader(
        participantName: String?, photoUrl: String?,
        participantPosition: String?, country: String?,
        organisation: String?, block: () -> Unit
    ) {
        setMyTitle(participantName)
        setMyProfilePicture(photoUrl)

        mSubtitle1WhenExpanded?.text = participantPosition
        mSubtitle2WhenExpanded?.text = organisation
        mSubtitle2WhenExpanded?.setOnClickListener { block.invoke() }
        mSubtitle3WhenExpanded?.text = country
    }

    /**
     * A null title leaves both title views as they were instead of blanking them.
     */
    private fun setMyTitle(title: CharSequence?) {
        if (title != null) {
            mTitleWhenCompressed?.text = title
            mTitleWhenExpanded?.text = title
        }
    }

    /**
     * Both image views get their own request with the same url. Each shows R.drawable.john_doe
     * while loading and also when loading fails.
     */
    private fun setMyProfilePicture(url: String?) {
        mImageViewWhenExpanded?.let {
            val context = it.context
            val imageLoader = Coil.imageLoader(context)

            val request = ImageRequest.Builder(context)
                .data(url)
                .target(it)
                .apply {
                    placeholder(R.drawable.john_doe)
                    error(R.drawable.john_doe)
                }
                .build()

            imageLoader.enqueue(request)
        }

        mImageViewWhenCompressed?.let {
            val context = it.context
            val imageLoader = Coil.imageLoader(context)

            val request = ImageRequest.Builder(context)
                .data(url)
                .target(it)
                .apply {
                    placeholder(R.drawable.john_doe)
                    error(R.drawable.john_doe)
                }
                .build()

            imageLoader.enqueue(request)
        }
    }

    /**
     * The menu view is looked up only while mMenuView is null. If the toolbar has no
     * ActionMenuView yet, the search is repeated on later measures until one is found.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Fix initial position of action bar menu items
        if (mMenuView == null) {
            mMenuView = mToolbar?.children?.find { view: View ->
                view is ActionMenuView
            } as? ActionMenuView

            mMenuView?.let { menuView ->
                (menuView.layoutParams as Toolbar.LayoutParams).apply {
                    // Clears only the TOP bits and keeps the other flags. For example, TOP|START
                    // becomes START.
                    gravity = gravity and Gravity.TOP.inv()
                }
            }
        }

        // Runs after the gravity change, so the updated layout params are already in place for
        // this measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

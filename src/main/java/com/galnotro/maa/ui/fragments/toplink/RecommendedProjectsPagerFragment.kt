/*
 * Shows recommended projects as swipeable pages, one per insight area, where each page is a plain
 * project list. The incoming recommendations go to a ProjectsViewModel through its factory
 * together with the area names. onViewCreated then reads them back from the view model to fill a
 * new pager adapter. The adapter keeps titles and recommendations in two parallel lists, so one
 * page index selects both.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.events.EmptyFragment

class RecommendedProjectsPagerFragment : Fragment() {

    private var mViewModel: ProjectsViewModel? = null
    /**
     * Set only by newInstance and read only when the view model is created; the pager reads the
     * view model's copy.
     */
    private var recommendedProjectsForInit: ArrayList<Toplink.RecommenededProject>? = null

    companion object {
        fun newInstance(projectsForInit: ArrayList<Toplink.RecommenededProject>?): RecommendedProjectsPagerFragment {
            return RecommendedProjectsPagerFragment().apply { recommendedProjectsForInit = projectsForInit }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recommended_projects_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is built once per fragment instance, and later view re-creations reuse it
        // without building another factory. titlesForInit drops entries whose area or area name is
        // null.
        if (mViewModel == null) {
            val titlesForInit = recommendedProjectsForInit?.mapNotNullTo(ArrayList()) { it.insightArea?.name }
            mViewModel = ViewModelProvider(this, ProjectsViewModelFactory(recommendedProjectsForInit, titlesForInit)).get(
                ProjectsViewModel::class.java)
        }

        val toolbar: Toolbar? = view.findViewById(R.id.main_toolbar)
        toolbar?.visibility = View.VISIBLE
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

        val viewPager: ViewPager? = view.findViewById(R.id.view_pager)
        val recommended = mViewModel?.recommendedProjects
        // childFragmentManager scopes the page fragments to this fragment, and a new adapter is
        // created each time the view is created.
        viewPager?.adapter = ScreenSlidePagerAdapter(childFragmentManager).apply {
            setData(recommended)
        }
    }

    private class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val mTitles = ArrayList<String>()
        private val recommendedProjects = ArrayList<Toplink.RecommenededProject>()

        /**
         * Keeps an entry only if it has at least one project and a named insight area. The title
         * and the entry are appended together so their indexes stay aligned. Nothing is cleared
         * beforehand, and entries missing either part get no page.
         */
        fun setData(recommendations: ArrayList<Toplink.RecommenededProject>?) {
            recommendations?.forEach {
                if (!it.projects.isNullOrEmpty() && it.insightArea != null) {
                    it.insightArea?.name?.let {name ->
                        mTitles.add(name)
                        recommendedProjects.add(it)
                    }
                }
            }
        }

        /**
         * Falls back to EmptyFragment when the entry's project array is null; otherwise the array
         * is copied into a new list for that page.
         */
        override fun getItem(position: Int): Fragment = recommendedProjects[position].projects?.let {
            PlainProjectsListFragment.newInstance(ArrayList(it.asList()))
        } ?: EmptyFragment()

        /**
         * The titles list grows in step with recommendedProjects, so its size is also the number
         * of entries.
         */
        override fun getCount(): Int = mTitles.size

        override fun getPageTitle(position: Int) = mTitles[position]
    }
}

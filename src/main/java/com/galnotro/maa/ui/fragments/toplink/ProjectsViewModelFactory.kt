/*
 * Builds a ProjectsViewModel from whatever initial data was passed to one of its constructors.
 * Each secondary constructor fills a subset of the fields. create checks those fields in a fixed
 * order to pick the matching ProjectsViewModel constructor, and it ignores modelClass.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.data.toplink.Toplink

class ProjectsViewModelFactory : ViewModelProvider.Factory {

    var engagementOffer: Toplink.ProjectEngagement? = null
    var projectForInit: Toplink.Project? = null
    var recommendedProjects: ArrayList<Toplink.RecommenededProject>? = null
    var topicForInit: Toplink.Topic? = null
    var projectsForInit: ArrayList<Toplink.Project>? = null
    var insightNames: ArrayList<String>? = null

    constructor() { }

    constructor(offer: Toplink.ProjectEngagement, project: Toplink.Project) : this() {
        this.engagementOffer = offer
        this.projectForInit = project
    }

    constructor(projects: ArrayList<Toplink.Project>) : this() {
        projectsForInit = projects
    }

    constructor(projects: ArrayList<Toplink.Project>, project: Toplink.Project) : this() {
        projectsForInit = projects
        this.projectForInit = project
    }

    constructor(recommendedProjects: ArrayList<Toplink.RecommenededProject>?, insightNames: ArrayList<String>?) : this() {
        this.recommendedProjects = recommendedProjects
        this.insightNames = insightNames
    }

    constructor(topic: Toplink.Topic) : this() {
        this.topicForInit = topic
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Order decides the result: a topic wins over everything else. An engagement offer with a
        // project comes next, then recommended projects, then a project list.
        return when {
            topicForInit != null -> ProjectsViewModel(topicForInit!!) as T
            engagementOffer != null && projectForInit != null -> ProjectsViewModel(engagementOffer!!, projectForInit!!) as T
            // insightNames must be non-null whenever recommendedProjects is set; the constructor
            // accepts null, but the !! here then throws NullPointerException.
            recommendedProjects != null -> ProjectsViewModel(recommendedProjects!!, insightNames!!) as T
            // constructor(projects) leaves projectForInit null and lands here, while
            // constructor(projects, project) lands on the next branch.
            projectsForInit != null && projectForInit == null -> ProjectsViewModel(projectsForInit!!) as T
            projectsForInit != null && projectForInit != null -> ProjectsViewModel(projectsForInit!!, projectForInit!!) as T
            else -> ProjectsViewModel() as T
        }
    }
}

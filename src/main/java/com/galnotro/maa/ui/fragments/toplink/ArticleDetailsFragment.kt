/*
 * Shows one article as a cover image above a single RecyclerView. The list's rows are a header, a
 * summary row and then one row per related article. newInstance keeps a starting article in
 * mInitArticle, and onViewCreated asks ArticleDetailsViewModel to load the full article and its
 * related articles by that article's id. The two observers feed each result separately into
 * updateUI, which passes it on to ArticleDetailsAdapter. Taps on a topic, the full-article link or
 * a related article reach the fragment's anonymous adapter subclass, which opens a new detail
 * fragment through MainActivity.showDetail, and TopicsAdapter fills the horizontal topic strip
 * inside the header row.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder

class ArticleDetailsFragment : Fragment() {

    /**
     * Article handed over by newInstance and kept only in this field, not in the fragment
     * arguments. It is shown at once, and its id drives loading when the view model has no article
     * yet.
     */
    private var mInitArticle: Toplink.Article? = null
    private var mAdapter: ArticleDetailsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.article_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewModel = ViewModelProvider(this).get(ArticleDetailsViewModel::class.java)
        // Once the view model delivers an article, mInitArticle is cleared. Any later
        // onViewCreated then takes the id from viewModel.article and does not render the stale
        // starting article.
        viewModel.observeArticle(this, { article ->
            mInitArticle = null
            updateUI(article, null)
        })
        // Related articles arrive apart from the main article. Passing a null article leaves the
        // cover and header rows untouched.
        viewModel.observeRelatedArticles(this) { articles ->
            updateUI(null, articles)
        }

        val recyclerView: RecyclerView? = view.findViewById(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // The anonymous subclass supplies the three click callbacks. Each one builds a fragment
        // and shows it with showDetail(f, false), and the nullable cast makes a tap do nothing
        // when no activity is attached.
        mAdapter =
            object : ArticleDetailsAdapter() {
                override fun onTopicClick(topic: Toplink.Topic) {
                    val f =
                        TopicDetailsFragment.newInstance(
                            topic.id,
                            topic.name,
                            topic.image_url,
                            false
                        )
                    (activity as MainActivity?)?.showDetail(f, false)
                }

                override fun onFullArticleClick(fullArticleUrl: String?) {
                    val f = WebViewFragment.newInstance(fullArticleUrl)
                    (activity as MainActivity?)?.showDetail(f, false)
                }

                override fun onRelatedArticleClick(article: Toplink.Article) {
                    // Goes through this fragment's own newInstance, so opening a related article
                    // is also tracked, with origin left at its default of null.
                    val f = newInstance(context, article)
                    (activity as MainActivity?)?.showDetail(f, false)
                }
            }
        recyclerView?.adapter = mAdapter

        (viewModel.article ?: mInitArticle)?.let {
            it.id?.let { id ->
                viewModel.loadArticleDetails(id)
                viewModel.loadRelatedArticles(id)
            }
        }
        // Renders the starting article before any load result arrives. When mInitArticle is null,
        // the call only invalidates the options menu.
        updateUI(mInitArticle, null)
    }

    /**
     * Either argument may be null, and each non-null part updates its own views. The cover image
     * and the header rows come from the article, the trailing rows from the related list, and the
     * options menu is invalidated on every call.
     */
    private fun updateUI(initArticle: Toplink.Article?, relatedArticles: Array<Toplink.Article>?) {
        initArticle?.let { article ->
            view?.findViewById<ImageView>(R.id.cover)?.let { img ->
                ImageUtils.loadImage(
                    img,
                    article.picture_url,
                    R.drawable.details_cover_placeholder,
                    R.drawable.details_cover_placeholder
                )
            }
            mAdapter?.setArticle(article)
        }
        relatedArticles?.let {
            mAdapter?.setRelatedArticles(it)
        }
        activity?.invalidateOptionsMenu()
    }

    /**
     * Position 0 is the header, position 1 is the text row, and position p ≥ 2 shows related
     * article p − 2. With 3 related articles, for example, the count is 5 and position 4 binds
     * relatedArticles[2].
     */
    abstract class ArticleDetailsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var mArticle: Toplink.Article? = null
        private var mRelatedArticles: Array<Toplink.Article>? = null

        fun setArticle(article: Toplink.Article) {
            mArticle = article
            notifyDataSetChanged()
        }

        fun setRelatedArticles(relatedArticles: Array<Toplink.Article>?) {
            mRelatedArticles = relatedArticles
            notifyDataSetChanged()
        }

        // Header and text rows, followed by one row per related article
        override fun getItemCount(): Int {
            // Without an article the list stays empty even if related articles are already stored.
            // They appear as soon as setArticle runs, because both setters call
            // notifyDataSetChanged.
            return if (mArticle != null) (2 + (mRelatedArticles?.size ?: 0)) else 0
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // The else branch is reached only for a view type other than the three constants and
            // inflates a visible empty-feed view.
            when (viewType) {
                TYPE_HEADER -> {
                    return ArticleHeaderHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.article_header,
                            parent,
                            false
                        )
                    )
                }
                TYPE_TEXT -> {
                    return ArticleTextHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.article_text,
                            parent,
                            false
                        )
                    )
                }
                TYPE_KNOWLEDGE -> {
                    return ArticleKnowledgeHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.article_knowledge,
                            parent,
                            false
                        )
                    )
                }
                else -> {
                    return EmptyContentViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.empty_feed_view,
                            parent,
                            false
                        ).apply {
                            visibility = View.VISIBLE
                        }
                    )
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val type = getItemViewType(position)
            when (type) {
                TYPE_HEADER -> {
                    mArticle?.let { article ->
                        (holder as ArticleHeaderHolder).apply {
                            title.text = article.title
                            // article.time is multiplied by 1000 to turn seconds into
                            // milliseconds, so 1,700,000,000 becomes 1,700,000,000,000. It is then
                            // formatted as an interval measured from the current time.
                            date.text = Utils.formatInterval(
                                System.currentTimeMillis(),
                                article.time * 1000L
                            )
                            // When the article has topics, the topic strip is shown and filled
                            // with a copy of the array as an ArrayList, and the divider is hidden.
                            // When topics is null, the divider is shown instead.
                            article.topics?.let { topics ->
                                topicsList.visibility = View.VISIBLE
                                (topicsList.adapter as TopicsAdapter?)?.setData(
                                    topics.toCollection(
                                        ArrayList()
                                    )
                                )
                                divider.visibility = View.GONE
                            } ?: run {
                                divider.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                TYPE_TEXT -> {
                    (holder as ArticleTextHolder).apply {
                        // A null or blank summary skips assigning the text. Otherwise the summary
                        // is parsed as HTML.
                        mArticle?.summary?.ifBlank { null }?.let {
                            summary.text = Html.fromHtml(it)
                        }
                        // The "related" header shows only when at least one related article is
                        // stored.
                        relatedKnowledgeHeader.visibility =
                            if (mRelatedArticles.isNullOrEmpty()) View.GONE else View.VISIBLE
                        // mArticle is read when the tap happens, not at bind time, so the link
                        // follows the latest setArticle.
                        fullArticle.setOnClickListener {
                            onFullArticleClick(mArticle?.link)
                        }
                    }
                }
                TYPE_KNOWLEDGE -> {
                    // If no related array is stored, a knowledge row is left unbound. Otherwise
                    // its index is the position minus the two fixed rows.
                    mRelatedArticles?.let { relatedArticles ->
                        val ra = relatedArticles.get(position - 2)
                        (holder as ArticleKnowledgeHolder).apply {
                            ImageUtils.loadImage(
                                icon,
                                ra.picture_url,
                                R.drawable.details_cover_placeholder,
                                R.drawable.details_cover_placeholder
                            )
                            title.text = ra.title
                            // The divider is hidden only under the final related article, with the
                            // match made by reference.
                            divider.visibility =
                                if (ra === relatedArticles.get(relatedArticles.size - 1)) View.GONE else View.VISIBLE
                        }
                        holder.itemView.setOnClickListener {
                            onRelatedArticleClick(ra)
                        }
                    }
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> TYPE_HEADER
                1 -> TYPE_TEXT
                else -> TYPE_KNOWLEDGE
            }
        }

        protected abstract fun onTopicClick(topic: Toplink.Topic)

        protected abstract fun onFullArticleClick(fullArticleUrl: String?)

        protected abstract fun onRelatedArticleClick(article: Toplink.Article)

        /**
         * Declared inner so the topic adapter can forward taps to the outer adapter's abstract
         * onTopicClick. Each header holder builds its own horizontal TopicsAdapter once in init,
         * and onBindViewHolder then only swaps its data.
         */
        inner class ArticleHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var title: TextView = itemView.findViewById(R.id.title)
            var date: TextView = itemView.findViewById(R.id.date)
            var topicsList: RecyclerView = itemView.findViewById(R.id.topics)
            var divider: View = itemView.findViewById(R.id.divider)

            init {
                topicsList.layoutManager =
                    LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
                topicsList.adapter =
                    object : TopicsAdapter() {
                        override fun onTopicClick(topic: Toplink.Topic) {
                            this@ArticleDetailsAdapter.onTopicClick(topic)
                        }
                    }
            }
        }

        class ArticleTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val summary: TextView = itemView.findViewById(R.id.summary)
            val fullArticle: TextView = itemView.findViewById(R.id.full_article)
            val relatedKnowledgeHeader: View =
                itemView.findViewById(R.id.related_knowledge_header)
        }

        class ArticleKnowledgeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.article_icon)
            val title: TextView = itemView.findViewById(R.id.article_title)
            val divider: View = itemView.findViewById(R.id.divider)
        }

        companion object {
            private const val TYPE_HEADER = 0
            private const val TYPE_TEXT = 1
            private const val TYPE_KNOWLEDGE = 2
        }
    }

    /**
     * Backs the topic strip in the header row. Data arrives through setData from the header
     * binding, and each tap is passed on to onTopicClick.
     */
    abstract class TopicsAdapter :
        RecyclerViewArrayListAdapter<Toplink.Topic, TopicsAdapter.TopicHolder>(null) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicHolder {
            return TopicHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.article_topic,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: TopicHolder, position: Int) {
            // If getData() returns null, or has a null entry at this position, the row is left
            // unbound and gets no click listener.
            getData()?.get(position)?.let { topic ->
                holder.textView.apply {
                    text = topic.name
                }
                holder.itemView.setOnClickListener {
                    onTopicClick(topic)
                }
            }
        }

        protected abstract fun onTopicClick(topic: Toplink.Topic)

        class TopicHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var textView: TextView = itemView.findViewById(R.id.text)
        }
    }

    companion object {

        /**
         * Logs a "Browse page" event through Tracker as alternating key and value arguments, with
         * the article's id and title and the optional origin. It then builds the fragment and
         * stores the article directly in mInitArticle.
         */
        fun newInstance(
            context: Context?,
            article: Toplink.Article,
            origin: String? = null
        ): ArticleDetailsFragment {
            Tracker.track(
                context,
                "Browse page",
                "page", "Article",
                "entityId", article.id,
                "entityType", "Article",
                "entityName", article.title,
                "origin", origin
            )
            val articleDetailsFragment = ArticleDetailsFragment()
            articleDetailsFragment.mInitArticle = article
            return articleDetailsFragment
        }
    }
}

/*
 * Shows a list of articles in a RecyclerView and opens a detail fragment through MainActivity when
 * a row is tapped. setListOfArticles stores the list in memory and also writes it to the fragment
 * arguments as JSON. The same JSON is written into the saved-state bundle. onActivityCreated reads
 * the list back from saved state, or from arguments when there is none, and then attaches an
 * adapter whose click handler builds the detail fragment.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.LinkedHashMap

class ArticlesListFragment : Fragment() {

    companion object {
        private val CLASS: String = ArticlesListFragment::class.java.name
        /**
         * Prefixing the key with the class name keeps it apart from other keys that may share the
         * same bundle.
         */
        private val ARG_LIST_OF_ARTICLES = "$CLASS.list_of_articles"
    }

    /**
     * Stays null until setListOfArticles or loadArguments fills it. The adapter is built on this
     * same list object.
     */
    private var listOfArticles: ArrayList<Toplink.Article>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.articles_list, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveArgumentsToBundle(outState)
    }

    // Stores the articles as JSON keyed by id, either in the given bundle or as new fragment arguments
    private fun saveArgumentsToBundle(bundle: Bundle?) {
        if (listOfArticles != null) {
            // Keying by id removes duplicates: for ids a, b, a the map holds two entries, and the
            // a entry holds the third article while keeping the first position.
            val items = LinkedHashMap<String?, Toplink.Article>()
            listOfArticles?.forEach { val id = it.id; items[id] = it }
            if (bundle != null) {
                bundle.putString(ARG_LIST_OF_ARTICLES, Gson().toJson(items))
            } else {
                val args = Bundle().apply {
                    putString(ARG_LIST_OF_ARTICLES, Gson().toJson(items))
                }
                // A null bundle means the call came from setListOfArticles, so the whole arguments
                // bundle is replaced with one that holds only this key.
                arguments = args
            }
        }
    }

    private fun loadArguments(data: Bundle?) {
        if (data != null) {
            // A non-empty list already in memory takes priority, and the bundle is then ignored.
            if (listOfArticles == null || listOfArticles?.size == 0) {
                val items = data.getString(ARG_LIST_OF_ARTICLES)
                if (items != null) {
                    val listOfArticlesType: Type =
                        object : TypeToken<LinkedHashMap<String, Toplink.Article>>() {}.type
                    val list = Gson().fromJson<LinkedHashMap<String, Toplink.Article>>(
                        items,
                        listOfArticlesType
                    )
                    if (list != null) {
                        val articlesList = ArrayList<Toplink.Article>()
                        // The values come back in the order they were written, so the list keeps
                        // the order it had when saved, minus duplicate ids.
                        list.values.forEach {
                            articlesList.add(it)
                        }
                        listOfArticles = articlesList
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val toolbar =
            view?.findViewById<Toolbar>(R.id.articles_list_fragment_detail_toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        // Both bundles hold the list under the same key and format, so either one can feed
        // loadArguments.
        loadArguments(if (savedInstanceState == null) arguments else savedInstanceState)

        val recyclerView = view?.findViewById<RecyclerView>(R.id.articles_list)
        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
        }

        // With no list, no adapter is set and the list stays empty on screen.
        if (listOfArticles != null && recyclerView != null) {
            recyclerView.adapter = object : ArticlesAdapter(listOfArticles as ArrayList<Toplink.Article>) {
                override fun onItemClick(article: Toplink.Article) {
                    // The host must also be a MainActivity for the tap to open details.
                    val fragment = ArticleDetailsFragment.newInstance(context, article)
                    (activity as MainActivity).showDetail(fragment, false)
                }

            }
        }
    }

    fun setListOfArticles(likes: ArrayList<Toplink.Article>) {
        listOfArticles = likes
        saveArgumentsToBundle(null)
    }

    /**
     * Leaves click handling abstract so each user of the adapter decides what a tap does.
     */
    abstract class ArticlesAdapter(list: ArrayList<Toplink.Article>) :
        RecyclerViewArrayListAdapter<Toplink.Article, ArticlesAdapter.ArticlesViewHolder>(list) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.article_list_item, parent, false)
            return ArticlesViewHolder(view)
        }

        override fun onBindViewHolder(articlesViewHolder: ArticlesViewHolder, position: Int) {
            // A null item is skipped, so the row keeps whatever it showed before.
            val article = data?.get(position)

            if (article != null) {
                articlesViewHolder.title.text = article.title
                articlesViewHolder.subtitle.text = article.publisher

                ImageUtils.loadImage(
                    article.getPictureUrl(),
                    articlesViewHolder.image,
                    R.drawable.article_placeholder,
                    R.drawable.article_placeholder,
                    ImageUtils.TAG_LIST
                )

                // The listener is set again on each bind, so a recycled holder always acts on the
                // article it currently shows.
                articlesViewHolder.itemView.setOnClickListener { onItemClick(article) }
            }
        }

        protected abstract fun onItemClick(article: Toplink.Article)

        class ArticlesViewHolder constructor(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            // The views are looked up once per holder and reused on every bind.
            val image: ImageView = itemView.findViewById(R.id.article_image)
            val title: TextView = itemView.findViewById(R.id.article_title)
            val subtitle: TextView = itemView.findViewById(R.id.article_subtitle)


        }
    }
}

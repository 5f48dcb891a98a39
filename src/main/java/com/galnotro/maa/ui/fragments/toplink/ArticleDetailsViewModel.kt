/*
 * Loads one article and its related articles through ToplinkServiceManager inside executeAsync
 * blocks, and posts each result into its own LiveData. Screens register through the observe
 * methods, or read the latest values through article and getRelatedArticles. A ConnectionException
 * is logged and turns into a posted null, so observers get null both for a failed load and for a
 * missing result.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class ArticleDetailsViewModel : BaseLiveViewModel() {
    private val ldArticle: MutableLiveData<Toplink.Article?> = MutableLiveData()
    private val ldRelatedArticles: MutableLiveData<Array<Toplink.Article>?> = MutableLiveData()

    /**
     * Reads the LiveData's current value, so it stays null until a posted result has been
     * delivered on the main thread.
     */
    val article: Toplink.Article? get() = ldArticle.value
    fun getRelatedArticles() : Array<Toplink.Article>? = ldRelatedArticles.value

    fun loadArticleDetails(articleId: String) {
        executeAsync {
            // Only ConnectionException is caught here, and it is turned into null; any other
            // exception leaves this block without posting.
            val result = try {
                ToplinkServiceManager.instance.getArticle(articleId)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                null
            }
            // postValue can be called from any thread and hands the value to the main thread
            // later, so observers never see it straight away.
            ldArticle.postValue(result)
        }
    }

    fun loadRelatedArticles(articleId: String) {
        executeAsync {
            val result = try {
                ToplinkServiceManager.instance.getArticleRelatedArticles(articleId)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                null
            }
            ldRelatedArticles.postValue(result)
        }
    }

    fun observeArticle(owner: LifecycleOwner, observer: (article: Toplink.Article?) -> Unit) {
        ldArticle.observe(owner) { observer(it) }
    }

    fun observeRelatedArticles(owner: LifecycleOwner, observer: (articles: Array<Toplink.Article>?) -> Unit) {
        ldRelatedArticles.observe(owner) { observer(it) }
    }
}

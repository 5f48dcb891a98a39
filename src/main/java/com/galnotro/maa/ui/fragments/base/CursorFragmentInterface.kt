package com.galnotro.maa.ui.fragments.base

import android.database.Cursor
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.common.Utils

interface CursorFragmentInterface : ModelFragmentInterface {

    var cursorViewModel: CursorViewModel?

    /**
     * Initialize data model
     */
    fun initCursorViewModel() {
        // The view model is fetched only once; later calls keep the instance already stored in the
        // property.
        if (cursorViewModel == null) {
            cursorViewModel = ViewModelProvider(fragment).get(CursorViewModel::class.java)
        }
    }

    /**
     * Method called when cursor loader has just finished loading data
     *
     * @param loaderId loader id
     * @param cursor cursor object
     */
    fun onCursorFinishedLoaded(loaderId: Int = SINGLE_CURSOR_ID, cursor: Cursor)

    /**
     * Method called when cursor loader has thrown an exception to this method as a param
     *
     * @param loaderId loader id
     * @param exception exception object
     */
    fun onCursorError(loaderId: Int = SINGLE_CURSOR_ID, exception: Exception)

    /**
     * Method called when there is a need to load data and when [onCursorFinishedLoaded] method must be executed
     * at the end as well as when exception is thrown, [onCursorError] must be executed
     *
     * @param viewModel cursor view model
     * @param args extra loader params (can be null)
     * @param loaderId loader id (optional, by default no loader id is assigned but in fact CursorFragmentInterface.SINGLE_CURSOR_ID)
     */
    fun loadCursorData(viewModel: CursorViewModel?, args: Bundle?, loaderId: Int = SINGLE_CURSOR_ID) {
        // Observers are attached only when the LiveData pair for this loader id is first created,
        // so repeated loads with the same id do not stack duplicate observers on the fragment.
        if (viewModel?.createMutableLiveDataForCursorIdIfNotAlreadyCreated(loaderId) == true) {
            cursorViewModel?.observeCursor(loaderId, fragment, Observer {
                onCursorFinishedLoaded(it.first, it.second)
            }, Observer {
                onCursorError(it.first, it.second)
            })
        }

        // With a null view model nothing is loaded and neither callback runs.
        viewModel?.executeAsync {
            try {
                // A null cursor is not posted, so neither callback fires for that load.
                getCursor(loaderId, args)?.also { cursor ->
                    viewModel.postCursorValue(loaderId, cursor)
                }
            } catch (e: Exception) {
                viewModel.postErrorValue(loaderId, e)
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Get cursor object based on its loader id and extra arguments
     */
    fun getCursor(loaderId: Int = SINGLE_CURSOR_ID, args: Bundle?): Cursor?

    companion object {
        const val SINGLE_CURSOR_ID = -1
    }
}

/*
 * Loads a single organization for a detail screen, preferring the local database and falling back
 * to the events service. A database hit is published as an open Cursor, and a service result is
 * published as an Organization object. Each result goes out through its own LiveData, so the
 * caller observes both. The view model owns the published cursor and closes it when it replaces
 * the cursor or is cleared.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink.Organization
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class OrganizationViewModel : BaseLiveViewModel() {

    private val ldOrganization: MutableLiveData<Organization> = MutableLiveData()
    private val ldCursor: MutableLiveData<Cursor> = MutableLiveData()

    /**
     * Returns true only when at least one row matched. An empty cursor is closed at once. A query
     * exception is logged and counts as no match, so the caller then tries the service.
     */
    private fun getOrganizationFromDatabase(organizationId: String?): Boolean {
        // Closes any cursor published earlier before it is replaced.
        closeCursor()

        var isEmpty = true

        try {
            val whereArgs = arrayOf(organizationId)
            val cursor = DbProvider.getInstance().query(false, "organization", null, "organization_id=?", whereArgs, null, null, null, null)
            if (cursor.count > 0) {
                // postValue is used because this runs inside executeAsync rather than through a
                // direct setValue.
                ldCursor.postValue(cursor)
                isEmpty = false
            } else {
                cursor.close()
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }

        return !isEmpty
    }

    private fun getOrganizationFromFWS(organizationId: String?) {
        try {
            val response = EventsServiceManager.instance.getOrganization(organizationId)
            // Only connection failures are caught here. They are logged, and neither observer is
            // notified.
            ldOrganization.postValue(response)
        } catch (e: ConnectionException) {
            Utils.printStackTrace(e)
        }

    }

    /**
     * Registers both observers before loading. If an organization is already held, for example
     * after the screen is recreated, LiveData hands it to the new observer and no reload happens.
     */
    fun getOrganization(lifecycleOwner: LifecycleOwner, organizationId: String?, organizationObserver: Observer<Organization>, cursorObserver: Observer<Cursor>) {
        ldOrganization.observe(lifecycleOwner, organizationObserver)
        ldCursor.observe(lifecycleOwner, cursorObserver)


        executeAsync({
            if (ldOrganization.value != null) {
                //NO-OP
            } else if (!getOrganizationFromDatabase(organizationId)) {
                getOrganizationFromFWS(organizationId)
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        closeCursor()
    }

    private fun closeCursor() {
        // Comparing with false also skips the case where no cursor has been posted yet.
        if (ldCursor.value?.isClosed == false) {
            ldCursor.value?.close()
        }
    }

}

/*
 * Lets the user pick one delegate from a single-choice list filled from the local "delegate"
 * table, and reports that pick when the dialog goes away. onCreate starts the cursor load,
 * getCursor runs the query, and onCursorFinishedLoaded turns each row into a Delegator and sets
 * the list adapter. The OK button stores the checked item in mDelegate. onDismiss then hands
 * mDelegate to the registered listener, so a cancelled dialog reports whatever mDelegate already
 * held, which is null if OK was never pressed.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.galnotro.maa.R
import com.galnotro.maa.data.Delegator
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel

class DelegatesDialogFragment : DialogFragment(), CursorFragmentInterface {
    protected var mCursorViewModel: CursorViewModel? = null
    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(value) {
            mCursorViewModel = value
        }

    private var mDelegate: Delegator? = null

    interface OnDelegateSelectedListener {

        fun onDelegateSelected(delegate: Delegator?)
    }

    private var mListener: OnDelegateSelectedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // cursorViewModel is null-checked after initialization, so no load starts when none was
        // set.
        initCursorViewModel()
        cursorViewModel?.let { loadCursorData(it, null) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity!!.layoutInflater
        val dialog = inflater.inflate(R.layout.single_choice_list, null)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.choose)
        builder.setView(dialog)
        // Back presses and outside touches (below) are both disabled, so the dialog closes only
        // through OK or Cancel.
        builder.setCancelable(false)
        val listView: ListView = dialog.findViewById(R.id.list)
        // The positive button stays hidden until a delegate has been picked
        listView.setOnItemClickListener { _, _, _, _ ->
            (this.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.VISIBLE
        }
        builder.setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
            val selected: Int = listView.checkedItemPosition
            // checkedItemPosition is valid here because OK is made visible only after an item
            // click, or by onStart when a row is already checked.
            mDelegate = listView.getItemAtPosition(selected) as Delegator
        }
        builder.setNegativeButton(R.string.cancel, null)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        return alertDialog
    }

    override fun onStart() {
        super.onStart()
        val listView: ListView = dialog!!.findViewById(R.id.list)
        // Runs each time the dialog starts, so after a restart OK is visible only when a row is
        // still checked (position >= 0); a position of -1 makes it GONE.
        val selected: Int = listView.checkedItemPosition
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility = if (selected >= 0) View.VISIBLE else View.GONE
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        // Runs on every dismiss, for OK and Cancel alike; nothing is reported if no listener was
        // registered or it was cleared in onDetach.
        mListener?.onDelegateSelected(mDelegate)
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the listener here means a dismiss after detaching reports to nobody.
        mListener = null
    }

    private fun getDelegates(args: Bundle?): Cursor {
        val projection: Array<String> = arrayOf(
                "delegate_id",
                "delegate_fullName"
        )
        return DbProvider.getInstance().query(
                false,
                "delegate",
                projection,
                null,
                null,
                null,
                null,
                "delegate_lastName COLLATE NOCASE",
                null
        )
    }

    override fun getCursor(loaderId: Int, args: Bundle?): Cursor? {
        return getDelegates(args)
    }

    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        // dialog!! assumes the dialog already exists when the load finishes.
        val listView: ListView = dialog!!.findViewById(R.id.list)
        // A closed or empty cursor leaves the adapter untouched, so the list stays as it was.
        if (!cursor.isClosed && cursor.moveToFirst()) {
            val count: Int = cursor.count
            val delegates: MutableList<Delegator> = ArrayList(count)
            do {
                val delegate: Delegator = Delegator()
                val id = cursor.getString(cursor.getColumnIndex("delegate_id"))
                val fullName = cursor.getString(cursor.getColumnIndex("delegate_fullName"))
                delegate.id = id
                delegate.fullName = fullName
                delegates.add(delegate)
            } while (cursor.moveToNext())
            // ArrayAdapter renders each Delegator through its toString in the single-choice row
            // layout.
            val adapter: ArrayAdapter<Delegator> = ArrayAdapter(activity!!, android.R.layout.simple_list_item_single_choice, delegates)
            listView.adapter = adapter
        }
    }

    override fun onCursorError(loaderId: Int, exception: Exception) {}

    override val fragment: Fragment
        get() = this

    /**
     * The host must call this to receive the pick; without it onDismiss reports nothing.
     */
    fun registerDelegateListener(listener: OnDelegateSelectedListener) {
        mListener = listener
    }
}

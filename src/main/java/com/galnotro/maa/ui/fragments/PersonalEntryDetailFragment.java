/*
 * Shows one personal entry, loaded by getDetailId(), with the list's text filter highlighted in
 * its subject, and offers delete and edit menu items. Deleting takes two round trips through
 * onActivityResult: a confirmation dialog returns CONFIRMATION, which opens a
 * DeletePersonalEntryDialogFragment, and its DELETE_PERSONAL_ENTRY result pops the detail back
 * stack. Editing opens the composer with the same id. getNextDetailType chooses the fragment class
 * used for the next detail id.
 */
package com.galnotro.maa.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotro.maa.R;
import com.galnotro.maa.common.AgendaInfo;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.RequestCode;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.PersonalEntryComposerFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;
import com.galnotro.maa.ui.fragments.dialogs.DeletePersonalEntryDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.SupportConfirmationDialogFragment;

public class PersonalEntryDetailFragment extends DetailFragment {

	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle data) {
			SupportCursorLoader loader = null;
			switch (id) {
				case LoaderId.CURSOR_GET_PERSONAL_ENTRY:
					loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
						@Override
						public Cursor run() {
							String[] projection = {"personalEntry_subject", "personalEntry_body", "personalEntry_displayDate", "personalEntry_startTime", "personalEntry_endTime"};
							String query = SQLiteQueryBuilder.buildQueryString(false, "personalEntry", projection, "personalEntry_id" + " = ?", null, null, null, null);
							// The entry id is bound as a query argument instead of being built
							// into the SQL text.
							return DbProvider.getInstance().query(query, new String[] { getDetailId() });
						}
					});
					break;
			}
			return loader;
		}
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			switch (loader.getId()) {
				case LoaderId.CURSOR_GET_PERSONAL_ENTRY:
					// With no row, or a cursor that is missing or closed, the views keep their
					// inflated content.
					if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
						return;
					}
					{
						TextView tvSubject = (TextView) getView().findViewById(R.id.personal_entry_detail_subject);
						String subject = cursor.getString(cursor.getColumnIndex("personalEntry_subject"));
						// The filter text comes from this fragment's arguments; highlightWord's
						// result is parsed as HTML, so the highlight shows as styled text.
						String textFilter = getArguments().getString(Filterable.FILTER_TEXT);
						tvSubject.setText(Html.fromHtml(Utils.highlightWord(subject, textFilter)));
					}
					{
						TextView tvDate = (TextView) getView().findViewById(R.id.personal_entry_detail_date);
						String displayDate = cursor.getString(cursor.getColumnIndex("personalEntry_displayDate"));
						String startTime = cursor.getString(cursor.getColumnIndex("personalEntry_startTime"));
						String endTime = cursor.getString(cursor.getColumnIndex("personalEntry_endTime"));
						// Builds one line as "date start - end", for example D, S and E become "D
						// S - E".
						StringBuilder sbDate = new StringBuilder(displayDate).append(" ").append(startTime).append(" - ").append(endTime);
						tvDate.setText(sbDate.toString());
					}
					{
						TextView tvBody = (TextView) getView().findViewById(R.id.personal_entry_detail_body);
						String body = cursor.getString(cursor.getColumnIndex("personalEntry_body"));
						tvBody.setText(body);
					}
					break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {}
	};

	public PersonalEntryDetailFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.personal_entry_detail, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// restartLoader runs a fresh query each time the activity is created, rather than reusing
		// an earlier result.
		getLoaderManager().restartLoader(LoaderId.CURSOR_GET_PERSONAL_ENTRY, null, cursorCallbacks);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_personal_entry_detail, menu);
        MenuItem delete = menu.findItem(R.id.menu_delete);
        // Delete is enabled only while Utils.isOnline() reports a connection at the time the menu
        // is built.
        delete.setEnabled(Utils.isOnline());
        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String title = "Delete personal entry";
				String message = "Are you sure you want to delete the personal entry?";
				SupportConfirmationDialogFragment dlg = new SupportConfirmationDialogFragment();
				// Setting this fragment as target with CONFIRMATION routes the dialog's answer to
				// onActivityResult.
				dlg.setTargetFragment(PersonalEntryDetailFragment.this, RequestCode.CONFIRMATION);
				dlg.show(getFragmentManager(), title, message);
				return true;
			}
        });
        MenuItem edit = menu.findItem(R.id.menu_edit);
        edit.setEnabled(Utils.isOnline());
        // Edit is shown only when the current user has the "my_agenda:personal_entries"
        // permission, and enabled only while online.
        boolean visible = ServiceManager.getInstance().currentUser().getPermission("my_agenda:personal_entries");
		edit.setVisible(visible);
        edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Bundle args = new Bundle();
				args.putString(PersonalEntryComposerFragment.ARG_ID, getDetailId());
				((MainActivity) getActivity()).showDetail(PersonalEntryComposerFragment.class, args, false);
				return true;
			}
        });
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a positive confirmation starts the delete; the entry is logged to Tracker before
		// the delete dialog opens.
		if (requestCode == RequestCode.CONFIRMATION && resultCode == Activity.RESULT_OK) {
			Tracker.track("agenda-personal-entry", true, "created", "0");
			DeletePersonalEntryDialogFragment dlg = new DeletePersonalEntryDialogFragment(getDetailId());
			dlg.setTargetFragment(this, RequestCode.DELETE_PERSONAL_ENTRY);
			dlg.show(getFragmentManager());
		} else if (requestCode == RequestCode.DELETE_PERSONAL_ENTRY) {
			getActivity().getSupportFragmentManager().popBackStack(MainActivity.DETAIL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	protected Class<? extends DetailFragment> getNextDetailType(Object newId) {
		// newId must be an AgendaInfo; a null type selects this fragment class, and any other type
		// selects SessionDetailFragment.
		AgendaInfo info = (AgendaInfo) newId;
		return info.type == null ? PersonalEntryDetailFragment.class : SessionDetailFragment.class;
	}
}

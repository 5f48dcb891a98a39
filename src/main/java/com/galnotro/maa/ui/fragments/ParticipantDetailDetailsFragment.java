/*
 * Shows one participant's details page. A single loader query joins the participant with forum
 * networks, the participant note and a twitter social account. onLoadFinished fills the text
 * fields from the first row, sets up the note editor when the current user has the "event:notes"
 * permission, then walks every row to build one table row per network. The note being typed is
 * kept in mNote, and the value as loaded is kept in mOldNote; both survive saved state. When the
 * editor detaches, a changed note is sent through the hosting MainActivity's loader and tracked.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.widgets.NoteEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class ParticipantDetailDetailsFragment extends Fragment {
	/**
	 * The keys are prefixed with the class name so they cannot clash with other entries in the
	 * same argument or state bundles.
	 */
	private static final String CLASS = ParticipantDetailDetailsFragment.class.getName();
	private static final String ARG_PARTICIPANT_ID = CLASS + ".participantId";
	private static final String ARG_PARTICIPANT_NAME = CLASS + ".participantName";
	private static final String NOTE_KEY = CLASS + ".note";
	private static final String OLD_NOTE_KEY = CLASS + ".oldNote";

	/**
	 * Holds the note text as currently typed. Null means nothing has been loaded or restored yet,
	 * which lets onLoadFinished seed it from the database.
	 */
	private String mNote;
	/**
	 * Holds the note as it was loaded from the database. On detach it is compared with the current
	 * text to decide whether anything needs saving.
	 */
	private String mOldNote;

	public ParticipantDetailDetailsFragment() {
	}

	/**
	 * The query reads the id from these arguments, and the detach handler reads both the id and
	 * the name.
	 */
	public ParticipantDetailDetailsFragment(String participantId, String participantName) {
		Bundle args = new Bundle();
		args.putString(ARG_PARTICIPANT_ID, participantId);
		args.putString(ARG_PARTICIPANT_NAME, participantName);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.participant_detail_details_page, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restore the note being edited and the note as it was loaded.
		if (savedInstanceState != null) {
			mNote = savedInstanceState.getString(NOTE_KEY);
			mOldNote = savedInstanceState.getString(OLD_NOTE_KEY);
		}
		// The state is restored before the loader starts, so onLoadFinished already sees any
		// restored mNote. restartLoader drops any earlier loader with this id, so the query runs
		// again.
		getLoaderManager().restartLoader(LoaderId.CURSOR_GET_PARTICIPANT_DETAILS_PAGE, null, cursorCallbacks);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(NOTE_KEY, mNote);
		outState.putString(OLD_NOTE_KEY, mOldNote);
	}

	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle data) {
			// Only the details-page id builds a loader; any other id returns null.
			SupportCursorLoader loader = null;
			switch (id) {
			case LoaderId.CURSOR_GET_PARTICIPANT_DETAILS_PAGE:
				loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
					@Override
					public Cursor run() {
						// Left joins keep the participant row even when it has no network, note or
						// twitter account. The appended condition becomes part of the last ON
						// clause, so non-twitter accounts are not joined but the row is still
						// kept. Each matching forum network adds a row, so three networks give
						// three rows with the same participant columns.
						String tables = DbHelper.Tables.from("participant").leftJoin("forumNetwork")
								.on("participant_id", "forumNetwork_participantId")
								.leftJoin("participantNote")
								.on("participant_id", "participantNote_participantId")
								.leftJoin("socialAccount").on("participant_id", "socialAccount_participantId")
								.append(" AND socialAccount_networkName = 'twitter'").toString();
						String[] projection = new String[] {
								"participant_profile",
								"participant_email",
								"participant_phone",
								"participant_mobilePhone",
								"participant_countryOfNationality",
								"forumNetwork_network",
								"forumNetwork_comunity",
								"participantNote_note",
								"socialAccount_account",
						};
						String selection = "participant_id = ?";
						// With distinct false and no grouping, having, order or limit, this yields
						// a plain SELECT ... FROM ... WHERE participant_id = ?. The id is bound
						// through args rather than inserted into the SQL.
						String q = SQLiteQueryBuilder.buildQueryString(false, tables, projection, selection, null, null,
								null, null);
						String[] args = new String[] { getArguments().getString(ARG_PARTICIPANT_ID) };
						return DbProvider.getInstance().query(q, args);
					}
				});
				break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
			switch (loader.getId()) {
			case LoaderId.CURSOR_GET_PARTICIPANT_DETAILS_PAGE:
				// An empty or closed cursor leaves the views untouched. moveToFirst positions the
				// cursor on the row that supplies the single-valued fields below.
				if (result == null || result.isClosed() || !result.moveToFirst())
					break;
				View rootView = getView();
				String profile = result.getString(result.getColumnIndex("participant_profile"));
				Utils.setText(rootView, R.id.profile, profile);
				String country = result.getString(result.getColumnIndex("participant_countryOfNationality"));
				Utils.setText(rootView, R.id.country, country);
				String email = result.getString(result.getColumnIndex("participant_email"));
				Utils.setText(rootView, R.id.email, email);
				String mobile = result.getString(result.getColumnIndex("participant_mobilePhone"));
				Utils.setText(rootView, R.id.mobile, mobile);
				String phone = result.getString(result.getColumnIndex("participant_phone"));
				Utils.setText(rootView, R.id.phone, phone);
				String twitter = result.getString(result.getColumnIndex("socialAccount_account"));
				Utils.setText(rootView, R.id.twitter, twitter);

				final NoteEditText etNote = (NoteEditText) rootView.findViewById(R.id.participant_note);
				// Without the permission, the note editor keeps the visibility it has in the
				// layout and gets no listeners.
				if (ServiceManager.getInstance().currentUser().getPermission("event:notes")) {
					etNote.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/KGShadowOfTheDay.ttf"));
					etNote.setMaxLines(7);
					etNote.setVisibility(View.VISIBLE);
					etNote.setOnTextChangedListener(new NoteEditText.OnTextChangedListener() {
						@Override
						public void onTextChanged(String note) {
							// Keeping mNote updated on each change lets onSaveInstanceState store
							// unsaved edits.
							mNote = note;
						}
					});
					etNote.setOnDetachListener(new NoteEditText.OnDetachListener() {
						@Override
						public void onDetach() {
							String note = etNote.getText().toString();
							// The note is saved only when it differs from the loaded value and the
							// two are not both empty. For example, old null and new "" differ
							// under TextUtils.equals but are both empty, so nothing is sent. Old
							// "a" and new "" is sent, which clears the note.
							if (!TextUtils.equals(note, mOldNote) && (!TextUtils.isEmpty(note) || !TextUtils.isEmpty(mOldNote))) {
								Bundle loaderArgs = new Bundle();
								String participantId = getArguments().getString(ARG_PARTICIPANT_ID);
								loaderArgs.putString(MainActivity.GO_TO_PARTICIPANT, participantId);
								loaderArgs.putString(MainActivity.NOTE, note != null ? note : "");
								MainActivity activity = (MainActivity) getActivity();
								// The activity's loader manager runs the update, so it is not tied
								// to this fragment, which is detaching.
								activity.getSupportLoaderManager().restartLoader(LoaderId.ASYNC_UPDATE_PARTICIPANT_NOTE, loaderArgs,
										activity.loaderCallbacks);
								String participantName = getArguments().getString(ARG_PARTICIPANT_NAME);
								Tracker.track("annote-participant", false, "participantId", participantId, "participantName",
										participantName, "length", "" + note.length());
							}
						}
					});
					// After a restore, mNote is already non-null, so the database value does not
					// overwrite an edit in progress.
					if (mNote == null) {
						mNote = mOldNote = result.getString(result.getColumnIndex("participantNote_note"));
					}
					etNote.setText(mNote);
				}
				int newtorkIndex = result.getColumnIndex("forumNetwork_network");
				int comunityIndex = result.getColumnIndex("forumNetwork_comunity");
				HashMap<String, ArrayList<String>> forumNetworks = new HashMap<>();
				// A do-while is used because the cursor already sits on the first row. Rows with a
				// null network, from an unmatched left join, are skipped. For example, rows (A,x),
				// (A,y), (B,z) give A → [x, y] and B → [z].
				do {
					String network = result.getString(newtorkIndex);
					String comunity = result.getString(comunityIndex);
					if (network != null) {
						ArrayList<String> comunities = forumNetworks.get(network);
						if (comunities == null) {
							comunities = new ArrayList<>();
							forumNetworks.put(network, comunities);
						}
						comunities.add(comunity);
					}
				} while (result.moveToNext());
				// HashMap iteration order is not defined, so the order of the network rows is not
				// defined either.
				for (String network : forumNetworks.keySet()) {
					ArrayList<String> comunities = forumNetworks.get(network);
					// create a new table row
					TableRow tr = new TableRow(getActivity());
					// create label text view
					TextView label = new TextView(new ContextThemeWrapper(getActivity(), R.style.TableRowFirstColumn));
					label.setText(network + ": ");
					tr.addView(label);
					TextView content = new TextView(new ContextThemeWrapper(getActivity(), R.style.TableRowSecondColumn));
					// Following the example above, network A is shown as the label "A: " next to
					// "x, y".
					content.setText(Joiner.on(", ").join(comunities));
					tr.addView(content);
					((ViewGroup) rootView.findViewById(R.id.table)).addView(tr);
				}
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};
}

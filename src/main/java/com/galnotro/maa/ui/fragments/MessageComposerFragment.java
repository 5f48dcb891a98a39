/*
 * Builds the screen for writing a message: a recipients field with autocomplete, a subject and a
 * body, plus a send action in the options menu. Each recipient in the field is stored as a display
 * name carrying its recipient id as a String span. The span is set both when recipients are
 * preloaded by a cursor loader and when a suggestion is picked. When the menu is built, those
 * spans are read back to get the ids to send to. Every text change invalidates the menu, so the
 * send item's enabled state and its captured field values are rebuilt from the current text.
 * Posting goes through a dialog fragment, and its result returns through onActivityResult, which
 * refreshes the main activity's data and closes the detail screen.
 */
package com.galnotro.maa.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.common.OnTextChangedListener;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.RequestCode;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.PersonalEntryComposerFragment;
import com.galnotro.maa.ui.fragments.dialogs.PostMessageDialogFragment;

import java.io.IOException;
import java.util.ArrayList;

public class MessageComposerFragment extends Fragment {

	/**
	 * Prefix for the argument keys below; keys must be built from this same constant wherever the
	 * arguments bundle is filled.
	 */
	private static final String CLASS = PersonalEntryComposerFragment.class.getName();

	public static final String ARG_THREAD_ID = CLASS + ".threadId";
	public static final String ARG_RECIPIENT_ID = CLASS + ".recipientId";
	public static final String ARG_SUBJECT = CLASS + ".subject";
	public static final String ARG_RECIPIENTS = CLASS + ".recipients";
	public static final String ARG_RECIPIENT_IDS = CLASS + ".recipientIds";

  /**
   * Thread being replied to; null for a new message. It is read by loader 305 and passed to the
   * post dialog on send.
   */
  private String mThreadId;

	/**
	 * Both loaders yield rows of recipient id and full name, so one onLoadFinished branch fills
	 * the recipients field for either case.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			SupportCursorLoader loader = null;

			switch(id) {
				case 305:
					loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
						@Override
						public Cursor run() {
							// Joins each message in the thread to its recipients through the link
							// table; LEFT JOINs keep messages with no link rows, and those rows
							// then fail the id filter.
							StringBuilder sbTables = new StringBuilder("message")
									.append(" LEFT JOIN ").append("messageToRecipient").append(" ON ").append("message_id")
									.append(" = ").append("messageToRecipient_messageId")
									.append(" LEFT JOIN ").append("messageRecipient").append(" ON ").append("messageToRecipient_recipientId")
									.append(" = ").append("messageRecipient_id");
							String[] projection = new String[] {"messageRecipient_id", "messageRecipient_fullName"};
							StringBuilder sbSelection = new StringBuilder("message_threadId")
									.append(" = ? AND ").append("messageRecipient_id").append(" != ?");
							// The first argument true makes the query DISTINCT, so a recipient
							// shared by many messages in the thread appears once.
							String query = SQLiteQueryBuilder.buildQueryString(true, sbTables.toString(), projection, sbSelection.toString(), null, null, null, null);
							// Excludes the current user, so a reply never lists the sender as a
							// recipient.
							String[] selectionArgs = new String[] {mThreadId, ServiceManager.getInstance().currentUser().id};
							return DbProvider.getInstance().query(query, selectionArgs);
						}
					});
					break;
				case 306:
					loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
						@Override
						public Cursor run() {
							StringBuilder sbTables = new StringBuilder("messageRecipient");
							String[] projection = new String[] {"messageRecipient_id", "messageRecipient_fullName"};
							StringBuilder sbSelection = new StringBuilder("messageRecipient_id").append(" = ? ");
							// Looks up the single recipient passed in the arguments; a missing key
							// gives a null argument and an empty result.
							String[] selectionArgs = new String[] {getArguments().getString(ARG_RECIPIENT_ID)};
							String query = SQLiteQueryBuilder.buildQueryString(true, sbTables.toString(), projection, sbSelection.toString(), null, null, null, null);
							return DbProvider.getInstance().query(query, selectionArgs);
						}
					});
					break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			switch(loader.getId()) {
				case 305:
				case 306:
					// An empty cursor leaves the recipients field untouched.
					if(cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
						int idIndex = cursor.getColumnIndex("messageRecipient_id");
						int nameIndex = cursor.getColumnIndex("messageRecipient_fullName");
						SpannableStringBuilder ssb = new SpannableStringBuilder();
						ArrayList<SpannableString> spans = new ArrayList<>();
						do {
							String name = cursor.getString(nameIndex);
							String id = cursor.getString(idIndex);
							SpannableString ss = new SpannableString(name);
							// The id itself is the span object, so the name text carries its id;
							// for rows ("X","x1") and ("Y","y2") the field becomes "X, Y" with
							// spans x1 and y2.
							ss.setSpan(id, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							spans.add(ss);
						} while(cursor.moveToNext());

						try {
							// Joiner.appendTo declares IOException because it takes an Appendable,
							// which is why the try/catch is here.
							Joiner.on(", ").appendTo(ssb, spans);
							// The trailing ", " is added only when a recipient id argument is
							// present, leaving the field ready for the next comma-separated token.
							if(getArguments().containsKey(ARG_RECIPIENT_ID)) {
								ssb.append(", ");
							}
							TextView tvRecipients = ((TextView) getView().findViewById(R.id.recipients));
							tvRecipients.setText(ssb);

						} catch (IOException e) {
							Utils.printStackTrace(e);
						}
					}
					break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> cursorLoader) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.message_composer, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed so onCreateOptionsMenu runs and the send item appears.
		setHasOptionsMenu(true);

		MultiAutoCompleteTextView tvRecipients =  ((MultiAutoCompleteTextView) getView().findViewById(R.id.recipients));
		// CommaTokenizer keeps spans when it adds ", " after a picked suggestion, so each
		// completed name keeps its id span.
		tvRecipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		Bundle args = getArguments();
		if(args != null) {
      // reply mode
			mThreadId = args.getString(ARG_THREAD_ID);
			// Reply mode locks subject and recipients, but only when a subject was also given;
			// with a thread id and no subject, nothing is preloaded and the fields stay editable.
			if(mThreadId != null) {
				String subject = args.getString(ARG_SUBJECT);
				if (subject != null) {
					TextView tvSubject = ((TextView) getView().findViewById(R.id.subject));
					tvSubject.setText(subject);
					tvSubject.setFocusable(false);
					tvRecipients.setFocusable(false);
					getLoaderManager().restartLoader(305, null, cursorCallbacks);
				}
			}
			// public message mode
			else if(args.containsKey(ARG_RECIPIENT_ID)){
				getLoaderManager().restartLoader(306, null, cursorCallbacks);
			}
		}

		// autocomplete
		int layouts = R.layout.participant_list_item;
		String[] from = new String[] { "participant_photoUrl", "messageRecipient_fullName", "participant_positionTitle",
				"participant_organizationName", "followedParticipant_id", "participantNote_note" };
		int[] to = new int[] {
				R.id.participant_list_avatar, R.id.participant_list_name, R.id.participant_list_position, R.id.participant_list_organization,
				R.id.participant_list_followed, R.id.participant_list_note
		};
		// Starts with a null cursor; the filter query provider supplies cursors as the user types.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layouts, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setViewBinder(new ParticipantListFragment.ParticipantViewBinder());
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				// The text inserted on selection is the name with the id span attached, the same
				// shape the loaders produce.
				String name = cursor.getString(cursor.getColumnIndex("messageRecipient_fullName"));
				String id = cursor.getString(cursor.getColumnIndex("messageRecipient_id"));
				SpannableString ss = new SpannableString(name);
				ss.setSpan(id, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return ss;
			}
		});
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String tables = DbHelper.Tables.from("messageRecipient").leftJoin("participant")
						.on("messageRecipient_id", "participant_id")
						.leftJoin("followedParticipant").on("participant_id", "followedParticipant_id").leftJoin("participantNote")
						.on("participant_id", "participantNote_participantId").toString();
				// IS NOT also matches a NULL participant_id, so recipients with no participant row
				// stay listed while the current user is excluded.
				StringBuilder sbSelection = new StringBuilder("participant_id IS NOT ?");
				String[] projection = new String[] {
						"messageRecipient._id", "messageRecipient_id", "messageRecipient_fullName", "participant_photoUrl", "participant_positionTitle",
						"participant_organizationName", "followedParticipant_id", "participantNote_note"
				};
				ArrayList<String> arSelectionArgs = new ArrayList<>();
				arSelectionArgs.add(ServiceManager.getInstance().currentUser().id);
				// A null constraint applies no name filter, giving every recipient but the current
				// user, ordered by full name.
				if(constraint != null) {
					DbHelper.textFilterSelection(constraint.toString(), sbSelection, arSelectionArgs, "messageRecipient_fullName");
				}
				String query = SQLiteQueryBuilder.buildQueryString(false, tables, projection, sbSelection.toString(), null, null, "messageRecipient_fullName", null);
				String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
				return DbProvider.getInstance().query(query, selectionArgs);
			}
		});

		tvRecipients.setAdapter(adapter);

		tvRecipients.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				// Closes the adapter's last cursor when the field leaves the window; the adapter
				// does not close it there itself.
				MultiAutoCompleteTextView tv = (MultiAutoCompleteTextView) view;
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) tv.getAdapter();
				Cursor cursor = adapter.getCursor();
				if(cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		});

		// Each field change rebuilds the menu, which recomputes whether send is enabled and
		// recaptures ids, subject and body.
		tvRecipients.addTextChangedListener(new OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable editable) {
				getActivity().invalidateOptionsMenu();
			}
		});
		TextView tvSubject = ((TextView) getView().findViewById(R.id.subject));
		tvSubject.addTextChangedListener(new OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable editable) {
				getActivity().invalidateOptionsMenu();
			}
		});
		TextView tvBody = ((TextView) getView().findViewById(R.id.body));
		tvBody.addTextChangedListener(new OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable editable) {
				getActivity().invalidateOptionsMenu();
			}
		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_message_composer, menu);

		// A compose item added to the same menu is hidden here, since composing is already in
		// progress.
		MenuItem composeMenuItem = menu.findItem(R.id.menu_compose);
		if(composeMenuItem != null) {
			composeMenuItem.setVisible(false);
		}

		MenuItem send = menu.findItem(R.id.menu_send);

		final MultiAutoCompleteTextView tvRecipients = (MultiAutoCompleteTextView) getView().findViewById(R.id.recipients);
		// Gets the recipient ids from the String spans placed by the loaders or the completion
		// converter; typed names without a span add no id.
		final String[] ids = tvRecipients.getText().getSpans(0, tvRecipients.getText().length(), String.class);
		TextView tvSubject = ((TextView) getView().findViewById(R.id.subject));
		final String subject = tvSubject.getText().toString();
		TextView tvBody = ((TextView) getView().findViewById(R.id.body));
		final String body = tvBody.getText().toString();

		// Send needs a connection, at least one id-bearing recipient, and non-empty subject and
		// body.
		send.setEnabled(Utils.isOnline() && ids.length > 0 && !TextUtils.isEmpty(subject) && !TextUtils.isEmpty(body));

		send.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The listener uses values captured when the menu was built; they stay current
				// only because every text change invalidates the menu.
				Tracker.track("send-message", true, "count", "" + ids.length, "length", "" + body.length());
				// For spans x1 and y2 this gives "x1,y2", with no spaces.
				String to = Joiner.on(",").join(ids);
				PostMessageDialogFragment dlg = new PostMessageDialogFragment(to, subject, body, mThreadId);
				// Setting the target fragment routes the dialog's result back to onActivityResult
				// with POST_MESSAGE.
				dlg.setTargetFragment(MessageComposerFragment.this, RequestCode.POST_MESSAGE);
				dlg.show(getFragmentManager());
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result code on this request: it restarts main activity loader 6 and pops
		// back-stack entries up to and including DETAIL_TAG.
		if (requestCode == RequestCode.POST_MESSAGE) {
			MainActivity activity = (MainActivity) getActivity();
			activity.getSupportLoaderManager().restartLoader(6, null, activity.loaderCallbacks);
			getActivity().getSupportFragmentManager().popBackStack(MainActivity.DETAIL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Asks the user to confirm leaving the composer; yes calls the activity's onBackPressed, and
	 * no only closes the dialog.
	 */
	public static class CancelComposerDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.warning);
			builder.setCancelable(false);
			// The fragment-level flag is also needed, because DialogFragment sets its own
			// cancelable state on the dialog it shows.
			setCancelable(false);
			builder.setMessage(R.string.message_composer_cancel_dialog_message);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((MainActivity) getActivity()).onBackPressed();
				}
			});

			builder.setNegativeButton(R.string.no, null);

			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}
	}
}

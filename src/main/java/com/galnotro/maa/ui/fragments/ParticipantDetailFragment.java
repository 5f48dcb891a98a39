/*
 * Shows one participant's detail screen from the local database. Two cursor loaders run side by
 * side: one reads the participant's profile, joined with organization, contributions and message
 * recipient, and the other reads whether the participant is followed. Their results fill the
 * header views and a tabbed pager, and they set mFollowed, mName and mRecipientId. Each load ends
 * with invalidateOptionsMenu, and the options menu is rebuilt from those fields. Follow/unfollow
 * and contact export run in background async loaders; a finished follow request restarts the
 * followed-state loader, which in turn redraws the star item.
 */
package com.galnotro.maa.ui.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.common.onPageSelectedListener;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ParticipantDetailFragment extends DetailFragment {
    
    private static final String CLASS = ParticipantDetailFragment.class.getName();
    /**
     * Bundle key that carries the follow state at click time into the follow loader; prefixing it
     * with the class name keeps it apart from other argument keys.
     */
    private static final String ARG_FOLLOWED = CLASS + ".followed";
    
    /**
     * Loader ids must differ within this fragment's LoaderManager, because restartLoader replaces
     * any loader with the same id. The two cursor ids are served by cursorCallbacks and the two
     * async ids by loaderCallbacks, and each switches on these values.
     */
    private static final int LOADER_CURSOR_ID = 251;
    private static final int LOADER_ASYNC_FOLLOW = 257;
    private static final int LOADER_CURSOR_FOLLOWED = 258;
    private static final int LOADER_ASYNC_EXPORT = 259;
    
    /**
     * Three states: null means unknown (not loaded yet, or a follow request is in flight) and
     * hides the star item; TRUE or FALSE is set when LOADER_CURSOR_FOLLOWED finishes.
     */
    private Boolean mFollowed = null;
    /**
     * Full name from the profile load, used in tracking events and handed to the pager adapter;
     * null until that load has produced a row.
     */
    private String mName = null;
    /**
     * messageRecipient_id from the profile's left join; it stays null when no recipient row
     * matches, and that keeps the compose item hidden.
     */
    private String mRecipientId = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.participant_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu contents depend on loaded fields, so each loader completion triggers a menu
        // rebuild rather than building it once.
        setHasOptionsMenu(true);
        // restartLoader discards any existing loader with the same id, so both queries run again
        // each time the activity is created instead of reusing old cursors.
        getLoaderManager().restartLoader(LOADER_CURSOR_ID, null, cursorCallbacks);
        getLoaderManager().restartLoader(LOADER_CURSOR_FOLLOWED, null, cursorCallbacks);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_participant, menu);
        
        MenuItem compose = menu.findItem(R.id.menu_compose);
        // Enabled state reflects connectivity only at the moment the menu is built; it is
        // re-evaluated on each invalidateOptionsMenu.
        compose.setEnabled(Utils.isOnline());
        
        User currentUser = ServiceManager.getInstance().currentUser();
        // TextUtils.equals treats two nulls as equal, so a missing user id and a missing detail id
        // count as the same user.
        boolean isCurrentUser = TextUtils.equals(currentUser.id, getDetailId());
        // Compose needs a known recipient row, a logged-in user with an id, a different
        // participant and the send permission; until the profile loader finishes, mRecipientId is
        // null and the item stays hidden.
        boolean visible = mRecipientId != null && !TextUtils.isEmpty(currentUser.id) && !isCurrentUser
                && currentUser.getPermission("messages:send");
        compose.setVisible(visible);
        compose.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle arguments = new Bundle();
                // The composer receives the participant's detail id as recipient; mRecipientId
                // only decides whether the item is shown.
                arguments.putString(MessageComposerFragment.ARG_RECIPIENT_ID, getDetailId());
                ((MainActivity) getActivity()).showDetail(MessageComposerFragment.class, arguments, false);
                
                return true;
            }
        });
        
        final MenuItem star = menu.findItem(R.id.menu_star);
        // The star requires the relationships write permission and is never shown on the user's
        // own profile.
        visible = !isCurrentUser && ServiceManager.getInstance().currentUser().getPermission("relationships:write");
        // While mFollowed is null (before the first load, or after a click until the reload), the
        // star stays hidden even if the permission allows it.
        if (visible && mFollowed != null) {
            star.setVisible(true);
    
            if (mFollowed) {
                star.setIcon(R.drawable.star_full);
                star.setTitle("Unfollow");
            } else {
                star.setIcon(R.drawable.star_empty);
                star.setTitle("Follow");
            }
    
            star.setEnabled(Utils.isOnline());
            star.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Tracked as 1 when this click creates a follow and 0 when it removes one,
                    // e.g. mFollowed false gives created "1".
                    int created = mFollowed ? 0 : 1;
                    Tracker.track("follow-participant", true, "recipientId", getDetailId(), "recipientName", mName, "created", created + "");

                    Bundle args = new Bundle();
                    // The current state goes into the loader args so the background job knows
                    // whether to follow or unfollow; the field is cleared right after, so the job
                    // cannot read it from there.
                    args.putBoolean(ARG_FOLLOWED, mFollowed);
                    getLoaderManager().restartLoader(LOADER_ASYNC_FOLLOW, args, loaderCallbacks);
                    
                    // Clearing the state and hiding the star blocks a second toggle until
                    // LOADER_CURSOR_FOLLOWED reloads and sets mFollowed again.
                    mFollowed = null;
                    star.setVisible(false);
                    
                    return true;
                }
            });
        } else {
            star.setVisible(false);
        }
        
        MenuItem export = menu.findItem(R.id.menu_export);
        export.setEnabled(Utils.isOnline());
        // Export is hidden only for the current user and, unlike the other items, checks no
        // permission.
        export.setVisible(!isCurrentUser);
        export.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Tracker.track("add-participant", false, "participantId", getDetailId(), "participantName", mName);
                // Export runs in a loader's background thread because it queries the database,
                // downloads the photo and writes to the contacts provider.
                getLoaderManager().restartLoader(LOADER_ASYNC_EXPORT, null, loaderCallbacks);
                return true;
            }
        });
    }
    
    /**
     * Runs on the export loader's background thread. The left join keeps the participant row even
     * when it has no note, in which case note is null. Only the first row is used; if none
     * matches, no contacts screen is opened.
     */
    private void exportContact() {
        String table = DbHelper.Tables.from("participant")
                .leftJoin("participantNote").on("participant_id", "participantNote_participantId").toString();

        String columns[] = {
                "participant_photoUrl",
                "participant_fullName",
                "participant_phone",
                "participant_mobilePhone",
                "participant_email",
                "participantNote_note"
        };

        String where = "participant_id = ?";
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, columns, where, null, null, null, null);
        String[] whereArgs = {getDetailId()};

        // The finally block closes the cursor even when insertOrUpdateContact throws, and the
        // exception then reaches the loader's catch.
        Cursor cursor = DbProvider.getInstance().query(sql, whereArgs);
        if (cursor != null && !cursor.isClosed()) {
            try {
                if (cursor.moveToFirst()) {
                    String photoUrl = cursor.getString(cursor.getColumnIndex("participant_photoUrl")); 
                    String name = cursor.getString(cursor.getColumnIndex("participant_fullName")); 
                    String phone = cursor.getString(cursor.getColumnIndex("participant_phone"));
                    String mobilePhone = cursor.getString(cursor.getColumnIndex("participant_mobilePhone"));
                    String email = cursor.getString(cursor.getColumnIndex("participant_email"));
                    String note = cursor.getString(cursor.getColumnIndex("participantNote_note"));
                    
                    insertOrUpdateContact(photoUrl, name, phone, mobilePhone, email, note);
                }
            } finally {
                cursor.close();
            }
        }
    }
    
    /**
     * Looks up an existing device contact whose e-mail equals the participant's. If one matches,
     * it opens the contacts editor on it; otherwise it opens an insert screen. Either screen is
     * prefilled with photo, name, phones, e-mail and note.
     */
    private void insertOrUpdateContact(String photoUrl, String name, String phone, String mobilePhone, String email, String note) {
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
        String[] projection = new String[] {
                "contact_id",
                "raw_contact_id",
                "_id",
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY
        };
        Cursor c = App.getContext().getContentResolver().query(uri, projection, null, null, null);

        String contactId = null, rawContactId = null;
        Uri contact = null;
        // Only the first matching e-mail row is used, so if several contacts share the address,
        // the first one returned is edited.
        if (c.moveToFirst()) {
            contactId = c.getString(c.getColumnIndex("contact_id"));
            rawContactId = c.getString(c.getColumnIndex("raw_contact_id"));
            // contact_id is read twice: as a string for the note-update selection below and as a
            // long for building the lookup URI.
            long contactRowId = c.getLong(c.getColumnIndex("contact_id"));
            String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            
            // The lookup URI combines row id and lookup key, letting the editor locate the contact
            // even if its row id changes.
            contact = ContactsContract.Contacts.getLookupUri(contactRowId, lookupKey);
        }
        c.close();

        Intent intent;
        if (contact == null) {
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        } else {
            intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(contact, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            // Asks the contacts editor to finish after saving, so the user returns to this app.
            intent.putExtra("finishActivityOnSaveCompleted", true);
        }
        
        ArrayList<ContentValues> contactData = new ArrayList<ContentValues>();
        // Rows added to contactData below reach the editor through this DATA extra as photo, phone
        // and e-mail entries.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
        try {
            // Picasso's get() loads synchronously, which is possible here only because this method
            // runs off the main thread. Any failure (bad URL, network, decode) is logged, and the
            // contact is built without a photo row.
            Bitmap photo = Picasso.with(App.getContext()).load(photoUrl).get();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 100 keeps the image as close to the downloaded bitmap as the format
            // allows.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] photoBytes  = stream.toByteArray();

            ContentValues photoRow = new ContentValues();
            photoRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            photoRow.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes);   
            contactData.add(photoRow);
        } catch(Exception e) {
            Utils.printStackTrace(e);
        }

        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);

        // The landline goes in as TYPE_MAIN and is flagged primary; like the other rows, it is
        // added even when the number is null.
        ContentValues homePhone = new ContentValues();
        homePhone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        homePhone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        homePhone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
        homePhone.put(ContactsContract.Data.IS_PRIMARY, true);
        contactData.add(homePhone);

        ContentValues cellPhone = new ContentValues();
        cellPhone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        cellPhone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, mobilePhone);
        cellPhone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contactData.add(cellPhone);

        ContentValues emailRow = new ContentValues();
        emailRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        emailRow.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
        // The participant e-mail is stored as a work address.
        emailRow.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        contactData.add(emailRow);
        
        // insert/update note
        if (contact == null) {
            // A new contact gets its note through the insert extra, which the editor applies on
            // save.
            intent.putExtra(ContactsContract.Intents.Insert.NOTES, note);
        } else {
            // For an existing contact, the note is written straight into the provider before the
            // editor opens. The selection targets the note row of the matched contact and raw
            // contact; if that raw contact has no note row yet, the update matches nothing and no
            // note is added.
            String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ?";
            
            String[] params = new String[] { 
                    contactId, 
                    rawContactId,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
            };
            
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            builder.withSelection(where, params);
            builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
            ops.add(builder.build());
            
            try {
                // A failed batch is only logged; the editor is still launched below.
                App.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch(Exception e) {
                Utils.printStackTrace(e);
            }
        }
        
        // Launched from the loader's background thread, after all extras and the note update are
        // in place.
        startActivity(intent);        
    }
    
    /**
     * Serves the two cursor loaders. The profile loader fills views and tabs and the followed
     * loader sets mFollowed; both end by rebuilding the menu.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Alias of the contribution count column, shared by the query and the cursor read so the
        // two names cannot drift apart.
        private static final String CONTRIBUTIONS_COUNT = "contributionsCount";
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            SupportCursorLoader loader = null;
            switch(id) {
                case LOADER_CURSOR_ID:
                    loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
                        
                        @Override
                        public Cursor run() {
                            String table = DbHelper.Tables.from("participant")
                                    .leftJoin("organization").on("participant_organizationId", "organization_id")
                                    .leftJoin("contribution").on("participant_id", "contribution_participantId")
                                    .leftJoin("messageRecipient").on("participant_id", "messageRecipient_id")
                                    .toString();
                            
                            // The alias follows the closing parenthesis directly, giving
                            // COUNT(contribution_participantId)contributionsCount. It is read back
                            // by that name. With no GROUP BY, the query returns a single aggregate
                            // row.
                            String contributionCount = "COUNT(" + "contribution_participantId" + ")" + CONTRIBUTIONS_COUNT;
                            
                            String columns[] = { 
                                    "participant_photoUrl",
                                    "participant_fullName",
                                    "participant_organizationName",
                                    "participant_positionTitle",
                                    "participant_topLevelOrganizationId",
                                    "organization_id",
                                    "organization_name",
                                    "organization_topLevelOrganizationId",
                                    "messageRecipient_id",      // for messages
                                    contributionCount,
                            };
                            
                            // Neither distinct nor grouping, having, ordering nor limit is
                            // applied; the participant id is bound separately to the placeholder.
                            String sql = SQLiteQueryBuilder.buildQueryString(false, table, columns, 
                                    "participant_id = ?", 
                                    null, null, null, null);
                            
                            String[] args = { getDetailId() };
                            return DbProvider.getInstance().query(sql, args);
                        }
                    });
                    break;
                case LOADER_CURSOR_FOLLOWED:
                    loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
                        
                        @Override
                        public Cursor run() {
                            // An inner join, so a row exists only when the participant also
                            // appears in followedParticipant.
                            String table = DbHelper.Tables.from("participant").join("followedParticipant").on("participant_id", "followedParticipant_id").toString();
                            String columns[] = {
                                    "followedParticipant_id",
                            };
                            
                            String sql = SQLiteQueryBuilder.buildQueryString(false, table, columns, 
                                    "participant_id = ?", 
                                    null, null, null, null);
                            
                            String[] args = { getDetailId() };
                            return DbProvider.getInstance().query(sql, args);
                        }
                    });

                    break;
            }
            
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
            switch(loader.getId()) {
                case LOADER_CURSOR_FOLLOWED:
                    // Followed means at least one row came back; a null or closed cursor counts as
                    // not followed.
                    mFollowed = cursor != null && !cursor.isClosed() && cursor.moveToFirst();
                    // Rebuilding the menu lets onCreateOptionsMenu show the star with the new
                    // state.
                    getActivity().invalidateOptionsMenu();
                    break;
                case LOADER_CURSOR_ID:
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        // The filter text from the arguments is passed to Utils.highlightWord, and
                        // the result is rendered through Html.fromHtml.
                        String filterText = getArguments().getString(Filterable.FILTER_TEXT);
                        ImageView tvAvatar = (ImageView) getView().findViewById(R.id.participant_detail_avatar);
                        String photoUrl = cursor.getString(cursor.getColumnIndex("participant_photoUrl"));
                        // The placeholder image shows while the photo loads and when it cannot be
                        // loaded.
                        Picasso.with(App.getContext()).load(photoUrl).placeholder(R.drawable.john_doe).into(tvAvatar);
                        
                        TextView tvName = (TextView) getView().findViewById(R.id.participant_detail_name);
                        mName = cursor.getString(cursor.getColumnIndex("participant_fullName"));
                        String name = Utils.highlightWord(mName, filterText);
                        tvName.setText(Html.fromHtml(name));
                        
                        // if there are consistent organization data, make text clickable
                        final String organizationName = cursor.getString(cursor.getColumnIndex("organization_name"));
                        String participantTopLevelOrganizatioId = cursor.getString(cursor.getColumnIndex("participant_topLevelOrganizationId"));
                        String organizationTopLevelOrganizatioId = cursor.getString(cursor.getColumnIndex("organization_topLevelOrganizationId"));
                        // The organization becomes a link only when the joined organization row
                        // has a name and both top-level organization ids are present.
                        if (organizationName != null && participantTopLevelOrganizatioId != null && organizationTopLevelOrganizatioId != null) {
                            TextView tvOrganization = (TextView) getView().findViewById(R.id.participant_detail_organization);
                            URLSpan clickableSpan = new URLSpan(organizationName) {
                                @Override
                                public void onClick(View widget) {
                                    // organization_id is read from the loader's cursor at click
                                    // time, not at bind time, so that cursor must still be open
                                    // when the user taps.
                                    String organizationId = cursor.getString(cursor.getColumnIndex("organization_id"));
                                    Bundle arguments = new Bundle();
                                    arguments.putString(DetailFragment.ARG_ID, organizationId);
                                    ((MainActivity) getActivity()).showDetail(OrganizationDetailFragment.class, arguments, false);
                                }
                            };
                            Utils.setClickableText(tvOrganization, organizationName, clickableSpan);
                        } else {
                            // otherwise use participant organization
                            String participantOrganization = cursor.getString(cursor.getColumnIndex("participant_organizationName"));
                            // When neither branch sets text, the organization view keeps whatever
                            // the layout gave it.
                            if (participantOrganization != null) {
                                participantOrganization = Utils.highlightWord(participantOrganization, filterText);
                                TextView tvOrganization = (TextView) getView().findViewById(R.id.participant_detail_organization);
                                tvOrganization.setText(Html.fromHtml(participantOrganization));
                            }
                        }

                        
                        TextView tvPosition = (TextView) getView().findViewById(R.id.participant_detail_position);
                        String position = cursor.getString(cursor.getColumnIndex("participant_positionTitle"));
                        tvPosition.setText(position);
                        
                        // Stored for the compose item's visibility; null when the participant has
                        // no message recipient row.
                        mRecipientId = cursor.getString(cursor.getColumnIndex("messageRecipient_id"));
                        
                        ArrayList<String>arTitles = new ArrayList<String>();
                        arTitles.add(getString(R.string.details));
                        // The contributions tab exists only when the count is above zero, so tab
                        // positions shift. A count of 0 gives [details, recommendations] with
                        // recommendations at 1; a count of 3 gives three tabs with recommendations
                        // at 2.
                        if (cursor.getInt(cursor.getColumnIndex(CONTRIBUTIONS_COUNT)) > 0) {
                            arTitles.add(getString(R.string.contributions));
                        }
                        arTitles.add(getString(R.string.recommendations));
                        
                        String[] titles = arTitles.toArray(new String[arTitles.size()]);
                        final ViewPager pager = (ViewPager) getView().findViewById(R.id.detail_pager);
                        // A new adapter is built on every load, so the tab set follows the latest
                        // contribution count.
                        final ParticipantPagerAdapter adapter = new ParticipantPagerAdapter(getChildFragmentManager(), titles, getDetailId(), mName);
                        pager.setAdapter(adapter);
                        
                        View pagerHeader = getView().findViewById(R.id.detail_pager_header);
                        pagerHeader.setVisibility(View.VISIBLE);
                        
                        pager.setOnPageChangeListener(new onPageSelectedListener() {
                            
                            @Override
                            public void onPageSelected(int position) {
                                // Tabs are matched by title rather than by index because the index
                                // of recommendations depends on whether the contributions tab
                                // exists.
                                String title = adapter.getPageTitle(position).toString();
                                if (title.equals(App.getContext().getString(R.string.recommendations))) {
                                    Tracker.track("recommend-participant", false, "participantId", getDetailId(), "participantName", mName);
                                }
                            }
                        });
                    }
                    
                    // Called even when no row was found, so the menu is rebuilt after every
                    // profile load.
                    getActivity().invalidateOptionsMenu();
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };
    
    /**
     * Serves the follow and export background jobs; each returns a LoaderPayload with an OK or
     * ERROR status.
     */
    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
            SupportAsyncLoader loader = null;
            switch(id) {
                case LOADER_ASYNC_FOLLOW:
                    loader = new SupportAsyncLoader(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload = null;
                            try {
                                // args is the bundle passed to restartLoader on click; the boolean
                                // says whether the participant was followed before the click.
                                boolean followed = args.getBoolean(ARG_FOLLOWED);
                                if (followed) {
                                    ServiceManager.getInstance().unfollowParticipant(getDetailId());
                                } else {
                                    ServiceManager.getInstance().followParticipant(getDetailId());
                                }
                                // Only ConnectionException is turned into an ERROR payload; other
                                // exceptions are not caught in this job.
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK);
                            } catch(ConnectionException e) {
                                Utils.printStackTrace(e);
                                payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }

                            return payload;
                        }
                    };
                    break;
                case LOADER_ASYNC_EXPORT:
                    loader = new SupportAsyncLoader(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload = null;
                            try {
                                // Any exception from the export, including a failed database read
                                // or launch, is logged and reported as ERROR.
                                exportContact();
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK);
                            } catch(Exception e) {
                                Utils.printStackTrace(e);
                                payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }

                            return payload;
                        }
                    };
                    break;
            }
            
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
            switch(loader.getId()) {
                case LOADER_ASYNC_EXPORT:
                    // The export result is not used; the contacts screen has already been started
                    // from the background job.
                    break;
                // The payload status is not inspected, so the follow state is reloaded from the
                // database whether the request succeeded or failed.
                case LOADER_ASYNC_FOLLOW:
                    // trigger reload of follow state and refresh menu when done
                    getLoaderManager().restartLoader(LOADER_CURSOR_FOLLOWED, null, cursorCallbacks);
                    break;
            }
            
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {}
    };
    
    /**
     * Creates the child fragment for each tab of the participant pager from the titles it was
     * given, together with the participant id and name.
     */
    private static class ParticipantPagerAdapter extends BasePagerAdapter {
        
        private String mParticipantId;
        private String mParticipantName;
        
        public ParticipantPagerAdapter(FragmentManager fragmentManager, String[] titles, String participantId, String participantName) {
            super(fragmentManager, titles);
            mParticipantId = participantId;
            mParticipantName = participantName;
        }

        @Override
        public Fragment getFragment(int position) {
            Fragment fragment = null;
            String title = getPageTitle(position).toString();
            if (title.equals(App.getContext().getString(R.string.details))) {
                fragment = new ParticipantDetailDetailsFragment(mParticipantId, mParticipantName);
            } else if (title.equals(App.getContext().getString(R.string.contributions))) {
                // The session list is filtered on the contribution_participantId column with this
                // participant's id as its single argument.
                fragment = new SessionListFragment("contribution_participantId", new String[] {mParticipantId});
            } else if (title.equals(App.getContext().getString(R.string.recommendations))) {
                fragment = new RecommendedParticipantListFragment(mParticipantId);
            }
            
            return fragment;
        }

    }

}

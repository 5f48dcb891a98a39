/*
 * Keeps one LayerClient for the app and drives its sign-in: the constructor picks the app id by
 * build type and registers this object as the connection, authentication and change listener.
 * getLayerClient moves the client forward one step, either connecting it or asking it to
 * authenticate. onConnectionConnected then calls authenticate, and onAuthenticationChallenge
 * answers the server's nonce with an identity token fetched through BaseLayerManager. Conversation
 * changes become a local reload broadcast, and LayerParticipantProvider serves participant names
 * and avatars from the local messageRecipient table.
 */
package com.galnotro.maa.layer;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.layer.sdk.changes.LayerChange;
import com.layer.sdk.changes.LayerChangeEvent;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.listeners.LayerChangeEventListener;
import com.layer.sdk.listeners.LayerConnectionListener;
import com.layer.sdk.messaging.LayerObject;
import com.galnotro.maa.App;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.NavigationList;

import java.util.List;
import java.util.Map;

public class LayerManager extends BaseLayerManager implements LayerConnectionListener, LayerAuthenticationListener.BackgroundThread.Weak, LayerChangeEventListener {
    private static final class Holder {
        private static final LayerManager sInstance = new LayerManager();
    }

    public static LayerManager getInstance() {
        return Holder.sInstance;
    }

    /**
     * These static fields are set by the instance constructor, so they stay null until getInstance
     * is first called; logout checks for that.
     */
    private static LayerClient sLayerClient;
    private static LayerParticipantProvider sParticipantProvider;

    private static final String LAYER_APP_ID_QA = "layer:///apps/staging/YOUR_LAYER_STAGING_APP_ID";
    private static final String LAYER_APP_ID_PROD = "layer:///apps/production/YOUR_LAYER_PRODUCTION_APP_ID";

    private LayerManager() {
        sParticipantProvider = new LayerParticipantProvider();

        // Only PRODUCTION uses the production app id; every other build type uses the staging one.
        String layerId = (Utils.buildType == Utils.BuildType.PRODUCTION ? LAYER_APP_ID_PROD : LAYER_APP_ID_QA);
        sLayerClient = LayerClient.newInstance(App.getContext(), layerId, new LayerClient.Options().googleCloudMessagingSenderId("YOUR_GCM_SENDER_ID"));
        // Registration ties the callbacks below to this client: a successful connection leads to
        // authenticate, and the nonce for that arrives in the challenge handler.
        sLayerClient.registerConnectionListener(this);
        sLayerClient.registerAuthenticationListener(this);
        sLayerClient.registerEventListener(this);
    }

    public LayerParticipantProvider getParticipantProvider() {
        return sParticipantProvider;
    }

    public LayerClient getLayerClient() {
        // Each call takes at most one step: it connects when disconnected, authenticates when
        // connected but not signed in, and otherwise only compares users. The client is returned
        // in whatever state it is in.
        if (!sLayerClient.isConnected()) {
            Utils.logInfo("LAYER CLIENT connecting...");
            sLayerClient.connect();
        }
        else if (!sLayerClient.isAuthenticated()) {
            Utils.logInfo("LAYER CLIENT reauthenticating...");
            sLayerClient.authenticate();
        } else {
            // check if you're authenticated, but with the wrong user
            User currentUser = User.getCurrent();
            String currentUserId = currentUser != null ? currentUser.id : null;
            // With no current user or no id the comparison is skipped; a mismatch with the Layer
            // user id is logged, and the client is returned unchanged.
            if (currentUserId != null) {
                String oldUserId = sLayerClient.getAuthenticatedUserId();
                if (TextUtils.equals(currentUserId, oldUserId)) {
                    Utils.logInfo("LAYER CLIENT logged in with the right user: " + currentUserId + " == " + oldUserId);
                } else {
                    Utils.logInfo("LAYER CLIENT logged in with the wrong user: " + currentUserId + " != " + oldUserId);
                }
            }
        }

        return sLayerClient;
    }

    public static void logout() {
        if (sLayerClient != null) {
            // Only signs out of Layer; the client object and its registered listeners are kept.
            sLayerClient.deauthenticate();
        }
    }

    //==============================================================================================
    // LayerConnectionListener
    //==============================================================================================

    @Override
    public void onConnectionConnected(LayerClient layerClient) {
        Utils.logInfo("LAYER CLIENT connected");
        // Authentication is requested on every successful connection; the nonce it needs arrives
        // in onAuthenticationChallenge.
        layerClient.authenticate();
    }

    @Override
    public void onConnectionDisconnected(LayerClient layerClient) {
        Utils.logInfo("LAYER CLIENT disconnected");
    }

    @Override
    public void onConnectionError(LayerClient layerClient, LayerException e) {
        Utils.logInfo("LAYER CLIENT connection error");
    }

    //==============================================================================================
    // LayerAuthenticationListener
    //==============================================================================================

    @Override
    public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
        Utils.logInfo("LAYER CLIENT authentication challenge");

        Utils.logInfo("LAYER CLIENT authenticating...");
        // The identity token is fetched with a blocking network call inside this callback, using
        // the current user's id and the server nonce.
        User user = User.getCurrent();
        if (user != null) {
            String userId = user.id;
            // With no current user or id, or when the token request throws, the challenge is left
            // unanswered and the error is only printed.
            if (userId != null) {
                try {
                    // Goes through BaseLayerManager's own instance, which is a separate object
                    // from this LayerManager.
                    String identityToken = BaseLayerManager.getInstance().getIdentityToken(userId, nonce);
                    sLayerClient.answerAuthenticationChallenge(identityToken);
                } catch (ConnectionException e) {
                    Utils.printStackTrace(e);
                }
            }
        }
    }

    @Override
    public void onAuthenticationError(LayerClient layerClient, LayerException e) {
        Utils.logInfo("LAYER CLIENT authentication error");
    }

    @Override
    public void onAuthenticated(LayerClient layerClient, String s) {
        Utils.logInfo("LAYER CLIENT authenticated");
    }

    @Override
    public void onDeauthenticated(LayerClient layerClient) {
        Utils.logInfo("LAYER CLIENT deauthenticated");
    }

    @Override
    public void onChangeEvent(LayerChangeEvent layerChangeEvent) {
        // The loop stops at the first conversation change. An event with, say, two conversation
        // changes and five message changes sends one reload broadcast, and an event with no
        // conversation change sends none.
        List<LayerChange> changes = layerChangeEvent.getChanges();
        for (LayerChange change : changes) {
            LayerObject.Type type = change.getObjectType();
            if (type == LayerObject.Type.CONVERSATION) {
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(NavigationList.ACTION_RELOAD));
                break;
            }
        }
    }

    //==============================================================================================
    // LayerParticipantProvider
    //==============================================================================================

    private static class LayerParticipant implements Participant {
        /**
         * Plain holder for one messageRecipient row; values are kept exactly as read from the
         * cursor, nulls included.
         */
        private String mId;
        private String mName;
        private String mAvatarUrl;

        public LayerParticipant(String id, String name, String avatarUrl) {
            mId = id;
            mName = name;
            mAvatarUrl = avatarUrl;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public Uri getAvatarUrl() {
            // The avatar string is parsed into a Uri on each call; a null column gives a null Uri.
            return mAvatarUrl == null ? null : Uri.parse(mAvatarUrl);
        }

        @Override
        public int compareTo(Participant another) {
            // Ordering is by display name only, so two participants with the same name compare as
            // equal.
            return mName.compareTo(another.getName());
        }
    }

    public static class LayerParticipantProvider implements ParticipantProvider {
        @Override
        public Map<String, Participant> getMatchingParticipants(String filter, Map<String, Participant> result) {
            // The caller's map is emptied first, so afterwards it holds only this query's matches.
            result.clear();
            DbProvider provider = DbProvider.getInstance();
            String[] columns = new String[]{"messageRecipient_id", "messageRecipient_fullName", "messageRecipient_thumbnailUrl"};
            String selection = "messageRecipient_fullName LIKE ?";
            // Matches the filter anywhere in the full name. A null filter becomes %% and matches
            // every row with a non-null name, and a % or _ in the filter acts as a wildcard.
            String[] selectionArgs = new String[]{"%" + ((filter == null) ? "" : filter) + "%"};
            Cursor cursor = provider.query(false, "messageRecipient", columns, selection, selectionArgs, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("messageRecipient_id"));
                    String fullName = cursor.getString(cursor.getColumnIndex("messageRecipient_fullName"));
                    String avatarUrl = cursor.getString(cursor.getColumnIndex("messageRecipient_thumbnailUrl"));

                    Participant participant = new LayerParticipant(id, fullName, avatarUrl);
                    // Rows with the same id overwrite each other, so the last one read wins.
                    result.put(id, participant);
                }
                while (cursor.moveToNext());
            }
            cursor.close();

            // An empty result is reported as null rather than as the empty map.
            return (result.size() <= 0 ? null : result);
        }

        @Override
        public Participant getParticipant(String s) {
            Participant participant = null;
            DbProvider provider = DbProvider.getInstance();
            String[] columns = new String[]{"messageRecipient_id", "messageRecipient_fullName", "messageRecipient_thumbnailUrl"};
            String selection = "messageRecipient_id = ?";
            String[] selectionArgs = new String[]{s};
            Cursor cursor = provider.query(false, "messageRecipient", columns, selection, selectionArgs, null, null, null, null);
            // Only the first matching row is used; with no match the method returns null.
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex("messageRecipient_id"));
                String fullName = cursor.getString(cursor.getColumnIndex("messageRecipient_fullName"));
                String avatarUrl = cursor.getString(cursor.getColumnIndex("messageRecipient_thumbnailUrl"));

                participant = new LayerParticipant(id, fullName, avatarUrl);
            }
            cursor.close();

            return participant;
        }
    }

    //==============================================================================================
    // LayerAuthTask
    //==============================================================================================

    private static class LayerAuthTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            User user = User.getCurrent();
            if (user != null) {
                String userId = user.id;
                if (userId != null) {
                    try {
                        String nonce = params[0];
                        String identityToken = BaseLayerManager.getInstance().getIdentityToken(userId, nonce);
                        sLayerClient.answerAuthenticationChallenge(identityToken);
                    } catch (ConnectionException e) {
                        Utils.printStackTrace(e);
                    }
                }
            }
            return null;
        }
    }
}

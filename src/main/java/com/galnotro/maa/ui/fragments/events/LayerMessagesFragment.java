/*
 * Shows one Layer chat conversation: a row of participant chips, the message list and a composer,
 * all bound to the same Conversation. The conversation comes from saved state, from fragment
 * arguments (a conversation URI or a single participant ID), or from
 * LayerParticipantsDialogFragment, whose chosen IDs reach onActivityResult and then
 * setConversation. mConversationUri is the only state kept across recreation, and
 * onActivityCreated rebuilds the Conversation from it. A Picasso instance owned by the fragment is
 * built with MessagePartRequestHandler, so image cells can load message parts by their layer: URI,
 * and it is shut down in onDestroyView.
 */
package com.galnotro.maa.ui.fragments.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.layer.atlas.AtlasAvatar;
import com.layer.atlas.AtlasMessageComposer;
import com.layer.atlas.AtlasMessagesRecyclerView;
import com.layer.atlas.messagetypes.generic.GenericCellFactory;
import com.layer.atlas.messagetypes.location.LocationCellFactory;
import com.layer.atlas.messagetypes.location.LocationSender;
import com.layer.atlas.messagetypes.singlepartimage.SinglePartImageCellFactory;
import com.layer.atlas.messagetypes.text.TextCellFactory;
import com.layer.atlas.messagetypes.text.TextSender;
import com.layer.atlas.messagetypes.threepartimage.CameraSender;
import com.layer.atlas.messagetypes.threepartimage.GallerySender;
import com.layer.atlas.messagetypes.threepartimage.ThreePartImageCellFactory;
import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.Util;
import com.layer.atlas.util.views.FlowLayout;
import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerConversationException;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.query.Queryable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.User;
import com.galnotro.maa.layer.LayerManager;
import com.galnotro.maa.layer.SessionCellFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LayerMessagesFragment extends Fragment {
    private static final String CLASS = LayerMessagesFragment.class.getName();
    /**
     * Bundle keys are prefixed with the class name so they cannot collide with keys of other
     * fragments sharing the same Bundle; ARG_PARTICIPANTS is also the extra name the participants
     * dialog writes its result under.
     */
    public static final String ARG_CONVERSATION_URI = CLASS + ".conversationUri";
    public static final String ARG_PARTICIPANT_ID = CLASS + ".participantId";
    public static final String ARG_PARTICIPANTS = CLASS + ".participants";

    /**
     * Identifies the conversation being shown; null means none has been chosen yet, which leaves
     * the hint visible so the user can open the participants dialog.
     */
    private Uri mConversationUri;

    /**
     * Built per view in onActivityCreated and released in onDestroyView, so it is non-null only
     * while the view exists.
     */
    private Picasso mPicasso;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layer_messages, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays null unless a new distinct conversation is created or matched below; otherwise it
        // is resolved from mConversationUri after the branches.
        Conversation conversation = null;
        // A restored state takes priority over the arguments, so a conversation picked through the
        // dialog survives rotation instead of reverting to the one passed in.
        if (savedInstanceState != null) {
            mConversationUri = savedInstanceState.getParcelable(ARG_CONVERSATION_URI);
        } else {
            String participantId = null;
            Bundle args = getArguments();
            if (args != null) {
                mConversationUri = args.getParcelable(ARG_CONVERSATION_URI);
                participantId = args.getString(ARG_PARTICIPANT_ID);
            }
            // With neither a URI nor a participant ID there is nothing to open, so the user picks
            // participants and the result arrives later through onActivityResult.
            if (mConversationUri == null) {
                if (participantId == null) {
                    // Show dialog to get the participant IDs
                    LayerParticipantsDialogFragment dlg = new LayerParticipantsDialogFragment();
                    dlg.setTargetFragment(this, 120);
                    dlg.show(getFragmentManager(), null);
                } else {
                    // Conversation intercepts existing distinct conversations with the same participants
                    try {
                        conversation = LayerManager.getInstance().getLayerClient().newConversation(
                                new ConversationOptions().distinct(true), participantId);
                    } catch (LayerConversationException e) {
                        // Layer reports an existing distinct conversation as an exception that
                        // carries it, so that case is reused as the result; any other failure is
                        // only logged and leaves conversation null, which results in a null URI.
                        switch (e.getType()) {
                            case DISTINCT_CONVERSATION_EXISTS:
                                conversation = e.getConversation();
                                break;
                            default:
                                Utils.printStackTrace(e);
                        }
                    }
                    mConversationUri = (conversation == null ? null : conversation.getId());
                }
            }
        }

        LayerClient layerClient = LayerManager.getInstance().getLayerClient();
        LayerManager.LayerParticipantProvider participantProvider = LayerManager.getInstance().getParticipantProvider();

        // Covers both the restored and the URI-argument paths, where only mConversationUri is
        // known at this point.
        if (conversation == null) {
            conversation = layerClient.getConversation(mConversationUri);
        }
        Picasso picasso = new Picasso.Builder(getContext()).addRequestHandler(new MessagePartRequestHandler(layerClient)).build();
        mPicasso = picasso;

        // Participants
        updateParticipantsList(conversation);

        // Messages list
        AtlasMessagesRecyclerView messagesList = (AtlasMessagesRecyclerView) getView().findViewById(R.id.messages_list);
        messagesList.init(layerClient, participantProvider, picasso);
        messagesList.setConversation(conversation);
        messagesList.addCellFactories(
                new TextCellFactory(),
                new ThreePartImageCellFactory(getActivity(), layerClient, picasso),
                new LocationCellFactory(getActivity(), picasso),
                new SinglePartImageCellFactory(getActivity(), layerClient, picasso),
                new SessionCellFactory(),
                new GenericCellFactory()
        );

        // Message sender
        AtlasMessageComposer messageComposer = (AtlasMessageComposer) getView().findViewById(R.id.message_composer);
        messageComposer.init(layerClient, participantProvider);
        // Wraps the standard text sender to add tracking, reporting only when the send request
        // succeeded and always returning the original result.
        messageComposer.setTextSender(new TextSender() {
            @Override
            public boolean requestSend(String textToSend) {
                boolean result = super.requestSend(textToSend);

                if (result) {
                    // Tracking
                    LinearLayout messageParticipants = (LinearLayout) LayerMessagesFragment.this.getView().findViewById(R.id.message_participants);
                    // The chips are inserted before the last child of the participants row, so
                    // child count minus one is the number of chips; for example, two chips plus
                    // that last child give a count of 2.
                    String count = String.valueOf(messageParticipants.getChildCount() - 1);
                    String length = String.valueOf(textToSend.length());
                    Tracker.track(Tracker.Platform.EVENTS_APP, "Send message", "count", count, "length", length);
                }

                return result;
            }
        });
        messageComposer.addAttachmentSenders(
                new CameraSender("Camera", R.drawable.ic_photo_camera_white_24dp, getActivity()),
                new GallerySender("Gallery", R.drawable.ic_photo_white_24dp, getActivity()),
                new LocationSender("Location", R.drawable.ic_place_white_24dp, getActivity())
        );
        messageComposer.setConversation(conversation);
    }

    @Override
    public void onDestroyView() {
        // Releases the instance built in onActivityCreated; nulling it keeps a second
        // onDestroyView from shutting it down twice.
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the URI is saved, because onActivityCreated can resolve the Conversation from it
        // through the LayerClient.
        outState.putParcelable(ARG_CONVERSATION_URI, mConversationUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Expects the Intent built by LayerParticipantsDialogFragment, carrying the selected
        // participant IDs under ARG_PARTICIPANTS.
        ArrayList<String> participants = data.getExtras().getStringArrayList(ARG_PARTICIPANTS);

        // Conversation intercepts existing distinct conversations with the same participants
        Conversation conversation = null;
        try {
            conversation = LayerManager.getInstance().getLayerClient().newConversation(
                    new ConversationOptions().distinct(true), participants);
        } catch (LayerConversationException e) {
            switch (e.getType()) {
                case DISTINCT_CONVERSATION_EXISTS:
                    conversation = e.getConversation();
                    break;
                default:
                    Utils.printStackTrace(e);
            }
        }
        // A null conversation here (a failed creation) clears the composer and list and shows the
        // hint again.
        setConversation(conversation);
    }

    private void setConversation(Conversation conversation) {
        // Keeping the URI in step with the shown conversation is what makes the dialog's choice
        // survive onSaveInstanceState.
        mConversationUri = (conversation == null ? null : conversation.getId());

        AtlasMessageComposer messageComposer = (AtlasMessageComposer) getView().findViewById(R.id.message_composer);
        messageComposer.setConversation(conversation);

        AtlasMessagesRecyclerView messagesList = (AtlasMessagesRecyclerView) getView().findViewById(R.id.messages_list);
        messagesList.setConversation(conversation);

        updateParticipantsList(conversation);
    }

    /**
     * Also wires the hint so that tapping it reopens the participants dialog; the hint is hidden
     * once a conversation exists and shown when there is none.
     */
    private void updateParticipantsList(Conversation conversation) {
        TextView tvHint = (TextView) getView().findViewById(R.id.hint);
        tvHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show dialog to get the participant IDs
                LayerParticipantsDialogFragment dlg = new LayerParticipantsDialogFragment();
                dlg.setTargetFragment(LayerMessagesFragment.this, 120);
                dlg.show(getFragmentManager(), null);
            }
        });

        if (conversation != null) {
            tvHint.setVisibility(View.GONE);

            // Show the Participants list of the conversation
            LinearLayout messageParticipants = (LinearLayout) getView().findViewById(R.id.message_participants);
            // One chip per participant except the signed-in user, so a two-person conversation
            // shows one chip.
            for (String participantId : conversation.getParticipants()) {
                if (!participantId.equals(User.getCurrent().id)) {
                    // Chips use the shared Picasso.with instance rather than mPicasso, so their
                    // avatars do not depend on the fragment's Picasso lifecycle.
                    ParticipantChip chip = new ParticipantChip(getContext(), LayerManager.getInstance().getParticipantProvider(), participantId, Picasso.with(getContext()));

                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Converts 4 dp to pixels for the current display; at density 2.0 this gives 8
                    // px of left and right margin, and the 8 dp padding below gives 16 px, with
                    // fractions truncated by the cast.
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(margin, 0, margin, 0);
                    chip.setLayoutParams(params);

                    int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
                    chip.setPadding(0, 0, horizontalPadding, 0);

                    // Inserting at childCount - 1 keeps the row's last child at the end, after
                    // every chip.
                    messageParticipants.addView(chip, messageParticipants.getChildCount() - 1);
                }
            }
        } else {
            tvHint.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("ViewConstructor")
    private static class ParticipantChip extends LinearLayout {
        /**
         * Builds a rounded chip with the participant's avatar and name from the participant_chip
         * layout, looked up through the given provider.
         */
        public ParticipantChip(Context context,
                               ParticipantProvider participantProvider,
                               String participantId,
                               Picasso picassoInstance) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.participant_chip, this, true);

            Resources resources = getContext().getResources();
            // The fixed chip height and margins come from Atlas dimension resources;
            // updateParticipantsList later replaces these FlowLayout params with its own
            // LinearLayout params.
            int height = resources.getDimensionPixelSize(R.dimen.atlas_chip_height);
            int margin = resources.getDimensionPixelSize(R.dimen.atlas_chip_margin);
            FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            flowLayoutParams.setMargins(margin, margin, margin, margin);
            setLayoutParams(flowLayoutParams);

            setOrientation(LinearLayout.HORIZONTAL);
            setBackgroundDrawable(resources.getDrawable(R.drawable.atlas_participant_chip_background));

            Participant participant = participantProvider.getParticipant(participantId);
            // A participant the provider does not know yields a GONE chip, which still occupies a
            // child slot in the row.
            if (participant != null) {
                setVisibility(View.VISIBLE);

                TextView name = (TextView) findViewById(R.id.name);
                name.setText(participant.getName());

                AtlasAvatar avatar = (AtlasAvatar) findViewById(R.id.avatar);
                avatar.init(participantProvider, picassoInstance)
                        .setParticipants(participantId);
            } else {
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads a Message Part content (jpeg, etc.), downloading it from Layer's servers when not ready locally.
     */
    private static class MessagePartRequestHandler extends RequestHandler {
        private final LayerClient mLayerClient;

        public MessagePartRequestHandler(LayerClient layerClient) {
            mLayerClient = layerClient;
        }

        @Override
        public boolean canHandleRequest(Request data) {
            Uri uri = data.uri;
            if (!"layer".equals(uri.getScheme())) return false;

            // We accept URIs like layer:///messages/ID0/parts/ID1
            List<String> pp = uri.getPathSegments();
            if (pp.size() != 4) return false;
            return pp.get(2).equals("parts");
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            // The LayerClient resolves the URI to its object; anything that is not a MessagePart
            // falls through to a null result.
            Queryable queryable = mLayerClient.get(request.uri);
            if (queryable instanceof MessagePart) {
                MessagePart part = (MessagePart) queryable;
                // Content already stored locally is streamed straight away and reported to Picasso
                // as coming from disk.
                if (part.isContentReady()) return new Result(part.getDataStream(), Picasso.LoadedFrom.DISK);
                // Otherwise blocks this Picasso worker thread for up to three minutes while the
                // part downloads; on success the data is reported as coming from the network, and
                // on failure null is returned.
                if (Util.downloadMessagePart(mLayerClient, part, 3, TimeUnit.MINUTES)) {
                    return new Result(part.getDataStream(), Picasso.LoadedFrom.NETWORK);
                }
            }
            return null;
        }
    }
}

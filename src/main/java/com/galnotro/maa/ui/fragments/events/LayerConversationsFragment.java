/*
 * Shows the Layer conversations whose metadata contains an eventId key and opens the messages
 * screen from several places: a tapped row, a conversation or participant passed in the arguments,
 * or the compose menu item. On activity creation it consumes the navigation arguments and builds
 * the filtered array of conversation ids. It then initialises the custom recycler view with that
 * array, the Layer client and the participant provider, attaches the click and swipe listeners and
 * refreshes it. Swiping a row asks for confirmation, then either leaves a group conversation or
 * deletes a one-to-one conversation for all participants.
 */
package com.galnotro.maa.ui.fragments.events;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.layer.atlas.util.views.SwipeableItem;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Metadata;
import com.squareup.picasso.Picasso;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.layer.CustomAtlasConversationsAdapter;
import com.galnotro.maa.layer.CustomAtlasConversationsRecyclerView;
import com.galnotro.maa.layer.LayerManager;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.CategoryFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LayerConversationsFragment extends CategoryFragment {

  private static final String CLASS = LayerConversationsFragment.class.getName();

  /**
   * Navigation arguments; a conversation id is parsed as a Uri and takes precedence over a
   * participant id.
   */
  public static final String ARG_CONVERSATION_ID = CLASS + ".conversationId";
  public static final String ARG_PARTICIPANT_ID = CLASS + ".participantId";

  // ==============================================================================================

  private Handler mHandler = new Handler();

  // ==============================================================================================
  // FRAGMENT LIFECYCLE
  // ==============================================================================================

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.layer_conversations, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Needed for onCreateOptionsMenu below to be called.
    setHasOptionsMenu(true);

    Bundle b = getArguments();
    if (b != null) {
      final String conversationId = b.getString(ARG_CONVERSATION_ID);
      // Each key is removed as it is read, so the same navigation does not fire again if
      // onActivityCreated later runs with this arguments Bundle. A participant id stays in place
      // when a conversation id is present.
      b.remove(ARG_CONVERSATION_ID);
      if (conversationId == null) {
        final String participantId = b.getString(ARG_PARTICIPANT_ID);
        b.remove(ARG_PARTICIPANT_ID);
        if (participantId != null) {
          // open a conversation with the given participant
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              goToMessagesDetail(participantId);
            }
          });
        }
      } else {
        // open the given conversation
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            goToMessagesDetail(Uri.parse(conversationId));
          }
        });
      }
    }

    final LayerClient layerClient = LayerManager.getInstance().getLayerClient();

    // Keep only the conversations that carry an event id in their metadata.
    ArrayList<Uri> arConversationIds = new ArrayList<>();
    // The conversations are read synchronously, so the id array reflects those the client holds at
    // this moment.
    List<Conversation> conversations = layerClient.getConversations();
    for (Conversation c : conversations) {
      Metadata metadata = c.getMetadata();
      Set<String> keys = metadata.keySet();
      // keySet is a Set, so eventId matches at most once and each conversation is added at most
      // once; conversations with no metadata keys are skipped.
      if (keys.size() > 0) {
        for (String key : keys) {
          if (key.equals("eventId")) {
            arConversationIds.add(c.getId());
          }
        }
      }
    }
    final Uri[] conversationIds = arConversationIds.toArray(new Uri[arConversationIds.size()]);

    final LayerManager.LayerParticipantProvider participantProvider = LayerManager.getInstance().getParticipantProvider();
    final CustomAtlasConversationsRecyclerView conversationsList = (CustomAtlasConversationsRecyclerView) getView().findViewById(R.id.conversations_list);

    // Passes the filtered ids along with the client, the participant provider and a Picasso
    // instance for loading images.
    conversationsList.init(layerClient, participantProvider, Picasso.with(getContext()), conversationIds);
    conversationsList.setOnConversationClickListener(new CustomAtlasConversationsAdapter.OnConversationClickListener() {
      @Override
      public void onConversationClick(CustomAtlasConversationsAdapter adapter, Conversation conversation) {
        Uri conversationId = conversation.getId();
        goToMessagesDetail(conversationId);

        conversationId.getLastPathSegment();
        // Records the page view after navigation has been requested.
        Tracker.track(Tracker.Platform.EVENTS_APP,
          "Browse page",
          "page", "Conversation thread");
      }

      @Override
      public boolean onConversationLongClick(CustomAtlasConversationsAdapter adapter, Conversation conversation) {
        // Returning false leaves the long click unhandled.
        return false;
      }
    });
    conversationsList.setOnConversationSwipeListener(new SwipeableItem.OnSwipeListener<Conversation>() {
      @Override
      public void onSwipe(final Conversation conversation, int direction) {
        // group conversations are left, one-to-one conversations are deleted
        final boolean leaveOrDelete = (conversation.getParticipants().size() > 2);

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setMessage(leaveOrDelete ? R.string.alert_message_leave_conversation : R.string.alert_message_delete_conversation);
        b.setNegativeButton(R.string.no, null);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (leaveOrDelete) {
              // Leaving removes only the authenticated user, so the other participants keep the
              // conversation.
              conversation.removeParticipants(layerClient.getAuthenticatedUserId());
            } else {
              // ALL_PARTICIPANTS deletes the conversation for every participant, not only on this
              // device.
              conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
            }
          }
        });
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            // Runs after Yes, No or cancel alike and rebinds every row, so the swiped row is
            // redrawn from the adapter's data.
            conversationsList.getAdapter().notifyDataSetChanged();
          }
        });
        b.show();
      }
    });
    conversationsList.refresh();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_messages, menu);

    final MenuItem menuCompose = menu.findItem(R.id.menu_compose);
    // The online state is read once, when the menu is built, and is not checked again until the
    // menu is created anew.
    menuCompose.setEnabled(Utils.isOnline());
    menuCompose.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        MainActivity activity = (MainActivity) getActivity();
        // With null arguments the messages screen opens with neither a conversation nor a
        // participant.
        activity.showDetail(LayerMessagesFragment.class, null, true);
        return true;
      }
    });
  }

  // ==============================================================================================
  // CATEGORY FRAGMENT OVERRIDES
  // ==============================================================================================

  @Override
  public void refresh(Bundle filters) {

  }

  // ==============================================================================================
  // UTILITY METHODS
  // ==============================================================================================

  /** Navigate to the given conversation. */
  private void goToMessagesDetail(Uri conversationId) {
    // The Uri is stored as a Parcelable under the messages fragment's own key; the host must be
    // MainActivity.
    Bundle b = new Bundle();
    b.putParcelable(LayerMessagesFragment.ARG_CONVERSATION_URI, conversationId);
    MainActivity activity = (MainActivity) getActivity();
    activity.showDetail(LayerMessagesFragment.class, b, true);
  }

  /** Navigate to the conversation with the given participant. */
  private void goToMessagesDetail(String participantId) {
    // The participant overload uses a string key, so the messages fragment receives only one of
    // the two keys, depending on which overload was called.
    Bundle b = new Bundle();
    b.putString(LayerMessagesFragment.ARG_PARTICIPANT_ID, participantId);
    MainActivity activity = (MainActivity) getActivity();
    activity.showDetail(LayerMessagesFragment.class, b, true);
  }

}

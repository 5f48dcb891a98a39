/*
 * Renders chat messages whose first part has MIME type event/session as tappable session cards,
 * and opens the matching screen when one is tapped. parseContent reads the part's JSON "object"
 * into an immutable SessionInfo. bindCellHolder writes that into the CellHolder views and stores
 * it as the image's tag, and onClick reads the tag back. The click runs SessionAsyncTask to look
 * up the id in the local database off the main thread. It then navigates MainActivity to the
 * programme or the agenda, depending on which table held the id.
 */
package com.galnotro.maa.layer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.layer.atlas.messagetypes.AtlasCellFactory;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ImageUtils;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.NavigationList;
import com.galnotro.maa.ui.fragments.events.ProgrammeFragment;
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment;

import org.json.JSONObject;

public class SessionCellFactory extends AtlasCellFactory<SessionCellFactory.CellHolder, SessionCellFactory.SessionInfo> implements View.OnClickListener {

  public SessionCellFactory() {
    // The superclass receives 262144; SessionInfo.sizeOf below supplies each parsed entry's size.
    super(262144);
  }

  public static String getMessagePreview(Context context, Message message) {
    // Every session message previews as the generic attachment string; the message argument is not
    // read.
    return context.getString(R.string.attachment);
  }

  @Override
  public boolean isBindable(Message message) {
    return isType(message);
  }

  public static boolean isType(Message message) {
    // Only the first message part is inspected, and the match is an exact, case-sensitive
    // comparison with event/session.
    return message.getMessageParts().get(0).getMimeType().equals("event/session");
  }

  @Override
  public CellHolder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater) {
    // With attachToRoot true, inflate returns cellView itself with the layout added, and
    // CellHolder finds its views inside it.
    View v = layoutInflater.inflate(R.layout.session_cell, cellView, true);
    return new CellHolder(v);
  }

  @Override
  public SessionInfo parseContent(LayerClient layerClient, ParticipantProvider participantProvider, Message message) {
    // These defaults (empty strings and imageResId -1) stand when the content is not ready or
    // parsing fails. Fields are assigned in order, so a failure part-way keeps what was read
    // before it: a missing "name" leaves id, photo and placeholder set, but name and date empty.
    String sessionId = "";
    String imageUrl = "";
    String name = "";
    String date = "";
    int imageResId = -1;
    MessagePart part = message.getMessageParts().get(0);
    if (part.isContentReady()) {
      try {
        // The payload must be a JSON object holding an "object" member; getJSONObject and
        // getString throw on missing keys, and the catch turns that into the defaults.
        JSONObject jsonObject = new JSONObject(new String(part.getData())).getJSONObject("object");

        sessionId = jsonObject.getString("id");
        imageUrl = jsonObject.getString("photo");

        String type = jsonObject.getString("type");
        imageResId = SessionDetailFragment.getPlaceholder(type);

        name = jsonObject.getString("name");

        // The start pattern ends in " - ", so joining it with the end time gives one range such as
        // 3 Mar, 09:00 - 10:30.
        String start = Utils.formatLocalDateTIme(jsonObject.getString("startDatetime"), "d MMM, HH:mm - ");
        String end = Utils.formatLocalDateTIme(jsonObject.getString("endDatetime"), "HH:mm");
        date = start + end;

      } catch (Exception e) {
        Utils.printStackTrace(e);
      }
    }
    return new SessionInfo(sessionId, imageUrl, imageResId, name, date);
  }

  @Override
  public void bindCellHolder(CellHolder cellHolder, SessionInfo parsed, Message message, AtlasCellFactory.CellHolderSpecs specs) {
    // imageResId is the placeholder chosen from the session type in parseContent.
    ImageUtils.loadRoundedCornersImage(parsed.imageUrl, cellHolder.ivBackground, parsed.imageResId, 600.0F);
    cellHolder.tvName.setText(parsed.name);
    cellHolder.tvDate.setText(parsed.date);
    // The tag carries this cell's SessionInfo because the factory itself is the one click listener
    // for every cell; onClick reads it back to learn which session was tapped.
    cellHolder.ivBackground.setTag(parsed);
    cellHolder.ivBackground.setOnClickListener(this);
  }

  @Override
  public void onClick(final View view) {
    final SessionInfo parsed = (SessionInfo) view.getTag();
    // The lookup queries SQLite, so it runs in doInBackground, and onPostExecute then navigates on
    // the main thread. A null result means the id is in neither table, and nothing happens.
    new SessionAsyncTask() {
      @Override
      protected void onPostExecute(String sessionName) {
        if (sessionName != null) {
          MainActivity mainActivity = getActivity(view);
          if (TextUtils.equals(sessionName, "session")) {
            Bundle args = new Bundle();
            args.putString(SessionDetailFragment.ARG_ORIGIN, "Spotlight");
            args.putString(ProgrammeFragment.ARG_ITEM_ID, parsed.sessionId);
            mainActivity.navigateTo(NavigationList.PROGRAMME, args);
          } else if (TextUtils.equals(sessionName, "agendaSession")) {
            // Agenda sessions receive the id directly instead of inside a Bundle.
            mainActivity.navigateTo(NavigationList.AGENDA, parsed.sessionId);
          }
        }
      }
    }.execute(parsed.sessionId);
  }

  public MainActivity getActivity(View view) {
    // A view's context may be a wrapper, so this walks base contexts until an Activity appears; it
    // returns null if the chain ends without one.
    Context context = view.getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (MainActivity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  // Resolves whether the id belongs to an official session or an agenda session
  private static class SessionAsyncTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... strings) {
      // strings[0] is the session id. The session table is checked first, and agendaSession only
      // when no row matched, so an id present in both resolves to "session".
      String sessionName = null;
      Cursor cursor;
      String[] columns = new String[]{"session_id"};
      String selection = "session_id=?";
      // This builds SELECT session_id FROM session WHERE session_id=?, with the id bound through
      // queryArgs rather than placed in the SQL text.
      String query = SQLiteQueryBuilder.buildQueryString(false, "session", columns, selection, null, null, null, null);
      String[] queryArgs = new String[]{strings[0]};
      cursor = DbProvider.getInstance().query(query, queryArgs);
      if (cursor.moveToFirst()) {
        sessionName = "session";
      }
      // Each cursor is closed before the next query reassigns the variable.
      cursor.close();
      if (sessionName == null) {
        columns = new String[]{"agendaSession_id"};
        selection = "agendaSession_id=?";
        query = SQLiteQueryBuilder.buildQueryString(false, "agendaSession", columns, selection, null, null, null, null);
        queryArgs = new String[]{strings[0]};
        cursor = DbProvider.getInstance().query(query, queryArgs);
        if (cursor.moveToFirst()) {
          sessionName = "agendaSession";
        }
        cursor.close();
      }
      return sessionName;
    }
  }


  /**
   * Immutable snapshot of one parsed session message, shared between binding and click handling.
   */
  static class SessionInfo implements AtlasCellFactory.ParsedContent {

    final String sessionId;
    final String imageUrl;
    final int imageResId;
    final String name;
    final String date;
    private final int mSize;

    SessionInfo(String sessionId, String imageUrl, int imageResId, String name, String date) {
      this.sessionId = sessionId;
      this.imageUrl = imageUrl;
      this.imageResId = imageResId;
      this.name = name;
      this.date = date;
      // The size is the default-charset byte length of name plus date, plus 4. For example, name
      // Keynote (7 bytes) and date 3 Mar, 09:00 - 10:30 (20 bytes) give 31. Both must be non-null,
      // which parseContent's empty-string defaults ensure.
      mSize = this.name.getBytes().length + this.date.getBytes().length + 4;
    }

    @Override
    public int sizeOf() {
      return mSize;
    }
  }

  static class CellHolder extends AtlasCellFactory.CellHolder {

    ImageView ivBackground;
    TextView tvName;
    TextView tvDate;

    CellHolder(View view) {
      // Views are looked up once, from the layout inflated in createCellHolder.
      ivBackground = (ImageView) view.findViewById(R.id.cell_session_background);
      tvName = (TextView) view.findViewById(R.id.cell_session_name);
      tvDate = (TextView) view.findViewById(R.id.cell_session_date);
    }
  }
}

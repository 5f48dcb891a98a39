/*
 * Shows a vertical list of engagement sections: upcoming registered events, topics, the user's
 * communities, and then a discussions header followed by one row per discussion group. Rows 0 to
 * 2, and row 3 when discussions exist, are placeholder items, because EngageAdapter picks each
 * row's type from its position alone. Each section row builds its own horizontal adapter when it
 * is bound, reading fresh data from the helper methods that query the current User and the Toplink
 * singletons. Every click opens a detail fragment through MainActivity.showDetail, and a community
 * click is first checked against the digital-member permission, which shows an alert instead.
 */
package com.galnotro.maa.ui.fragments.toplink;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ImageUtils;
import com.galnotro.maa.common.KUtilsKt;
import com.galnotro.maa.common.LocaleUtils;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.RecyclerViewArrayListAdapter;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.toplink.Toplink;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment;
import com.galnotro.maa.ui.widgets.CircleItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

/**
 * Must be hosted by MainActivity, because every click handler casts getActivity() to it to call
 * showDetail.
 */
public class EngageFragment extends Fragment {

    /**
     * The framework re-creates fragments through this public no-argument constructor, so state
     * must not be passed through constructor arguments.
     */
    public EngageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.engage, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView returned the inflated layout before this
        // callback runs.
        RecyclerView engageList = (RecyclerView) getView().findViewById(R.id.engage_list);
        engageList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        ArrayList<Toplink.Community> items = new ArrayList<>();
        // we always add 3 items
        items.add(Toplink.Community.Companion.getEMPTY_CONTENT());
        items.add(Toplink.Community.Companion.getEMPTY_CONTENT());
        items.add(Toplink.Community.Companion.getEMPTY_CONTENT());

        ArrayList<Toplink.Community> discussions = getDiscussions();
        if (discussions != null && discussions.size() > 0) {
            // This fourth placeholder fills position 3, which getItemViewType maps to the
            // discussions header, so the first discussion lands at position 4. When there are no
            // discussions, neither the header nor any discussion row is added and the list has
            // exactly three rows.
            items.add(Toplink.Community.Companion.getEMPTY_CONTENT());
            items.addAll(discussions);
        }

        // Only discussion rows call this handler; the nested communities row has its own handler
        // with the same permission check.
        EngageAdapter engageAdapter = new EngageAdapter(items) {
            @Override
            protected void onItemClick(Toplink.Community item) {
                if (Toplink.UserDigitalMemberPermission.isDigitalMember())
                    KUtilsKt.displayAlertNoAccessForDigitalMembers(getActivity(), "Community");
                else {
                    CommunityDetailsFragment detailsFragment = CommunityDetailsFragment.Companion.newInstance(item, null);
                    ((MainActivity) getActivity()).showDetail(detailsFragment, false);
                }
            }
        };
        engageList.setAdapter(engageAdapter);

    }

    /**
     * Returns null only when Toplink.Topics.INSTANCE.getAll() returns null; InsightsAdapter receives that
     * value unchanged.
     */
    private ArrayList<Toplink.Topic> getInsightAreas() {
        // Topics are copied out of the map's values into a list sized to match, so sorting never
        // reorders the shared map.
        LinkedHashMap<String, Toplink.Topic> topicsHashMap = Toplink.Topics.INSTANCE.getAll();
        if (topicsHashMap != null) {
            ArrayList<Toplink.Topic> topics = new ArrayList<>(topicsHashMap.values().size());
            for (Toplink.Topic topic : topicsHashMap.values()) {
                topics.add(topic);
            }
            // Sorted by name through Utils.compare so the horizontal strip has a stable order
            // independent of the map's insertion order.
            Collections.sort(topics, new Comparator<Toplink.Topic>() {
                @Override
                public int compare(Toplink.Topic o1, Toplink.Topic o2) {
                    return Utils.compare(o1.getName(), o2.getName());
                }
            });
            return topics;
        }
        return null;
    }

    private ArrayList<Toplink.BaseEvent> getRegisteredEvents() {

        // Returns null both when the user has no registered events and when that list is null; the
        // caller treats null and empty the same way.
        User user = User.Companion.getCurrent();
        if (user.getRegisteredEvents() != null && user.getRegisteredEvents().size() > 0) {
            ArrayList<Toplink.BaseEvent> events = new ArrayList<>(user.getRegisteredEvents().size());
            Calendar c = new GregorianCalendar();
            // The cutoff is one day before now, so an event that ended a few hours ago is still
            // shown. For example, at 10:00 the cutoff is 10:00 the previous day, and an event
            // ending at 07:00 today passes the after() test.
            c.add(Calendar.DATE, -1);
            Date now = c.getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", LocaleUtils.INSTANCE.getLocale());
            for (Toplink.BaseEvent event : user.getRegisteredEvents()) {
                // If endDate() throws for one event, the exception is logged and only that event
                // is left out; the rest of the list is still built.
                try {
                    if (event.endDate().after(now))
                        events.add(event);
                } catch (Exception exception) {
                    Utils.printStackTrace(exception);
                }
            }
            // Remaining events are ordered by start date ascending, so the soonest-starting event
            // comes first in the horizontal strip.
            Collections.sort(events, new Comparator<Toplink.BaseEvent>() {
                @Override
                public int compare(Toplink.BaseEvent o1, Toplink.BaseEvent o2) {
                    return o1.startDate().compareTo(o2.startDate());
                }
            });
            return events;
        }
        return null;
    }

    private ArrayList<Toplink.Community> getCommunities() {
        Collection<Toplink.Community> all = Toplink.Communities.INSTANCE.getAll().values();
        ArrayList<Toplink.Community> communities = new ArrayList<>();
        for (Toplink.Community community : all) { // only communities the user is member of or follows, groups (aka discussions) excluded
            // A community qualifies if it is either a member or a follow, but only when it is not
            // a group; groups go to getDiscussions instead.
            if ((community.isMember() || community.getFollowing()) && !community.isGroup()) {
                communities.add(community);
            }
        }
        Collections.sort(communities, new Comparator<Toplink.Community>() {
            @Override
            public int compare(Toplink.Community item1, Toplink.Community item2) {    // latest activity is shown first
                // The arguments are swapped in Long.compare to sort descending: with last_activity
                // values 200 and 100, the item with 200 sorts first.
                return Long.compare(item2.getLast_activity(), item1.getLast_activity());
            }
        });
        return communities;
    }

    // prepares a new list so it's easier to feed the adapter
    private ArrayList<Toplink.Community> getDiscussions() {
        Collection<Toplink.Community> all = Toplink.Communities.INSTANCE.getAll().values();
        ArrayList<Toplink.Community> discussions = new ArrayList<>();
        // Unlike getCommunities, every group is included, whether or not the user is a member or
        // follows it.
        for (Toplink.Community community : all) {    // only pick groups / discussions
            if (community.isGroup()) {
                discussions.add(community);
            }
        }
        Collections.sort(discussions, new Comparator<Toplink.Community>() {
            @Override
            public int compare(Toplink.Community item1, Toplink.Community item2) {    // latest activity is shown first
                return Long.compare(item2.getLast_activity(), item1.getLast_activity());
            }
        });
        return discussions;
    }

    /**
     * The backing list is used only for its size and for reading discussion items at position 4
     * and later; the placeholder items in rows 0 to 3 are never read, because those rows load
     * their own data when bound.
     */
    private abstract class EngageAdapter extends RecyclerViewArrayListAdapter<Toplink.Community, RecyclerView.ViewHolder> {

        /**
         * These values are returned by getItemViewType from the row position, and
         * onCreateViewHolder switches on them to pick a layout and holder.
         */
        static final int TYPE_EVENTS = 0;
        static final int TYPE_INSIGHTS = 1;
        static final int TYPE_COMMUNITIES = 2;
        static final int TYPE_DISCUSSIONS_HEADER = 3;
        static final int TYPE_DISCUSSIONS = 4;

        public EngageAdapter(ArrayList<Toplink.Community> items) {
            super(items);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            RecyclerView.ViewHolder viewHolder = null;
            // No default case: a type outside the five constants would return a null holder, but
            // getItemViewType only produces these five.
            switch (viewType) {
                case TYPE_EVENTS:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_events_item, parent, false);
                    viewHolder = new UpcomingEventsHolder(view);
                    break;
                case TYPE_INSIGHTS:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.followed_insights_item, parent, false);
                    viewHolder = new FollowedInsightsHolder(view);
                    break;
                case TYPE_COMMUNITIES:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_communities_item, parent, false);
                    viewHolder = new MyCommunitiesHolder(view);
                    break;
                case TYPE_DISCUSSIONS_HEADER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussions_header, parent, false);
                    viewHolder = new DiscussionsHeaderViewHolder(view);
                    break;
                case TYPE_DISCUSSIONS:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussions_item, parent, false);
                    viewHolder = new DiscussionViewHolder(view);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is derived again from the position, so the cast below matches the holder
            // created in onCreateViewHolder for the same type.
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_EVENTS:
                    UpcomingEventsHolder upcomingEventsHolder = (UpcomingEventsHolder) holder;
                    // Registered events are re-queried on every bind, so a rebind reflects the
                    // current user's registrations.
                    ArrayList<Toplink.BaseEvent> registeredEvents = getRegisteredEvents();
                    if (registeredEvents == null || registeredEvents.isEmpty()) {
                        upcomingEventsHolder.upcomingEvents.setVisibility(View.GONE);
                        upcomingEventsHolder.header.setVisibility(View.GONE);
                        // Besides hiding the views, the category margins are zeroed so the
                        // collapsed row leaves no blank gap at the top of the list.
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) upcomingEventsHolder.category.getLayoutParams();
                        layoutParams.bottomMargin = 0;
                        layoutParams.topMargin = 0;
                        upcomingEventsHolder.category.setLayoutParams(layoutParams);
                        upcomingEventsHolder.category.setVisibility(View.GONE);


                    } else {
                        // A new layout manager and adapter are attached on each bind of this row,
                        // replacing whatever the recycled holder had before.
                        upcomingEventsHolder.upcomingEvents.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        EventsAdapter eventsAdapter = new EventsAdapter(registeredEvents) {
                            @Override
                            protected void onEventCardClick(Toplink.BaseEvent baseEvent) {
                                // Only Event and Session open a detail screen; any other BaseEvent
                                // subtype does nothing when clicked.
                                if (baseEvent instanceof Toplink.Event) {
                                    EventDetailsFragment detailsFragment = EventDetailsFragment.Companion.newInstance((Toplink.Event) baseEvent);
                                    ((MainActivity) getActivity()).showDetail(detailsFragment, false);
                                } else if (baseEvent instanceof Toplink.Session) {
                                    SessionDetailFragment detailsFragment = SessionDetailFragment.Companion.newInstance((Toplink.Session) baseEvent);
                                    ((MainActivity) getActivity()).showDetail(detailsFragment, false);
                                }
                            }
                        };
                        upcomingEventsHolder.upcomingEvents.setAdapter(eventsAdapter);

                    }
                    break;
                case TYPE_INSIGHTS:
                    FollowedInsightsHolder followedInsightsHolder = (FollowedInsightsHolder) holder;
                    followedInsightsHolder.followedInsights.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    // The topic list is fetched again on each bind, and the adapter is rebuilt
                    // around it.
                    InsightsAdapter insightsAdapter = new InsightsAdapter(getInsightAreas()) {
                        @Override
                        protected void onItemClick(Toplink.Topic item) {
                            TopicDetailsFragment topicDetailsFragment = TopicDetailsFragment.Companion.newInstance(item.getId(), item.getName(), item.getImageUrl(), false);
                            ((MainActivity) getActivity()).showDetail(topicDetailsFragment, false);
                        }
                    };
                    followedInsightsHolder.followedInsights.setAdapter(insightsAdapter);
                    // Tapping the section header opens the full topics list rather than a single
                    // topic.
                    followedInsightsHolder.insightHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Fragment fragment = TransformationMapsTopicsListFragment.Companion.newInstance();
                            ((MainActivity) getActivity()).showDetail(fragment, false);
                        }
                    });
                    break;
                case TYPE_COMMUNITIES:
                    MyCommunitiesHolder myCommunitiesHolder = (MyCommunitiesHolder) holder;
                    myCommunitiesHolder.myCommunities.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    CommunitiesAdapter communitiesAdapter = new CommunitiesAdapter(getCommunities()) {
                        @Override
                        protected void onItemClick(Toplink.Community item) {
                            // Digital members get an alert instead of navigation, both for a
                            // single community here and for the browse-all header below.
                            if (Toplink.UserDigitalMemberPermission.isDigitalMember())
                                KUtilsKt.displayAlertNoAccessForDigitalMembers(getActivity(), "Community");
                            else {
                                CommunityDetailsFragment detailsFrag = CommunityDetailsFragment.Companion.newInstance(item, null);

                                ((MainActivity) getActivity()).showDetail(detailsFrag, false);
                            }
                        }
                    };
                    myCommunitiesHolder.myCommunities.setAdapter(communitiesAdapter);
                    // The header opens BrowseCommunitiesFragment to browse communities beyond the
                    // ones the user belongs to or follows.
                    myCommunitiesHolder.header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Toplink.UserDigitalMemberPermission.isDigitalMember())
                                KUtilsKt.displayAlertNoAccessForDigitalMembers(getActivity(), "Communities");
                            else {
                                BrowseCommunitiesFragment browseCommunitiesFragment = new BrowseCommunitiesFragment();
                                ((MainActivity) getActivity()).showDetail(browseCommunitiesFragment, false);
                            }
                        }
                    });

                    break;
                case TYPE_DISCUSSIONS:
                    DiscussionViewHolder discussionViewHolder = (DiscussionViewHolder) holder;
                    // The position indexes straight into the adapter data, which works because
                    // discussions were appended after the four placeholders. For example, position
                    // 5 reads the second discussion.
                    final Toplink.Community community = getData().get(position);
                    discussionViewHolder.groupName.setText(community.getName());
                    // A discussion without a parent gets an empty label, which also clears any
                    // text left over from a recycled holder.
                    if (community.getParent() != null) {
                        String text = getString(R.string.discussion_label_1, community.getParent().getName());
                        String interval = Utils.formatInterval(System.currentTimeMillis(), community.getLast_activity() * 1000L);    // last_activity is in seconds; we need milliseconds
                        // When formatInterval returns null, the label shows only the
                        // parent-community text without the activity suffix.
                        if (interval != null) {
                            String interval2 = getString(R.string.discussion_label_2, interval);
                            text = text + " " + interval2;
                        }
                        discussionViewHolder.groupLabel.setText(text);
                    } else {
                        discussionViewHolder.groupLabel.setText("");
                    }
                    // The click listener captures the final community for this position and
                    // forwards it to the abstract onItemClick supplied in onActivityCreated.
                    discussionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemClick(community);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            switch (position) {
                case 0:
                    type = TYPE_EVENTS;
                    break;
                case 1:
                    type = TYPE_INSIGHTS;
                    break;
                case 2:
                    type = TYPE_COMMUNITIES;
                    break;
                case 3:
                    type = TYPE_DISCUSSIONS_HEADER;
                    break;
                default:
                    type = TYPE_DISCUSSIONS;
                    break;
            }
            return type;
        }

        /**
         * Supplied by the fragment, which applies the digital-member check before opening
         * community details.
         */
        protected abstract void onItemClick(Toplink.Community item);

        private class UpcomingEventsHolder extends RecyclerView.ViewHolder {

            RecyclerView upcomingEvents;
            View header;
            View category;


            UpcomingEventsHolder(View view) {
                super(view);
                upcomingEvents = (RecyclerView) view.findViewById(R.id.upcoming_events);
                header = view.findViewById(R.id.upcoming_events_header);
                category = view.findViewById(R.id.upcoming_events_category);

                // The decoration is added once, when the holder is created, so rebinding the row
                // and swapping its adapter never stacks extra decorations.
                upcomingEvents.addItemDecoration(new CircleItemDecoration());

            }
        }

        private class FollowedInsightsHolder extends RecyclerView.ViewHolder {

            RecyclerView followedInsights;
            View insightHeader;

            FollowedInsightsHolder(View view) {
                super(view);

                followedInsights = (RecyclerView) view.findViewById(R.id.followed_insights);
                insightHeader = view.findViewById(R.id.insight_header);

            }

        }

        private class MyCommunitiesHolder extends RecyclerView.ViewHolder {

            RecyclerView myCommunities;
            View header;

            MyCommunitiesHolder(View view) {
                super(view);

                myCommunities = (RecyclerView) view.findViewById(R.id.my_communities);
                header = view.findViewById(R.id.my_communities_header);

            }

        }

        private class DiscussionsHeaderViewHolder extends RecyclerView.ViewHolder {

            /**
             * The header row needs no per-item data, so its holder binds nothing and the bind
             * switch has no case for it.
             */
            DiscussionsHeaderViewHolder(View view) {
                super(view);
            }
        }

        class DiscussionViewHolder extends RecyclerView.ViewHolder {
            TextView groupName;
            TextView groupLabel;
            View groupContainer;

            DiscussionViewHolder(View view) {
                super(view);
                groupName = (TextView) view.findViewById(R.id.channel_settings_group_name_label);
                groupLabel = (TextView) view.findViewById(R.id.group_label);    // parent community name, plus the time since the last activity
                groupContainer = view.findViewById(R.id.group_container);
            }
        }

    }

    /**
     * Horizontal strip of topic cards; its onItemClick override opens TopicDetailsFragment for the
     * tapped topic.
     */
    private abstract class InsightsAdapter extends RecyclerViewArrayListAdapter<Toplink.Topic, InsightsAdapter.TopicsViewHolder> {
        public InsightsAdapter(ArrayList<Toplink.Topic> topics) {
            super(topics);
        }


        @Override
        public TopicsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.insight_item, parent, false);
            TopicsViewHolder holder = new TopicsViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final TopicsViewHolder holder, int position) {
            final Toplink.Topic topic = getData().get(position);
            // Logs the name and raw image field of each bound topic, while the image itself is
            // loaded from getImageUrl below.
            Utils.logInfo("Topic:" + topic.getName() + " img:" + topic.getImage_url());
            holder.title.setText(topic.getName());
            // The same insight_placeholder drawable is passed for both drawable arguments of
            // loadImage.
            ImageUtils.loadImage(topic.getImageUrl(), holder.image, R.drawable.insight_placeholder, R.drawable.insight_placeholder, null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(topic);
                }
            });

        }

        protected abstract void onItemClick(Toplink.Topic item);

        class TopicsViewHolder extends RecyclerView.ViewHolder {

            TextView title;
            TextView subtitle;
            ImageView image;


            TopicsViewHolder(View view) {
                super(view);
                image = (ImageView) view.findViewById(R.id.topic_image);
                title = (TextView) view.findViewById(R.id.topic_title);

            }
        }
    }


    /**
     * Horizontal strip of the user's communities; it shares the insight_item card layout with the
     * topics strip.
     */
    private abstract class CommunitiesAdapter extends RecyclerViewArrayListAdapter<Toplink.Community, CommunitiesAdapter.CommunityViewHolder> {
        CommunitiesAdapter(ArrayList<Toplink.Community> communities) {
            super(communities);
        }

        @Override
        public CommunityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Reusing insight_item means the community holder looks up the same topic_image and
            // topic_title views, plus the item_type badge.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.insight_item, parent, false);
            CommunityViewHolder holder = new CommunityViewHolder(view);
            return holder;
        }


        @Override
        public void onBindViewHolder(final CommunityViewHolder holder, int position) {
            final Toplink.Community community = getData().get(position);

            holder.title.setText(community.getName());
            ImageUtils.loadImage(community.getImageUrl(), holder.image, R.drawable.community_placeholder, R.drawable.community_placeholder, null);
            // Membership takes precedence over following: a community that is both shows the
            // people icon, not the check mark. The GONE branch also resets a recycled holder whose
            // previous community showed a badge.
            if (community.isMember()) {
                holder.itemType.setImageResource(R.drawable.rounded_shape_people_selected);
                holder.itemType.setVisibility(View.VISIBLE);
            } else if (community.getFollowing()) {
                holder.itemType.setImageResource(R.drawable.rounded_shape_blue_check_mark);
                holder.itemType.setVisibility(View.VISIBLE);
            } else {
                holder.itemType.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(community);
                }
            });

        }

        protected abstract void onItemClick(Toplink.Community item);

        class CommunityViewHolder extends RecyclerView.ViewHolder {

            TextView title;
            TextView subtitle;
            ImageView image;
            ImageView itemType;

            CommunityViewHolder(View view) {
                super(view);
                image = (ImageView) view.findViewById(R.id.topic_image);
                title = (TextView) view.findViewById(R.id.topic_title);
                itemType = (ImageView) view.findViewById(R.id.item_type);    //for communities it's used to display a people icon if the user is a member, or a checkmark if the user follows it

            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; navigation is left to the anonymous
     * subclass created in onBindViewHolder.
     */
    abstract static class EventsAdapter extends RecyclerViewArrayListAdapter<Toplink.BaseEvent, RecyclerView.ViewHolder> {

        EventsAdapter(ArrayList<Toplink.BaseEvent> events) {
            super(events);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_card_list_item, parent, false);
            // Reuses the event card holder from the newsfeed adapter so registered events look the
            // same as newsfeed event cards.
            BaseNewsfeedFragment.NewsfeedAdapter.EventCardViewHolder viewHolder = new BaseNewsfeedFragment.NewsfeedAdapter.EventCardViewHolder(view, false);
            return viewHolder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BaseNewsfeedFragment.NewsfeedAdapter.EventCardViewHolder eventCardViewHolder = (BaseNewsfeedFragment.NewsfeedAdapter.EventCardViewHolder) holder;

            Toplink.BaseEvent item = getData().get(position);
            // A null entry hides the card container instead of failing; a non-null item makes it
            // visible again, undoing that on recycled holders.
            if (item != null) {
                // Storing the event on the holder lets the click listener read back the event that
                // was bound last.
                eventCardViewHolder.setEvent(item);
                eventCardViewHolder.getTheCardContainer().setVisibility(View.VISIBLE);
                eventCardViewHolder.getName().setText(item.getEnglishName());
                String date = EventDetailsFragment.getEventPeriod(item);
                String city = item.city();
                // For a virtual event the location string replaces any city the event reports.
                if (item.isVirtual())
                    city = App.instance.getResources().getString(R.string.virtual_event_location_text);
                // With a city the line reads as the city, a comma and the event period; without
                // one it shows the period alone.
                if (city != null)
                    eventCardViewHolder.getDate().setText(city + ", " + date);
                else
                    eventCardViewHolder.getDate().setText(date);

                ImageUtils.loadEventCardBackground(item.photoUrl(), eventCardViewHolder.getImage());
                eventCardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the event from the holder at click time instead of capturing item,
                        // so the click always reports the holder's current event.
                        onEventCardClick(eventCardViewHolder.getEvent());
                    }
                });
            } else
                eventCardViewHolder.getTheCardContainer().setVisibility(View.GONE);
        }

        /**
         * Implemented by the section row binding, which opens event or session details depending
         * on the subtype.
         */
        protected abstract void onEventCardClick(Toplink.BaseEvent baseEvent);
    }
}

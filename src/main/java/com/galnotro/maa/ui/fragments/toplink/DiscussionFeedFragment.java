/*
 * Shows a paged list of discussions held in an app-wide map and fetched through two support
 * loaders. The page loader requests discussions starting at mFeedOffset, merges them into the
 * shared map, moves the offset forward by the page size and sets it to -1 once an empty page
 * arrives. The scroll listener asks for the next page near the end of the list. After a restore,
 * the recent loader refetches the first page into a separate map and, when its first key differs
 * from the cached feed's, shows an update button that swaps that page in. mLoadGeneration is
 * bumped under the fragment's lock by pull-to-refresh and by the update button, so a page load
 * that started earlier throws away its result.
 */
package com.galnotro.maa.ui.fragments.toplink;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.ImageUtils;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.Toplink;
import com.galnotro.maa.ui.ToplinkActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class DiscussionFeedFragment extends BaseDiscussionFeedFragment {

    /**
     * Prefix for the saved-state key; it takes BaseDiscussionFeedFragment's class name, so the key
     * is that name followed by ".feedOffset".
     */
    private static final String CLASS = BaseDiscussionFeedFragment.class.getName();
    private static final String ARG_FEED_OFFSET = CLASS + ".feedOffset";

    /**
     * True from loader creation until onLoadFinished; the scroll listener checks it so scrolling
     * does not start another page request while one is running.
     */
    boolean mIsLoading = false;
    /**
     * Offset of the next page to request: 0 means start over, a positive value counts the items
     * already fetched, and -1 means the last fetch returned nothing, so paging has stopped.
     */
    private int mFeedOffset;
    /**
     * Counter that each page loader captures when it is created; any change before that loader
     * finishes marks its result as stale.
     */
    private int mLoadGeneration;

    private final LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
            // Stays null for any id other than the two handled below.
            SupportAsyncLoader loader = null;
            switch (id) {
                case LoaderId.ASYNC_GET_TOPLINK_DISCUSSIONS:
                    mIsLoading = true;
                    // Generation at creation time, compared under the lock once the network call
                    // returns.
                    final int generation = mLoadGeneration;
                    loader = new SupportAsyncLoader(getContext()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload;
                            try {
                                Toplink.Discussion[] discussions =
                                        ServiceManager.getInstance().getDiscussions(mFeedOffset);
                                synchronized (DiscussionFeedFragment.this) {
                                // A refresh or update since this loader was created means the page
                                // belongs to an outdated feed. It is dropped without touching the
                                // offset or the map and reported as an error, so onLoadFinished
                                // only clears mIsLoading.
                                if (generation != mLoadGeneration) {
                                    return new LoaderPayload(LoaderPayload.STATUS_ERROR);
                                }
                                int len = discussions.length;
                                if (len > 0) {
                                    // A non-empty first page replaces the cache, which is how
                                    // pull-to-refresh resets the list; an empty first page leaves
                                    // the cached items in place.
                                    if (mFeedOffset == 0) {
                                        App.getContext().getDiscussions().clear();
                                    }
                                    // For example, offset 20 and a page of 10 items moves the
                                    // offset to 30.
                                    mFeedOffset += len;
                                } else {
                                    // An empty page ends paging; the scroll listener makes no
                                    // requests while the offset is negative.
                                    mFeedOffset = -1;
                                }
                                Map<String, Toplink.Discussion> dMap = App.getContext().getDiscussions();
                                for (Toplink.Discussion discussion : discussions) {
                                    // Keyed by point id, so an item that is already cached is
                                    // overwritten instead of added twice.
                                    dMap.put(discussion.point.id, discussion);
                                }
                                }
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK);
                            } catch (ConnectionException e) {
                                Utils.printStackTrace(e);
                                payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }
                            return payload;
                        }
                    };
                    break;
                case LoaderId.ASYNC_GET_TOPLINK_RECENT_DISCUSSIONS:
                    mIsLoading = true;
                    loader = new SupportAsyncLoader(getContext()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload;
                            try {
                                Toplink.Discussion[] discussions =
                                        ServiceManager.getInstance().getDiscussions(0);
                                Map<String, Toplink.Discussion> dMap = App.getContext().getRecentDiscussions();
                                // Cleared first so the recent map holds exactly the latest first
                                // page.
                                dMap.clear();
                                for (Toplink.Discussion discussion : discussions) {
                                    dMap.put(discussion.point.id, discussion);
                                }
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK);
                            } catch (ConnectionException e) {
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

        // Nothing to release here: the loaders return only a status, and their data lives in App's
        // maps.
        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {

        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
            switch (loader.getId()) {
                case LoaderId.ASYNC_GET_TOPLINK_DISCUSSIONS:
                    if (payload.status == LoaderPayload.STATUS_OK) {
                        final Map<String, Toplink.Discussion> discussions = App.getContext().getDiscussions();
                        RecyclerView rv = (RecyclerView) getView().findViewById(R.id.discussion_list);
                        DiscussionsAdapter adapter = (DiscussionsAdapter) rv.getAdapter();
                        // The list is rebuilt from the map, so the PROGRESS placeholder appended
                        // by the scroll listener disappears.
                        ArrayList<Toplink.Discussion> data = new ArrayList<>(discussions.values());
                        adapter.setData(data);

                        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_layout);
                        // Stops the pull-to-refresh spinner once a page has loaded.
                        swipeLayout.setRefreshing(false);
                    }
                    mIsLoading = false;
                    break;
                case LoaderId.ASYNC_GET_TOPLINK_RECENT_DISCUSSIONS:
                    if (payload.status == LoaderPayload.STATUS_OK) {
                        final Map<String, Toplink.Discussion> recentDiscussions = App.getContext().getRecentDiscussions();
                        final Map<String, Toplink.Discussion> discussions = App.getContext().getDiscussions();
                        // Compared only when both maps hold items. The first key in each map's
                        // iteration is compared, and a difference shows the update bar.
                        if (recentDiscussions.size() > 0 && discussions.size() > 0) {
                            Set<String> recentIdsSet = recentDiscussions.keySet();
                            Set<String> idsSet = discussions.keySet();
                            final View updateContainer = getView().findViewById(R.id.update_container);
                            String recentId = recentIdsSet.iterator().next();
                            String oldestId = idsSet.iterator().next();
                            if (!TextUtils.equals(recentId, oldestId)) {
                                updateContainer.setVisibility(View.VISIBLE);
                                View updateButton = updateContainer.findViewById(R.id.update_button);
                                updateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Bumping the generation makes any page load still in
                                        // flight discard its result. The recent page then becomes
                                        // the feed, and the offset points just past it: a 20-item
                                        // recent page gives offset 20, so the next scroll asks for
                                        // items from 20 on.
                                        synchronized (DiscussionFeedFragment.this) {
                                            mLoadGeneration++;
                                            discussions.clear();
                                            discussions.putAll(recentDiscussions);
                                            recentDiscussions.clear();
                                            mFeedOffset = discussions.size();
                                        }
                                        RecyclerView rv = (RecyclerView) DiscussionFeedFragment.this.getView().findViewById(R.id.discussion_list);
                                        DiscussionsAdapter adapter = (DiscussionsAdapter) rv.getAdapter();
                                        ArrayList<Toplink.Discussion> data = new ArrayList<>(discussions.values());
                                        adapter.setData(data);
                                    }
                                });
                            } else {
                                // Hidden when the first fetched id matches the first cached one.
                                updateContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                    mIsLoading = false;
                    break;

            }
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mFeedOffset = savedInstanceState.getInt(ARG_FEED_OFFSET);
        }

        setHasOptionsMenu(true);

        final RecyclerView rv = (RecyclerView) getView().findViewById(R.id.discussion_list);

        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(lm);

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offset 0 makes the next page load clear the cache, and the new generation
                // discards a scroll load that is already running.
                synchronized (DiscussionFeedFragment.this) {
                    mLoadGeneration++;
                    mFeedOffset = 0;
                }
                DiscussionFeedFragment.this.getLoaderManager().restartLoader(LoaderId.ASYNC_GET_TOPLINK_DISCUSSIONS,
                        null, loaderCallbacks);
            }
        });

        final LinearLayoutManager layoutManager = lm;
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Skips while a load is running or after the feed has reported its end.
                if (!mIsLoading && mFeedOffset >= 0) {
                    int visibleItemCount = recyclerView.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    int lastVisibleItem = firstVisibleItemPosition + visibleItemCount;
                    // Fraction of the list reached. First visible position 12 with 4 child views
                    // in a 20-item list gives 16/20 = 0.8, which triggers the next page. With an
                    // empty list 0/0 is NaN and the comparison fails.
                    float visibilityThreshold = (float) lastVisibleItem / (float) totalItemCount;
                    if (visibilityThreshold >= 0.8f) {
                        if (mFeedOffset >= 0) {
                            DiscussionsAdapter adapter = (DiscussionsAdapter) rv.getAdapter();
                            ArrayList<Toplink.Discussion> data = adapter.getData();
                            // The placeholder row goes into the adapter's own list so a loading
                            // row shows at the end until onLoadFinished replaces the data.
                            data.add(Toplink.Discussion.PROGRESS);
                            adapter.notifyDataSetChanged();
                            getLoaderManager().restartLoader(
                                    LoaderId.ASYNC_GET_TOPLINK_DISCUSSIONS, null, loaderCallbacks);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loads tagged for the list are paused while the list moves and resumed once
                // it stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageUtils.resume(getContext(), ImageUtils.TAG_LIST);
                } else {
                    ImageUtils.pause(getContext(), ImageUtils.TAG_LIST);
                }
            }
        });
        // On a fresh start (offset 0) or with an empty cache the first page is loaded. After a
        // restore with any other offset, including -1, only the first page is fetched into the
        // recent map so newer items can be offered without dropping the cached feed.
        if (mFeedOffset != 0 && App.getContext().getDiscussions().isEmpty()) {
            mFeedOffset = 0;
        }
        if (mFeedOffset == 0) {
            this.getLoaderManager().restartLoader(LoaderId.ASYNC_GET_TOPLINK_DISCUSSIONS, null, loaderCallbacks);
        }else {
            this.getLoaderManager().restartLoader(LoaderId.ASYNC_GET_TOPLINK_RECENT_DISCUSSIONS, null, loaderCallbacks);
        }
    }

    @Override
    public ArrayList<Toplink.Discussion> getInitialData() {
        // A new list built from the cached map's values, so the adapter does not hold the map's
        // collection view.
        return new ArrayList<>(App.getContext().getDiscussions().values());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that a restore can choose between a full reload and the recent-page check.
        outState.putInt(ARG_FEED_OFFSET, mFeedOffset);
    }

    @Override
    protected void onItemClick(String pointId) {
        // The activity is cast to ToplinkActivity, so this fragment must be hosted there; the
        // detail fragment is shown under DETAIL_TAG.
        DiscussionDetailFragment fragment = DiscussionDetailFragment.newInstance(pointId);
        ((ToplinkActivity) getActivity()).showFragment(fragment,
                ToplinkActivity.DETAIL_TAG, true);
    }

}

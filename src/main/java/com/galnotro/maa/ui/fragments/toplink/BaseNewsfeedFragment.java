/*
 * Shows a paged feed of posts in a RecyclerView backed by NewsfeedViewModel, and turns the user's
 * actions on posts into background calls to ToplinkServiceManager. onViewCreated builds the list
 * and adapter. initFeedViewModel binds the view model and registers observers whose feed and
 * highlighted-post updates rebuild the adapter's data, with highlighted posts first. Posts,
 * replies, likes, pins and deletes run through the view model's executeAsync and report back
 * through runOnUiThread, which drops the result if the fragment is no longer added. The composer
 * returns its post as an Intent to onActivityResult, which may route a post with a link through
 * the insight areas screen before sending it. The nested NewsfeedAdapter maps each row, including
 * shared marker rows, to a view type and binds it, calling back into the fragment for clicks.
 */
package com.galnotro.maa.ui.fragments.toplink;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnotro.maa.R;
import com.galnotro.maa.common.ImageUtils;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ToplinkServiceManager;
import com.galnotro.maa.data.RecyclerViewArrayListAdapter;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.toplink.Toplink;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.base.BaseLibraryFragment;
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder;
import com.galnotro.maa.ui.fragments.base.ProgressViewHolder;
import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;

import kotlin.Unit;

/**
 * Base of the newsfeeds (main, community, project, topic, event, session, member, one discussion):
 * the list of posts with highlighted posts first, paging, likes, replies, the post options
 * (edit, delete, pin), author, mention, link and attachment clicks, and the composer that writes
 * to the feed's object. Subclasses name the feed and react to clicks on a post.
 */
public abstract class BaseNewsfeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String CLASS = BaseNewsfeedFragment.class.getName();
    /**
     * Keys are prefixed with the class name so they do not clash with other extras. The ARG_POST_*
     * keys serve both as this fragment's arguments and as the extras of the Intent the composers
     * return.
     */
    public static final String ARG_OBJECT_ID = CLASS + ".objectId";
    public static final String ARG_POST_OBJECT_ID = CLASS + ".postObjectId";
    public static final String ARG_POST_OBJECT_TYPE = CLASS + ".postObjectType";
    public static final String ARG_POST_OBJECT_NAME = CLASS + ".postObjectName";
    public static final String ARG_POST_POINT_ID = CLASS + ".postPointId";
    public static final String ARG_POST_MESSAGE = CLASS + ".postMessage";
    public static final String ARG_POST_MENTIONS = CLASS + ".postMentions";
    public static final String ARG_POST_LINK = CLASS + ".postLink";
    public static final String ARG_POST_PHOTO_URI = CLASS + ".postPhotoUri";
    public static final String ARG_ADVERTISE_ARTICLE = CLASS + ".advertiseArticle";

    /** Results of the composer (140) and of the insight areas screen (200) carry a post to send. */
    private static final int REQUEST_CODE_COMPOSER = 140;
    /**
     * Result of the file download dialog, which onActivityResult hands to
     * BaseLibraryFragment.openDownloadedFile.
     */
    private static final int REQUEST_CODE_DOWNLOAD = 170;
    private static final int REQUEST_CODE_INSIGHT_AREAS = 200;

    /**
     * Created lazily by initFeedViewModel and null until then, so the methods that may run earlier
     * check it first.
     */
    private NewsfeedViewModel mViewModel;
    private RecyclerView mList;
    private LinearLayoutManager mLayoutManager;
    private NewsfeedAdapter mAdapter;
    /**
     * Set once the first load is sent. The scroll listener pages only after this, so paging cannot
     * start before the first page is requested.
     */
    private boolean mFeedRequested = false;
    /**
     * Set when needsPreconditionsToLoad defers the first load; onResume acts on it and loadFeed
     * clears it.
     */
    private boolean mLoadWhenResumed = false;
    /**
     * The view lifecycle owner the observers were last registered with, used to register them once
     * per view.
     */
    private LifecycleOwner mObservingOwner;

    // region What a subclass says about its feed

    /** One of the NewsfeedViewModel.TYPE_* values; TYPE_UNKNOWN feeds fill the list themselves. */
    public abstract int getFeedType();

    /** The object the feed belongs to, or null for the main feed. */
    public abstract String getFeedRefObjectId();

    /**
     * A tap on a post row or on its replies count.
     */
    protected abstract void onDiscussionItemClick(Toplink.Discussion discussion);

    /**
     * A long press on a post row; the adapter consumes the press.
     */
    protected abstract void onDiscussionItemLongClick(Toplink.Discussion discussion);

    /**
     * The reply button, and also the "be the first to reply" row, which passes the shared
     * Discussion EMPTY_CONTENT object.
     */
    protected abstract void onDiscussionReplyClick(Toplink.Discussion discussion);

    /** False shows that the feed is not available to the user, and nothing is loaded. */
    public boolean displayFeedCondition() {
        return true;
    }

    /** The composer writes to the object named by the ARG_POST_OBJECT_* arguments. */
    public boolean composerAllowed() {
        // Guests and users without an id cannot post, and a feed without ARG_POST_OBJECT_ID has
        // nowhere to post to.
        User user = User.getCurrent();
        return getArguments() != null && getArguments().getString(ARG_POST_OBJECT_ID) != null
                && user != null && !TextUtils.isEmpty(user.getId()) && !User.GUEST.equals(user.getId());
    }

    /**
     * Text of the empty-feed row; subclasses may override it along with onEmptyContentClick.
     */
    public String getEmptyContentMessage() {
        return getString(R.string.empty_feed);
    }

    /**
     * A tap on the empty-feed row; nothing happens by default.
     */
    public void onEmptyContentClick() {
    }

    /** Shows the user's coming events above the posts. */
    public boolean displaysEventHeaderView() {
        return false;
    }

    /**
     * Adds "pin" to a post's options. It is false here, so only subclasses offer pinning.
     */
    public boolean hasHighlightActionForDiscussion(Toplink.Discussion discussion) {
        return false;
    }

    /**
     * Adds "unpin" to a post's options; false by default.
     */
    public boolean hasRemoveHighlightActionForDiscussion(Toplink.Discussion discussion) {
        return false;
    }

    /** The feed is loaded only once the fragment is shown (resumed), not while it waits off screen. */
    public boolean needsPreconditionsToLoad() {
        return false;
    }

    /**
     * When false, scroll-triggered paging is off. This and onLoadMore must both return true for a
     * next page to be requested.
     */
    public boolean hasInfiniteScrolling() {
        return true;
    }

    /** Whether older posts are loaded when the list is scrolled to its end. */
    public boolean onLoadMore() {
        return true;
    }

    /** Whether the list holds every reply, so no reply count is shown on a post. */
    public boolean displaysAllReplies() {
        return false;
    }

    /**
     * Called after each non-null feed update, with whether the feed map itself is empty;
     * highlighted posts are not counted.
     */
    public void feedValueUpdated(boolean isEmpty) {
    }

    // endregion

    public RecyclerView getList() {
        // Null until onViewCreated has run.
        return mList;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    public NewsfeedAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * "origin" is a plain argument key. Its value is passed on to ArticleDetailsFragment when an
     * article is opened.
     */
    public String getOrigin() {
        return getArguments() != null ? getArguments().getString("origin") : null;
    }

    /**
     * False until the view model exists. The adapter uses it to show the pin mark.
     */
    public boolean isPointHighlighted(String pointId) {
        return mViewModel != null && mViewModel.isPointHighlighted(pointId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.newsfeed_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = view.findViewById(R.id.newsfeed_list);
        mLayoutManager = new LinearLayoutManager(getContext());
        // A fresh adapter with an empty list is made for each new view; rows arrive later from
        // getInitialData or the view model.
        mAdapter = new NewsfeedAdapter(new ArrayList<>(), this);
        if (mList != null) {
            mList.setLayoutManager(mLayoutManager);
            mList.setAdapter(mAdapter);
            mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Near the end of the list the next page is requested, one page at a time.
                    if (dy > 0 && hasInfiniteScrolling() && onLoadMore() && mViewModel != null && mFeedRequested
                            && !mViewModel.getAllLoaded() && !mAdapter.isLoadingMore()
                            && mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 2) {
                        // The progress row is added before the request, and isLoadingMore then
                        // blocks further requests until onFeedChanged removes it. Example: with 20
                        // rows, the request fires once the last visible position reaches 18.
                        mAdapter.setLoadingMore(true);
                        mViewModel.loadMoreFeed();
                    }
                }
            });
        }
        SwipeRefreshLayout swipeLayout = view.findViewById(R.id.swipe_layout);
        if (swipeLayout != null) {
            // A pull on the layout calls onRefresh on this fragment.
            swipeLayout.setOnRefreshListener(this);
        }
        // Runs only after mAdapter and the swipe layout are set up, since the feed callbacks write
        // to mAdapter and updateComposer looks up views through getView.
        new InitFeedAction(this).invoke();
        new UpdateComposerAction(this).invoke();
    }

    /**
     * Binds the fragment to its feed view model once; a feed without its object cannot be loaded.
     */
    public void initFeedViewModel() {
        if (mViewModel == null) {
            // ViewModelProvider(this) scopes the model to the fragment, so it outlives a destroyed
            // view and its cached feed is reused when the view is recreated. init is skipped for
            // feeds that canLoadFeed rejects.
            mViewModel = new ViewModelProvider(this).get(NewsfeedViewModel.class);
            if (canLoadFeed()) {
                mViewModel.init(getFeedType(), getFeedRefObjectId());
            }
        }
        // The observers follow the view, so they are added again for each new view only.
        LifecycleOwner owner = getViewLifecycleOwner();
        // A second call for the same view returns here, so each observer is registered once per
        // view. getViewLifecycleOwner throws when there is no view, so this must run while the
        // view exists.
        if (owner == mObservingOwner) {
            return;
        }
        mObservingOwner = owner;
        // The callbacks are Kotlin function types, so each lambda returns Unit.INSTANCE.
        mViewModel.observeFeed(owner, feed -> {
            onFeedChanged(feed);
            return Unit.INSTANCE;
        });
        // A change to the highlighted posts rebuilds the whole list from the feed already cached,
        // so highlighted posts move to the top without the feed being reloaded.
        mViewModel.observeHighlightedPoints(owner, highlighted -> {
            LinkedHashMap<String, Toplink.NewsfeedObject> feed = mViewModel.getFeed();
            // The feed is null before its first load; the list is then left as it is.
            if (feed != null) {
                mAdapter.setData(arrayListToBeSetToAdapterFromPlainList(feed));
            }
            return Unit.INSTANCE;
        });
        if (displaysEventHeaderView()) {
            // The events header row is filled whenever the user's events arrive.
            mViewModel.getMyEvents(owner, events -> mAdapter.setEvents(events));
        }
    }

    private boolean canLoadFeed() {
        // Example: TYPE_ALL loads with a null object id, any other type needs a non-empty id, and
        // TYPE_UNKNOWN is never loaded here.
        int type = getFeedType();
        return type == NewsfeedViewModel.TYPE_ALL
                || (type != NewsfeedViewModel.TYPE_UNKNOWN && !TextUtils.isEmpty(getFeedRefObjectId()));
    }

    /**
     * Shows what the view model already holds, then asks for the current feed and its highlighted
     * posts.
     */
    public void logicToLoadDataInOnCreateView() {
        // Checked first: the not-available row replaces every other row, and no request is sent.
        if (!displayFeedCondition()) {
            ArrayList<Toplink.NewsfeedObject> notAvailable = new ArrayList<>();
            notAvailable.add(Toplink.NewsfeedObject.Companion.getNOT_AVAILABLE_FOR_YOU_FEED());
            mAdapter.setData(notAvailable);
            return;
        }
        // The cached feed is shown even when no load follows, so a recreated view is not blank.
        mAdapter.setData(getInitialData());
        if (!canLoadFeed()) {
            return;
        }
        // isResumed is false while the fragment waits off screen; the load then waits for
        // onResume.
        if (needsPreconditionsToLoad() && !isResumed()) {
            mLoadWhenResumed = true;
            return;
        }
        loadFeed();
    }

    private void loadFeed() {
        // Highlighted posts are requested before the feed, and mFeedRequested is set before
        // reloadFeed so paging is possible once the first page arrives.
        mLoadWhenResumed = false;
        loadHighlightedPosts();
        mFeedRequested = true;
        mViewModel.reloadFeed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a deferred load runs here; an ordinary resume does not reload the feed.
        if (mLoadWhenResumed) {
            loadFeed();
        }
    }

    /** The highlighted posts of the feed's object, which the feed shows first. */
    private void loadHighlightedPosts() {
        // Uses the feed's object id but takes the type from the ARG_POST_OBJECT_TYPE argument.
        // Without either value, no highlighted posts are requested.
        String objectId = getFeedRefObjectId();
        String objectType = getArguments() != null ? getArguments().getString(ARG_POST_OBJECT_TYPE) : null;
        if (objectId != null && objectType != null) {
            mViewModel.loadHighlightedPosts(objectId, objectType);
        }
    }

    private void onFeedChanged(LinkedHashMap<String, Toplink.NewsfeedObject> feed) {
        // The spinner and the progress row are cleared before the null check, so a failed load
        // still ends both.
        setRefreshing(false);
        mAdapter.setLoadingMore(false);
        // A failed load keeps what the list shows.
        if (feed == null) {
            return;
        }
        mAdapter.setData(arrayListToBeSetToAdapterFromPlainList(feed));
        feedValueUpdated(feed.isEmpty());
    }

    public ArrayList<Toplink.NewsfeedObject> getInitialData() {
        // With no cached feed, only the events header is placed, when shown. No empty-feed row is
        // added, since the feed has not arrived yet.
        LinkedHashMap<String, Toplink.NewsfeedObject> feed = mViewModel != null ? mViewModel.getFeed() : null;
        if (feed == null || feed.isEmpty()) {
            ArrayList<Toplink.NewsfeedObject> data = new ArrayList<>();
            if (displaysEventHeaderView()) {
                data.add(NewsfeedAdapter.EVENTS_HEADER);
            }
            return data;
        }
        return arrayListToBeSetToAdapterFromPlainList(feed);
    }

    /**
     * The list shown for a feed: the events header if any, the highlighted posts, then the other
     * posts in feed order; an empty feed shows the empty message.
     */
    public ArrayList<Toplink.NewsfeedObject> arrayListToBeSetToAdapterFromPlainList(LinkedHashMap<String, Toplink.NewsfeedObject> feedLinkedHashMap) {
        // Example: feed {a, b, c} with b highlighted gives [b, a, c], with the events header in
        // front when shown. The highlighted posts keep the view model's order, and the id filter
        // keeps b from appearing twice.
        ArrayList<Toplink.NewsfeedObject> data = new ArrayList<>();
        if (displaysEventHeaderView()) {
            data.add(NewsfeedAdapter.EVENTS_HEADER);
        }
        Set<String> highlightedIds = null;
        if (mViewModel != null) {
            data.addAll(mViewModel.getAllHighlightedPostsAsArrayList());
            highlightedIds = mViewModel.getAllHighlightedIDs();
        }
        for (Toplink.NewsfeedObject item : feedLinkedHashMap.values()) {
            if (highlightedIds == null || !highlightedIds.contains(item.getId())) {
                data.add(item);
            }
        }
        // The empty row is added only when both the feed and the highlighted posts are empty.
        // Without a view model, every feed item is shown and only the feed is checked.
        if (feedLinkedHashMap.isEmpty() && (mViewModel == null || mViewModel.getAllHighlightedPostsAsArrayList().isEmpty())) {
            data.add(Toplink.NewsfeedObject.Companion.getEMPTY_CONTENT());
        }
        return data;
    }

    @Override
    public void onRefresh() {
        // A pull runs the same load as the first one. When nothing can be loaded, the spinner the
        // gesture started is turned off right away.
        if (mViewModel != null && canLoadFeed() && displayFeedCondition()) {
            loadFeed();
        } else {
            setRefreshing(false);
        }
    }

    private void setRefreshing(boolean refreshing) {
        // The layout is looked up on each call because the fragment may have no view by the time a
        // background result arrives.
        View view = getView();
        SwipeRefreshLayout swipeLayout = view != null ? view.findViewById(R.id.swipe_layout) : null;
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Shows the "write a post" entry when the feed has a place to post to; it opens the composer,
     * whose result comes back to onActivityResult.
     */
    public void updateComposer() {
        View view = getView();
        View composerEntry = view != null ? view.findViewById(R.id.composer_fake_layout) : null;
        if (composerEntry == null) {
            return;
        }
        // The entry is set to GONE whenever posting is not allowed or the feed is not available.
        if (!composerAllowed() || !displayFeedCondition()) {
            composerEntry.setVisibility(View.GONE);
            return;
        }
        composerEntry.setVisibility(View.VISIBLE);
        ImageView avatar = view.findViewById(R.id.composer_avatar);
        User user = User.getCurrent();
        if (avatar != null && user != null) {
            ImageUtils.loadParticipantImage(user.getPhotoUrl(), avatar);
        }
        composerEntry.setOnClickListener(v -> {
            // Arguments are read at click time, and each field is null when the fragment has no
            // arguments.
            Bundle args = getArguments();
            ToplinkComposer composer = ToplinkComposer.Companion.newInstance(
                    args != null ? args.getString(ARG_POST_OBJECT_ID) : null,
                    args != null ? args.getString(ARG_POST_OBJECT_TYPE) : null,
                    args != null ? args.getString(ARG_POST_OBJECT_NAME) : null);
            showComposer(composer);
        });
    }

    private void showComposer(ToplinkComposer composer) {
        // The request code routes the composer's result back to onActivityResult here. Outside
        // MainActivity the composer is not shown.
        composer.setTargetFragment(this, REQUEST_CODE_COMPOSER);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showFragment(composer, ToplinkActivity.Companion.getCOMPOSER_TAG(), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The download result is passed on as it arrives, null data included; the composer and
        // insight areas results are used only when they carry data.
        if (requestCode == REQUEST_CODE_DOWNLOAD) {
            BaseLibraryFragment.openDownloadedFile(this, data);
        } else if (data != null && requestCode == REQUEST_CODE_COMPOSER) {
            suggestInsightAreasOrPost(data);
        } else if (data != null && requestCode == REQUEST_CODE_INSIGHT_AREAS) {
            // Topics were already chosen on the insight areas screen, so the post goes out without
            // asking the classifier again.
            post(data);
        }
    }

    /**
     * A new post that shares a link first goes to the insight areas screen when the classifier
     * finds topics for it; everything else is posted at once.
     */
    private void suggestInsightAreasOrPost(final Intent data) {
        final String pointId = data.getStringExtra(ARG_POST_POINT_ID);
        final String link = data.getStringExtra(ARG_POST_LINK);
        // An edit, which has pointId set, or a post without a link skips the classifier.
        if (pointId != null || link == null || mViewModel == null) {
            post(data);
            return;
        }
        // The classifier call blocks, so it runs through executeAsync. The time is sent in whole
        // seconds; for example, 12345 ms becomes "12".
        mViewModel.executeAsync(() -> {
            Toplink.Topic[] topics = null;
            try {
                topics = ToplinkServiceManager.getInstance().postArticleToClassifierToGetAnyRelevantTopics(
                        link, data.getStringExtra(ARG_POST_MESSAGE), String.valueOf(System.currentTimeMillis() / 1000));
            } catch (Exception e) {
                // A failure leaves topics null, which falls back to posting directly below.
                Utils.printStackTrace(e);
            }
            final Toplink.Topic[] foundTopics = topics;
            runOnUiThread(() -> {
                // When no topics are found, the post goes out unchanged.
                if (foundTopics == null || foundTopics.length == 0) {
                    post(data);
                    return;
                }
                // Missing extras become empty strings, and missing mentions become an empty array,
                // before they are handed to ShowInsightAreas.
                Hashtable<String, String>[] mentions = getMentions(data);
                new ShowInsightAreas(foundTopics,
                        mentions != null ? mentions : newMentionsArray(0),
                        nonNull(data.getStringExtra(ARG_POST_OBJECT_ID)),
                        nonNull(data.getStringExtra(ARG_POST_OBJECT_TYPE)),
                        nonNull(data.getStringExtra(ARG_POST_OBJECT_NAME)),
                        "",
                        nonNull(data.getStringExtra(ARG_POST_MESSAGE)),
                        link,
                        data.getBooleanExtra(ARG_ADVERTISE_ARTICLE, false),
                        this, this).invoke();
            });
        });
    }

    /** Sends a new or edited post, then reloads the feed. */
    private void post(final Intent data) {
        if (mViewModel == null) {
            return;
        }
        final String objectId = data.getStringExtra(ARG_POST_OBJECT_ID);
        final String objectType = data.getStringExtra(ARG_POST_OBJECT_TYPE);
        // An empty point id is passed on as null, the same as no id at all.
        final String pointId = TextUtils.isEmpty(data.getStringExtra(ARG_POST_POINT_ID)) ? null : data.getStringExtra(ARG_POST_POINT_ID);
        final String message = data.getStringExtra(ARG_POST_MESSAGE);
        final String link = data.getStringExtra(ARG_POST_LINK);
        final Uri photoUri = data.getParcelableExtra(ARG_POST_PHOTO_URI);
        final Hashtable<String, String>[] mentions = getMentions(data);
        final boolean advertise = data.getBooleanExtra(ARG_ADVERTISE_ARTICLE, false);
        // The spinner covers the upload and is stopped on the UI thread whatever the outcome.
        setRefreshing(true);
        mViewModel.executeAsync(() -> {
            boolean success = false;
            try {
                // A null response from the service counts as a failure, as does an exception.
                success = ToplinkServiceManager.getInstance().postNewPointOrEditPoint(objectId, objectType, pointId,
                        message, photoUri, link, mentions, advertise) != null;
            } catch (Exception e) {
                Utils.printStackTrace(e);
            }
            final boolean posted = success;
            runOnUiThread(() -> {
                setRefreshing(false);
                if (posted) {
                    new InitFeedSecondAction(this).invoke();
                } else {
                    showError();
                }
            });
        });
    }

    /**
     * Sends the reply written in a ToplinkReplyComposer under this fragment.
     */
    public void restartLoaderToReplyToPointFromIntent(Intent intent) {
        if (mViewModel == null) {
            return;
        }
        final String pointId = intent.getStringExtra(ARG_POST_POINT_ID);
        final String message = intent.getStringExtra(ARG_POST_MESSAGE);
        final String link = intent.getStringExtra(ARG_POST_LINK);
        final Uri photoUri = intent.getParcelableExtra(ARG_POST_PHOTO_URI);
        final Hashtable<String, String>[] mentions = getMentions(intent);
        // Unlike post, no spinner is shown. On success the whole feed reloads through
        // refreshDataAndUiAfterReplyingToPoint.
        mViewModel.executeAsync(() -> {
            boolean success = false;
            try {
                success = ToplinkServiceManager.getInstance().postPointReply(pointId, message, photoUri, link, mentions) != null;
            } catch (Exception e) {
                Utils.printStackTrace(e);
            }
            final boolean replied = success;
            runOnUiThread(() -> {
                if (replied) {
                    refreshDataAndUiAfterReplyingToPoint();
                } else {
                    showError();
                }
            });
        });
    }

    public void refreshDataAndUiAfterReplyingToPoint() {
        // Reloads the feed and the highlighted posts together, through the same path as a pull to
        // refresh.
        onRefresh();
    }

    /**
     * Called once the server took a like or its removal; the post is already updated in place.
     */
    public void refreshUiOrDataAfterLikedUnlikedPoint(String pointId, boolean wasLiked, boolean isMainPoint) {
        // Only the row is redrawn, since setLiked already changed the post in place.
        int position = mAdapter.positionOf(pointId);
        if (position >= 0) {
            mAdapter.notifyItemChanged(position);
        }
    }

    public void refreshDataAndUIAfterDeletedPoint(String pointId) {
        if (mViewModel != null) {
            // The id is dropped from both view-model collections first, so a later rebuild from
            // the cache does not bring the post back. The row is then removed in place without a
            // full rebind.
            mViewModel.removeIdFromHighligtedPosts(pointId);
            mViewModel.removeFeedItem(pointId);
        }
        int position = mAdapter.positionOf(pointId);
        if (position >= 0) {
            mAdapter.getData().remove(position);
            mAdapter.notifyItemRemoved(position);
        }
    }

    /** The faces of those who liked a post; only the discussion screen shows them. */
    public void configureLikesFacesView(View rootView, Toplink.Point point) {
        // Hidden by default; an override can fill the view for the point.
        rootView.setVisibility(View.GONE);
    }

    public void onNumberOfLikesClick(Toplink.Point point) {
        // Opens the list of members who liked the post in the detail pane.
        showDetail(TLLikesListFragment.Companion.newInstance(point.getId()));
    }

    /**
     * The options of a post: edit and delete for its author, pin and unpin for managers, copy for
     * everyone.
     */
    protected void showVActionButtonOptionsDialog(final Toplink.Discussion discussion, final String pointId,
                                                  final String pointDescription, boolean isEditable) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The dialog reports the chosen index, so the string ids are kept in a list in the order
        // they are shown. Example: an editable post with no pin actions gives [edit, delete,
        // copy], and index 2 maps to copy.
        final ArrayList<Integer> options = new ArrayList<>();
        if (isEditable) {
            options.add(R.string.edit);
            options.add(R.string.delete);
        }
        if (hasHighlightActionForDiscussion(discussion)) {
            options.add(R.string.pin);
        }
        if (hasRemoveHighlightActionForDiscussion(discussion)) {
            options.add(R.string.unpin);
        }
        options.add(android.R.string.copy);
        CharSequence[] titles = new CharSequence[options.size()];
        for (int i = 0; i < options.size(); i++) {
            titles[i] = getString(options.get(i));
        }
        new AlertDialog.Builder(context)
                .setItems(titles, (dialog, which) -> {
                    int option = options.get(which);
                    if (option == R.string.edit) {
                        // Edit opens the composer in editing mode for the post's container;
                        // without a container, its id, type and name are null.
                        Toplink.Container container = discussion.getContainer();
                        showComposer(ToplinkComposer.Companion.newInstanceForEditingMode(discussion,
                                container != null ? container.getId() : null,
                                container != null ? container.getTypeAlsoUsedForCiEndpoint() : null,
                                container != null ? container.getName() : null));
                    } else if (option == R.string.delete) {
                        confirmDelete(pointId);
                    } else if (option == R.string.pin || option == R.string.unpin) {
                        // Pin and unpin share one path, which is told the direction.
                        changeHighlight(pointId, option == R.string.pin);
                    } else {
                        // Copy is the only option left for this branch. The clip carries the post
                        // text and link, with no label.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, pointDescription));
                    }
                })
                .show();
    }

    private void confirmDelete(final String pointId) {
        // requireContext throws if the fragment is detached. The delete itself runs off the UI
        // thread once OK is pressed.
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.delete)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mViewModel.executeAsync(() -> {
                    boolean success = false;
                    try {
                        // Success means deletePoint returned without throwing.
                        ToplinkServiceManager.getInstance().deletePoint(pointId);
                        success = true;
                    } catch (Exception e) {
                        Utils.printStackTrace(e);
                    }
                    final boolean deleted = success;
                    runOnUiThread(() -> {
                        if (deleted) {
                            refreshDataAndUIAfterDeletedPoint(pointId);
                        } else {
                            showError();
                        }
                    });
                }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void changeHighlight(final String pointId, final boolean highlight) {
        // Pin and unpin run in the background; success means the service call did not throw.
        mViewModel.executeAsync(() -> {
            boolean success = false;
            try {
                if (highlight) {
                    ToplinkServiceManager.getInstance().highlightPoint(pointId);
                } else {
                    ToplinkServiceManager.getInstance().removeHighlightPoint(pointId);
                }
                success = true;
            } catch (Exception e) {
                Utils.printStackTrace(e);
            }
            final boolean changed = success;
            runOnUiThread(() -> {
                if (!changed) {
                    showError();
                    return;
                }
                // After an unpin, the id leaves the local highlighted set at once. In both cases
                // the highlighted posts are then requested again, and the highlighted-points
                // observer rebuilds the list.
                if (!highlight) {
                    mViewModel.removeIdFromHighligtedPosts(pointId);
                }
                loadHighlightedPosts();
            });
        });
    }

    /** Likes or unlikes at once and sends it; a failure puts the post back as it was. */
    void toggleLike(final Toplink.Discussion discussion) {
        final Toplink.Point point = discussion.getPoint();
        // Posts without a point cannot be liked, and nothing is sent before the view model exists.
        if (point == null || mViewModel == null) {
            return;
        }
        final boolean like = !point.getLiked();
        // The row changes before the request, so the tap shows at once. Example: 3 likes and not
        // liked becomes 4 and liked; if the call fails, setLiked with the opposite value brings it
        // back to 3 and not liked.
        setLiked(point, like);
        final String pointId = point.getId();
        // A discussion with no parent point is a top-level post rather than a reply.
        final boolean isMainPoint = discussion.getParent_point() == null;
        mViewModel.executeAsync(() -> {
            boolean success = false;
            try {
                if (like) {
                    ToplinkServiceManager.getInstance().likePoint(pointId);
                } else {
                    ToplinkServiceManager.getInstance().dislikePoint(pointId);
                }
                success = true;
            } catch (Exception e) {
                Utils.printStackTrace(e);
            }
            final boolean sent = success;
            runOnUiThread(() -> {
                if (sent) {
                    refreshUiOrDataAfterLikedUnlikedPoint(pointId, like, isMainPoint);
                } else {
                    setLiked(point, !like);
                    showError();
                }
            });
        });
    }

    private void setLiked(Toplink.Point point, boolean liked) {
        point.setLiked(liked);
        // The count never goes below zero: unliking a post that shows 0 leaves 0.
        point.setLikes(Math.max(0, point.getLikes() + (liked ? 1 : -1)));
        int position = mAdapter.positionOf(point.getId());
        if (position >= 0) {
            mAdapter.notifyItemChanged(position);
        }
    }

    void openFileAttachment(Toplink.Attachment attachment) {
        // Falls back to the thumbnail URL when there is no full URL. The extension is the text
        // after the last dot of the title: "report.final.pdf" gives "pdf", and a title without a
        // dot gives null.
        String url = attachment.getUrl() != null ? attachment.getUrl() : attachment.getThumbnail_url();
        String title = attachment.getTitle();
        String extension = title != null && title.contains(".") ? title.substring(title.lastIndexOf('.') + 1) : null;
        FileDownloaderDialogFragment dialog = new FileDownloaderDialogFragment(url, extension);
        // The dialog's result comes back to onActivityResult with REQUEST_CODE_DOWNLOAD.
        dialog.setTargetFragment(this, REQUEST_CODE_DOWNLOAD);
        new ShowFilePreview(dialog, this).invoke();
    }

    void showDetail(Fragment fragment) {
        // Only MainActivity can show a detail; in any other activity the call does nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showDetail(fragment, false);
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // Background results come here. Nothing runs if the activity is gone, and isAdded is
        // checked again on the UI thread because the fragment may be removed while the work or the
        // posted runnable waits.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded()) {
                    runnable.run();
                }
            });
        }
    }

    private void showError() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, R.string.action_error, Toast.LENGTH_LONG).show();
        }
    }

    private static String nonNull(String value) {
        // Turns a missing intent extra into an empty string for ShowInsightAreas.
        return value != null ? value : "";
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, String>[] newMentionsArray(int size) {
        // Java cannot create a generic array directly, so a raw Hashtable array is made and cast.
        return (Hashtable<String, String>[]) new Hashtable[size];
    }

    /** The composers send the mentions as a list or an array of id/name/type tables. */
    @SuppressWarnings("unchecked")
    private static Hashtable<String, String>[] getMentions(Intent data) {
        // Either form is turned into an array; for example, a list of two tables gives an array of
        // two. Anything else, including a missing extra, gives null.
        Serializable mentions = data.getSerializableExtra(ARG_POST_MENTIONS);
        if (mentions instanceof Hashtable[]) {
            return (Hashtable<String, String>[]) mentions;
        }
        if (mentions instanceof Collection) {
            return ((Collection<Hashtable<String, String>>) mentions).toArray(newMentionsArray(0));
        }
        return null;
    }

    /**
     * The rows of a feed: posts and articles, and the marker rows (events header, empty feed, feed
     * not available, "be the first to reply", loading more).
     */
    public static class NewsfeedAdapter extends RecyclerViewArrayListAdapter<Toplink.NewsfeedObject, RecyclerView.ViewHolder> {

        public static final String ARG_SHOW_FEED = NewsfeedAdapter.class.getName() + ".showFeed";

        /**
         * Marker rows are found by identity, not equals, so these shared instances must be the
         * ones placed in the list. EVENTS_HEADER is package visible so the fragment can place it;
         * PROGRESS is added and removed only by setLoadingMore.
         */
        static final Toplink.NewsfeedObject EVENTS_HEADER = new Marker();
        private static final Toplink.NewsfeedObject PROGRESS = new Marker();

        /**
         * Each value picks a layout in onCreateViewHolder and a bind path in onBindViewHolder.
         */
        private static final int TYPE_DISCUSSION = 0;
        private static final int TYPE_ARTICLE = 1;
        private static final int TYPE_EMPTY = 2;
        private static final int TYPE_NOT_AVAILABLE = 3;
        private static final int TYPE_FIRST_REPLY = 4;
        private static final int TYPE_PROGRESS = 5;
        private static final int TYPE_EVENTS_HEADER = 6;

        private final BaseNewsfeedFragment mFragment;
        /**
         * Applied to each post's text in bindDiscussion; setMaxLinesPerPoint rebinds every row.
         */
        private int mMaxLinesPerPoint = 6;
        private boolean mShowDiscussionHeader = true;
        private boolean mLoadingMore = false;
        /**
         * Never null, because setEvents replaces a null list with an empty one.
         */
        private ArrayList<Toplink.BaseEvent> mEvents = new ArrayList<>();

        public NewsfeedAdapter(ArrayList<Toplink.NewsfeedObject> data, BaseNewsfeedFragment fragment) {
            super(data);
            mFragment = fragment;
        }

        public static Toplink.Attachment getImageAttachment(Toplink.Attachment[] attachments) {
            return findAttachment(attachments, true);
        }

        public static Toplink.Attachment getFileAttachment(Toplink.Attachment[] attachments) {
            return findAttachment(attachments, false);
        }

        /**
         * Returns the first attachment whose MIME type starts with image/ when image is true, or
         * the first with any other type when it is false; attachments with no MIME type are
         * skipped. Example: [a PDF as application/pdf, a photo as image/jpeg] gives the photo as
         * the image and the PDF as the file.
         */
        private static Toplink.Attachment findAttachment(Toplink.Attachment[] attachments, boolean image) {
            if (attachments == null) {
                return null;
            }
            for (Toplink.Attachment attachment : attachments) {
                String mimeType = attachment.getMimetype();
                if (mimeType != null && mimeType.startsWith("image/") == image) {
                    return attachment;
                }
            }
            return null;
        }

        public void setMaxLinesPerPoint(int maxLines) {
            mMaxLinesPerPoint = maxLines;
            notifyDataSetChanged();
        }

        /** Whether a post shows where it was posted, after its author. */
        public void showDiscussionHeader(boolean show) {
            mShowDiscussionHeader = show;
            notifyDataSetChanged();
        }

        public void addBeTheFirstToReplyIfNeeded(int numberOfReplies) {
            Toplink.Discussion firstReply = Toplink.Discussion.Companion.getEMPTY_CONTENT();
            // Adds the row only for zero replies and only once, since contains finds the shared
            // instance. It goes at the end, after the posts.
            if (numberOfReplies == 0 && getData() != null && !getData().contains(firstReply)) {
                getData().add(firstReply);
                notifyItemInserted(getData().size() - 1);
            }
        }

        void setEvents(ArrayList<Toplink.BaseEvent> events) {
            mEvents = events != null ? events : new ArrayList<>();
            // Only the header row is redrawn, and only if it is in the list.
            int position = getData() != null ? getData().indexOf(EVENTS_HEADER) : -1;
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }

        boolean isLoadingMore() {
            return mLoadingMore;
        }

        void setLoadingMore(boolean loadingMore) {
            // Repeating the current value does nothing, so the progress row is never added twice.
            if (mLoadingMore == loadingMore || getData() == null) {
                return;
            }
            mLoadingMore = loadingMore;
            if (loadingMore) {
                getData().add(PROGRESS);
            } else {
                getData().remove(PROGRESS);
            }
            notifyDataSetChanged();
        }

        /**
         * Linear search by id. Marker rows have null ids and never match, so -1 means the post is
         * not in the list.
         */
        int positionOf(String pointId) {
            if (pointId == null || getData() == null) {
                return -1;
            }
            for (int i = 0; i < getData().size(); i++) {
                if (pointId.equals(getData().get(i).getId())) {
                    return i;
                }
            }
            return -1;
        }

        public void onUrlPreviewClick(Toplink.Discussion discussion, String url) {
            if (url != null) {
                mFragment.showDetail(WebViewFragment.Companion.newInstance(url));
            }
        }

        public void onAuthorClick(Toplink.Member author) {
            new NavigateAuthor(author, mFragment).invoke();
        }

        @Override
        public int getItemViewType(int position) {
            // Order matters: the shared marker rows are checked by identity first, then articles,
            // and anything else is treated as a discussion.
            Toplink.NewsfeedObject item = getData().get(position);
            if (item == EVENTS_HEADER) return TYPE_EVENTS_HEADER;
            if (item == PROGRESS) return TYPE_PROGRESS;
            if (item == Toplink.NewsfeedObject.Companion.getEMPTY_CONTENT()) return TYPE_EMPTY;
            if (item == Toplink.NewsfeedObject.Companion.getNOT_AVAILABLE_FOR_YOU_FEED()) return TYPE_NOT_AVAILABLE;
            if (item == Toplink.Discussion.Companion.getEMPTY_CONTENT()) return TYPE_FIRST_REPLY;
            if (item instanceof Toplink.Article) return TYPE_ARTICLE;
            return TYPE_DISCUSSION;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case TYPE_EVENTS_HEADER:
                    return new EventsHeaderViewHolder(inflater.inflate(R.layout.newsfeed_events_header, parent, false));
                case TYPE_PROGRESS:
                    return new ProgressViewHolder(inflater.inflate(R.layout.progress, parent, false));
                case TYPE_EMPTY:
                case TYPE_NOT_AVAILABLE:
                    View emptyView = inflater.inflate(R.layout.empty_feed_view, parent, false);
                    // The empty and not-available rows share this layout and differ only in text
                    // and click. The view is made visible here.
                    emptyView.setVisibility(View.VISIBLE);
                    return new EmptyContentViewHolder(emptyView);
                case TYPE_FIRST_REPLY:
                    return new RecyclerViewArrayListAdapter.ViewHolder(inflater.inflate(R.layout.newsfeed_first_reply_item, parent, false));
                case TYPE_ARTICLE:
                    return new ArticleViewHolder(inflater.inflate(R.layout.newsfeed_article_item, parent, false));
                default:
                    return new DiscussionViewHolder(inflater.inflate(R.layout.newsfeed_discussion_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every branch sets or clears its listeners, because holders are reused for other rows
            // of the same type.
            Toplink.NewsfeedObject item = getData().get(position);
            switch (getItemViewType(position)) {
                case TYPE_EVENTS_HEADER:
                    ((EventsHeaderViewHolder) holder).bind(mEvents);
                    break;
                case TYPE_EMPTY:
                    ((EmptyContentViewHolder) holder).getTextView().setText(mFragment.getEmptyContentMessage());
                    holder.itemView.setOnClickListener(v -> mFragment.onEmptyContentClick());
                    break;
                case TYPE_NOT_AVAILABLE:
                    ((EmptyContentViewHolder) holder).getTextView().setText(R.string.feed_not_available);
                    holder.itemView.setOnClickListener(null);
                    break;
                case TYPE_FIRST_REPLY:
                    holder.itemView.setOnClickListener(v -> mFragment.onDiscussionReplyClick((Toplink.Discussion) item));
                    break;
                case TYPE_ARTICLE:
                    bindArticle((ArticleViewHolder) holder, (Toplink.Article) item);
                    break;
                case TYPE_DISCUSSION:
                    // An item given this type that is not a Discussion is left unbound.
                    if (item instanceof Toplink.Discussion) {
                        bindDiscussion((DiscussionViewHolder) holder, (Toplink.Discussion) item);
                    }
                    break;
                default:
            }
        }

        private void bindArticle(ArticleViewHolder holder, Toplink.Article article) {
            holder.title.setText(article.getName());
            holder.publisher.setText(article.getPublisher());
            // The thumbnail is preferred over the full image.
            ImageUtils.loadImage(article.getImage_thumbnail() != null ? article.getImage_thumbnail() : article.getImage(),
                    holder.image, R.drawable.placeholder_background_image);
            holder.itemView.setOnClickListener(v -> mFragment.showDetail(
                    ArticleDetailsFragment.Companion.newInstance(mFragment.getContext(), article, mFragment.getOrigin())));
        }

        private void bindDiscussion(DiscussionViewHolder holder, Toplink.Discussion discussion) {
            Toplink.Point point = discussion.getPoint();
            Toplink.Member author = discussion.getAuthor();

            // Author, then where it was posted.
            SpannableStringBuilder header = new SpannableStringBuilder();
            // The author span covers the whole name. With no author, the avatar, its click and the
            // position are cleared, since the holder may have shown another post.
            if (author != null) {
                header.append(author.getName() != null ? author.getName() : "");
                header.setSpan(new NewsfeedAuthorSpan(discussion, this, holder.name.getCurrentTextColor()),
                        0, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ImageUtils.loadParticipantImage(author.getThumbnail_url() != null ? author.getThumbnail_url() : author.getPhoto_url(), holder.avatar);
                holder.avatar.setOnClickListener(v -> onAuthorClick(author));
                holder.position.setText(author.getPosition());
            } else {
                ImageUtils.loadParticipantImage(null, holder.avatar);
                holder.avatar.setOnClickListener(null);
                holder.position.setText(null);
            }
            final Toplink.Container container = discussion.getContainer();
            // The container is appended after a three-character separator, so its span starts at
            // start + 3 and covers only the name. Only communities get a clickable name.
            if (mShowDiscussionHeader && container != null && container.getName() != null) {
                int start = header.length();
                header.append(" \u25B8 ").append(container.getName());
                if (container instanceof Toplink.Community) {
                    header.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            new NavigateDiscussionContainer(container, mFragment).invoke();
                        }
                    }, start + 3, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            holder.name.setText(header);
            // LinkMovementMethod is what lets the ClickableSpans in the header receive taps.
            holder.name.setMovementMethod(LinkMovementMethod.getInstance());
            // The point time is in seconds and is scaled to milliseconds for formatInterval.
            holder.time.setText(point != null ? Utils.formatInterval(System.currentTimeMillis(), point.getTime() * 1000) : null);

            // The pin mark shows for a post the server marks as pinned by a manager, or for one in
            // the feed's highlighted set.
            boolean pinned = Boolean.TRUE.equals(discussion.isPinnedByManager()) || mFragment.isPointHighlighted(discussion.getId());
            holder.pinned.setVisibility(pinned ? View.VISIBLE : View.GONE);

            // Text with its mentions and links.
            holder.text.setText(point != null ? formatPointText(point, discussion) : null);
            holder.text.setMovementMethod(LinkMovementMethod.getInstance());
            holder.text.setMaxLines(mMaxLinesPerPoint);

            bindAttachments(holder, discussion, point);

            // Likes and replies.
            int likes = point != null ? point.getLikes() : 0;
            holder.likeButton.setSelected(point != null && point.getLiked());
            holder.likeButton.setOnClickListener(v -> mFragment.toggleLike(discussion));
            holder.likesCount.setText(String.valueOf(likes));
            // The likes count opens the list of likers only when there is at least one like;
            // otherwise its listener is cleared.
            holder.likesCount.setOnClickListener(likes > 0 ? v -> mFragment.onNumberOfLikesClick(point) : null);
            holder.replyButton.setOnClickListener(v -> mFragment.onDiscussionReplyClick(discussion));
            // Reply counts are hidden on replies and in feeds that show every reply. Elsewhere,
            // tapping the count opens the post, as the row itself does.
            if (mFragment.displaysAllReplies() || discussion.getParent_point() != null) {
                holder.repliesCount.setVisibility(View.GONE);
            } else {
                holder.repliesCount.setVisibility(View.VISIBLE);
                holder.repliesCount.setText(String.valueOf(discussion.getNumber_of_replies()));
                holder.repliesCount.setOnClickListener(v -> mFragment.onDiscussionItemClick(discussion));
            }
            // The likes faces are offered only for top-level posts that have a point.
            if (point != null && discussion.getParent_point() == null) {
                mFragment.configureLikesFacesView(holder.likesFaces, point);
            } else {
                holder.likesFaces.setVisibility(View.GONE);
            }

            // The text copied by the options dialog: the post text, then the link on its own line.
            String description = point != null && point.getPoint() != null ? point.getPoint() : "";
            if (point != null && point.getLink() != null) {
                description += "\n" + point.getLink();
            }
            final String pointDescription = description;
            holder.optionsButton.setOnClickListener(v -> {
                User user = User.getCurrent();
                // Whether the post can be edited is decided when the button is tapped, against the
                // current user at that time.
                boolean isEditable = author != null && user != null && author.getId() != null && author.getId().equals(user.getId());
                if (discussion.getId() != null) {
                    mFragment.showVActionButtonOptionsDialog(discussion, discussion.getId(), pointDescription, isEditable);
                }
            });
            holder.itemView.setOnClickListener(v -> mFragment.onDiscussionItemClick(discussion));
            // Returning true consumes the long press, so no click follows it.
            holder.itemView.setOnLongClickListener(v -> {
                mFragment.onDiscussionItemLongClick(discussion);
                return true;
            });
        }

        /**
         * Mentions are written as @[name] in the text and become links to the member or
         * community; web addresses become links too.
         */
        private CharSequence formatPointText(Toplink.Point point, Toplink.Discussion discussion) {
            // Each @[name] token is replaced by the bare name and covered by a clickable span.
            // Example: "see @[Design team] now" becomes "see Design team now", with the span over
            // positions 4 to 15. The text is searched again after each replacement because it gets
            // shorter, and the search resumes after the inserted name.
            SpannableStringBuilder text = new SpannableStringBuilder(point.getPoint() != null ? point.getPoint() : "");
            Toplink.Mention[] mentions = point.getMentions();
            if (mentions != null) {
                for (final Toplink.Mention mention : mentions) {
                    // A mention without a name has no token to find and is skipped.
                    if (mention.getName() == null) continue;
                    String token = "@[" + mention.getName() + "]";
                    int start = text.toString().indexOf(token);
                    while (start >= 0) {
                        text.replace(start, start + token.length(), mention.getName());
                        text.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                onMentionClick(mention);
                            }
                        }, start, start + mention.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        start = text.toString().indexOf(token, start + mention.getName().length());
                    }
                }
            }
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            while (matcher.find()) {
                String url = matcher.group();
                if (!url.startsWith("http")) {
                    url = "https://" + url;
                }
                text.setSpan(new NewsfeedUrlSpan(url, this, discussion), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return text;
        }

        private void onMentionClick(Toplink.Mention mention) {
            // Only the type "community" goes to the community. Any other type opens as a member
            // built from the mention's id, name and thumbnail, with the name used for both name
            // fields.
            if ("community".equals(mention.getType())) {
                new NavigateMentionCommunity(mention, mFragment).invoke();
            } else {
                Toplink.Member member = new Toplink.Member();
                member.setId(mention.getId());
                member.setName(mention.getName());
                member.setFull_name(mention.getName());
                member.setThumbnail_url(mention.getThumbnail_url());
                new NavigateMentionMember(member, mFragment).invoke();
            }
        }

        private void bindAttachments(DiscussionViewHolder holder, final Toplink.Discussion discussion, Toplink.Point point) {
            // Each kind of attachment sets its view to VISIBLE or GONE on every bind, since the
            // holder may be reused from a post that had one.
            final Toplink.Attachment image = getImageAttachment(discussion.getAttachments());
            if (image != null) {
                holder.imageAttachment.setVisibility(View.VISIBLE);
                ImageUtils.loadImage(image.getThumbnail_url(), holder.imageAttachment, R.drawable.placeholder_background_image);
                holder.imageAttachment.setOnClickListener(v -> mFragment.showDetail(
                        DiscussionAttachmentDetailFragment.newInstance(image.getUrl() != null ? image.getUrl() : image.getThumbnail_url())));
            } else {
                holder.imageAttachment.setVisibility(View.GONE);
            }

            final Toplink.Attachment file = getFileAttachment(discussion.getAttachments());
            if (file != null) {
                holder.fileContainer.setVisibility(View.VISIBLE);
                holder.fileTitle.setText(file.getTitle());
                holder.fileContainer.setOnClickListener(v -> mFragment.openFileAttachment(file));
            } else {
                holder.fileContainer.setVisibility(View.GONE);
            }

            // Shows the first content entry of the project MIME type whose body really is a
            // Project; any others are ignored.
            Toplink.Point.Content projectContent = null;
            if (point != null && point.getContent() != null) {
                for (Toplink.Point.Content content : point.getContent()) {
                    if (Toplink.Point.Content.MIME_TYPE_PROJECT.equals(content.getMime_type()) && content.getBody() instanceof Toplink.Project) {
                        projectContent = content;
                        break;
                    }
                }
            }
            if (projectContent != null) {
                final Toplink.Point.Content content = projectContent;
                Toplink.Project project = (Toplink.Project) content.getBody();
                holder.projectContainer.setVisibility(View.VISIBLE);
                holder.projectTitle.setText(project.getTitle());
                holder.projectSubtitle.setText(project.getOrganizers());
                ImageUtils.loadImage(project.getPhotoUrlToLoadIfAny(), holder.projectImage, R.drawable.placeholder_background_image);
                holder.projectContainer.setOnClickListener(v -> new OpenProjectAttachment(content, mFragment, discussion).invoke());
            } else {
                holder.projectContainer.setVisibility(View.GONE);
            }

            final String link = point != null ? point.getLink() : null;
            // The link preview shows only when there is no image attachment, so a post never shows
            // both.
            if (link != null && image == null) {
                holder.urlContainer.setVisibility(View.VISIBLE);
                holder.urlTitle.setText(link);
                holder.urlContainer.setOnClickListener(v -> onUrlPreviewClick(discussion, link));
            } else {
                holder.urlContainer.setVisibility(View.GONE);
            }
        }

        /** A row that only marks a place in the list. */
        private static class Marker implements Toplink.NewsfeedObject {
            @Override
            public String getDateStringForFeedGrouping() {
                return null;
            }

            @Override
            public String getId() {
                return null;
            }

            @Override
            public String getName() {
                return null;
            }
        }

        /**
         * Looks up each view once per holder. bindDiscussion and bindAttachments fill these
         * fields.
         */
        static class DiscussionViewHolder extends RecyclerView.ViewHolder {
            final ImageView avatar;
            final TextView name;
            final TextView position;
            final TextView time;
            final View pinned;
            final TextView text;
            final ImageView imageAttachment;
            final View fileContainer;
            final TextView fileTitle;
            final View projectContainer;
            final ImageView projectImage;
            final TextView projectTitle;
            final TextView projectSubtitle;
            final View urlContainer;
            final TextView urlTitle;
            final View likeButton;
            final TextView likesCount;
            final View replyButton;
            final TextView repliesCount;
            final View likesFaces;
            final View optionsButton;

            DiscussionViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.discussion_avatar);
                name = itemView.findViewById(R.id.discussion_name);
                position = itemView.findViewById(R.id.discussion_position);
                time = itemView.findViewById(R.id.discussion_time);
                pinned = itemView.findViewById(R.id.discussion_pinned);
                text = itemView.findViewById(R.id.discussion_point);
                imageAttachment = itemView.findViewById(R.id.discussion_attachment_preview);
                fileContainer = itemView.findViewById(R.id.discussion_file_attachment_container);
                fileTitle = itemView.findViewById(R.id.discussion_file_attachment_title);
                projectContainer = itemView.findViewById(R.id.discussion_project_preview_container);
                projectImage = itemView.findViewById(R.id.discussion_project_preview_image);
                projectTitle = itemView.findViewById(R.id.discussion_project_preview_title);
                projectSubtitle = itemView.findViewById(R.id.discussion_project_preview_subtitle);
                urlContainer = itemView.findViewById(R.id.discussion_url_preview_container);
                urlTitle = itemView.findViewById(R.id.discussion_url_preview_title);
                likeButton = itemView.findViewById(R.id.discussion_like_button);
                likesCount = itemView.findViewById(R.id.discussion_likes_count);
                replyButton = itemView.findViewById(R.id.discussion_reply_button);
                repliesCount = itemView.findViewById(R.id.discussion_replies_count);
                likesFaces = itemView.findViewById(R.id.discussion_likes_faces_container);
                optionsButton = itemView.findViewById(R.id.discussion_options_button);
            }
        }

        /**
         * Holds the three views of an article row that bindArticle fills.
         */
        static class ArticleViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;
            final TextView publisher;

            ArticleViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.article_image);
                title = itemView.findViewById(R.id.article_title);
                publisher = itemView.findViewById(R.id.article_publisher);
            }
        }

        /** The user's coming events, side by side above the posts. */
        class EventsHeaderViewHolder extends RecyclerView.ViewHolder {
            /**
             * The holder is an inner class, so it can reach the adapter's mFragment to open
             * events.
             */
            final RecyclerView events;

            EventsHeaderViewHolder(View itemView) {
                super(itemView);
                events = itemView.findViewById(R.id.newsfeed_events_list);
                events.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            }

            void bind(ArrayList<Toplink.BaseEvent> eventList) {
                // An empty event list hides the whole header row. A new adapter is set on each
                // bind.
                itemView.setVisibility(eventList.isEmpty() ? View.GONE : View.VISIBLE);
                events.setAdapter(new FeedHorizontalEventsAdapter(eventList) {
                    @Override
                    public void onEventClick(@NonNull Toplink.BaseEvent event) {
                        openEvent(event);
                    }

                    @Override
                    public void onActionButtonOnEventCardClick(@NonNull Toplink.BaseEvent event) {
                        openEvent(event);
                    }
                });
            }

            /**
             * Only a Toplink.Event opens its details; other BaseEvent kinds do nothing.
             */
            private void openEvent(Toplink.BaseEvent event) {
                if (event instanceof Toplink.Event) {
                    mFragment.showDetail(EventDetailsFragment.Companion.newInstance(event.getId(), event.getEnglishName(), event.photoUrl()));
                }
            }
        }

        /**
         * An event card; the action button shows only where the card offers one.
         */
        public static class EventCardViewHolder extends RecyclerView.ViewHolder {
            /**
             * Stored for the binding code to read back through getEvent.
             */
            private Toplink.BaseEvent event;
            private final View theCardContainer;
            private final TextView name;
            private final TextView date;
            private final ImageView image;

            public EventCardViewHolder(View itemView, boolean showActionButton) {
                super(itemView);
                theCardContainer = itemView.findViewById(R.id.test_event_card_container);
                name = itemView.findViewById(R.id.test_event_name);
                date = itemView.findViewById(R.id.test_event_date);
                image = itemView.findViewById(R.id.background_image);
                // The action button is optional in the layout. When present, it is shown or hidden
                // once, when the holder is created.
                View actionButton = itemView.findViewById(R.id.test_event_action_button);
                if (actionButton != null) {
                    actionButton.setVisibility(showActionButton ? View.VISIBLE : View.GONE);
                }
            }

            public Toplink.BaseEvent getEvent() {
                return event;
            }

            public void setEvent(Toplink.BaseEvent event) {
                this.event = event;
            }

            public View getTheCardContainer() {
                return theCardContainer;
            }

            public TextView getName() {
                return name;
            }

            public TextView getDate() {
                return date;
            }

            public ImageView getImage() {
                return image;
            }
        }
    }
}

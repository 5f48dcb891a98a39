/*
 * Base RecyclerView adapter for Toplink communities that keeps a full list and a filtered list.
 * Two sentinel items, EMPTY_CONTENT and PROGRESS, are compared by reference to pick each row's
 * type. Every change to the full list, through setData, addData or showLoadMoreProgress, reruns
 * the name filter with the last filter string. The filter's publishResults then swaps in the
 * filtered list and refreshes the view. Subclasses supply holder creation, binding and click
 * handling for real community rows, and the adapter itself builds the progress and empty rows.
 */
package com.galnotro.maa.ui.fragments.base;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.R;
import com.galnotro.maa.data.toplink.Toplink;

import java.util.ArrayList;

public abstract class BaseCommunitiesAdapter<T extends BaseCommunitiesAdapter.CommunityViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Full, unfiltered list. After setData it is never empty, because an empty list gets the
     * EMPTY_CONTENT sentinel.
     */
    private ArrayList<Toplink.Community> mData;
    /**
     * The list the view actually shows; positions and counts all come from it. It starts as the
     * same object as mData and is replaced on each filter pass.
     */
    private ArrayList<Toplink.Community> mFilteredData;
    /**
     * Last constraint seen by publishResults, reapplied on every data change so that new items
     * stay filtered.
     */
    private CharSequence mFilterStr;

    protected static int TYPE_ITEM = 0;
    protected static int TYPE_PROGRESS = 1;
    protected static int TYPE_EMPTY_CONTENT = -1;

    /**
     * No sentinel is added here, so an empty list passed in shows zero rows until setData or
     * addData runs.
     */
    public BaseCommunitiesAdapter(ArrayList<Toplink.Community> data) {
        mData = data;
        mFilteredData = data;
    }

    @Override
    public final int getItemViewType(int position) {
        // Reads the filtered list, the same one getItemCount uses. Sentinels are matched by
        // identity, not equals.
        Toplink.Community community = getData().get(position);
        if (community == Toplink.Community.Companion.getEMPTY_CONTENT()) {
            return TYPE_EMPTY_CONTENT;
        } else if (community == Toplink.Community.Companion.getPROGRESS()) {
            return TYPE_PROGRESS;
        }

        return TYPE_ITEM;
    }

    protected abstract void onItemClick(Toplink.Community community);

    /**
     * Works on a copy of the full list and hands it to setData, so that copy becomes the full list.
     * The progress row is added only when it is not already last, and removed only when it is
     * last, so repeated calls neither stack rows nor drop real items.
     */
    public final void showLoadMoreProgress(boolean show) {
        ArrayList<Toplink.Community> empty = mData == null ? null : new ArrayList<>(mData);
        if (empty == null) {
            empty = new ArrayList<>();
        }

        if (show) {
            if (empty.size() == 0 || empty.get(empty.size() - 1) != Toplink.Community.Companion.getPROGRESS()) {
                empty.add(Toplink.Community.Companion.getPROGRESS());
            }
        } else {
            if (empty.size() > 0 && empty.get(empty.size() - 1) == Toplink.Community.Companion.getPROGRESS()) {
                empty.remove(empty.size() - 1);
            }
        }

        setData(empty);
    }

    @Override
    public final int getItemCount() {
        // Null only after filtering ran with a null mData, in which case no rows are shown.
        return mFilteredData != null ? mFilteredData.size() : 0;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            return onCreateCommunityViewHolder(parent);
        } else if (viewType == TYPE_PROGRESS) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress, parent, false);
            RecyclerView.ViewHolder vh = new ProgressViewHolder(v);
            return vh;
        } else if (viewType == TYPE_EMPTY_CONTENT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_feed_view, parent, false);
            v.setVisibility(View.VISIBLE);
            RecyclerView.ViewHolder vh = new EmptyContentViewHolder(v);
            return vh;
        }

        return null;
    }

    public abstract T onCreateCommunityViewHolder(ViewGroup parent);

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommunityViewHolder) {
            // The cast relies on every CommunityViewHolder here having come from
            // onCreateCommunityViewHolder.
            onBindCommunityViewHolder((T)holder, position);
        } else if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            progressViewHolder.getProgressBar().setIndeterminate(true);
        } else {
            EmptyContentViewHolder emptyFeedViewHolder = (EmptyContentViewHolder) holder;
            emptyFeedViewHolder.getTextView().setText(R.string.no_content_do_display);
        }
    }

    public abstract void onBindCommunityViewHolder(T holder, int position);

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread. Returning null makes publishResults clear
                // the visible list.
                if (mData == null) {
                    return null;
                }

                ArrayList<Toplink.Community> filtered;

                if (TextUtils.isEmpty(constraint)) {
                    // An empty or null constraint publishes the full list object itself, not a
                    // copy.
                    filtered = mData;
                } else {
                    String filter = constraint.toString().toLowerCase();

                    filtered = new ArrayList<>();

                    for (Toplink.Community chat : mData) {
                        // PROGRESS is kept whatever the text, so the load-more row survives
                        // filtering; e.g. "ab" over [Abba, Cool, PROGRESS] gives [Abba, PROGRESS].
                        if (chat.getName().toLowerCase().contains(filter) || chat == Toplink.Community.Companion.getPROGRESS()) {
                            filtered.add(chat);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Called on the main thread once filtering ends. It stores the constraint so later
                // data changes reuse it.
                mFilteredData = filterResults == null ? null : (ArrayList<Toplink.Community>) filterResults.values;
                mFilterStr = charSequence;
                notifyDataSetChanged();
            }
        };
    }

    public final CharSequence getFilterStr() {
        return mFilterStr;
    }

    public final Toplink.Community getItem(int position) {
        return mFilteredData.get(position);
    }

    /**
     * Returns the filtered list, not mData, matching adapter positions.
     */
    public final ArrayList<Toplink.Community> getData() {
        return mFilteredData;
    }

    public final void setData(ArrayList<Toplink.Community> data) {
        // The passed list is kept by reference, and the EMPTY_CONTENT sentinel may be added to it
        // in place.
        mData = data;
        if (mData == null) {
            mData = new ArrayList<>();
        }
        if (mData.size() == 0) {
            mData.add(Toplink.Community.Companion.getEMPTY_CONTENT());
        }
        // The visible list changes only when the asynchronous filter publishes, not when this call
        // returns.
        getFilter().filter(mFilterStr);
    }

    public final void addData(ArrayList<Toplink.Community> data) {
        if (data == null) {
            return;
        }
        if (mData == null) {
            setData(data);
        } else if (mData.size() == 1 && mData.get(0) == Toplink.Community.Companion.getEMPTY_CONTENT()) {
            setData(data);
        } else {
            // Copies before appending, because with no filter mFilteredData may be this very list,
            // and growing it in place would change what the view shows before it is notified.
            mData = new ArrayList<>(mData);
            mData.addAll(data);
            // Reached only when both lists are empty, e.g. an empty constructor list followed by
            // an empty batch.
            if (mData.size() == 0) {
                mData.add(Toplink.Community.Companion.getEMPTY_CONTENT());
            }
            getFilter().filter(mFilterStr);
        }
    }

    /**
     * Base type for real community rows. onBindViewHolder checks instanceof against it to route
     * binding to the subclass.
     */
    public static abstract class CommunityViewHolder extends RecyclerView.ViewHolder {
        public CommunityViewHolder(View v) {
            super(v);
        }
    }
}

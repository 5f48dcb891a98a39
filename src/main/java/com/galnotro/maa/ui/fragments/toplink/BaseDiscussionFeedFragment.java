/*
 * Shows a scrolling list of discussion items, with subclasses supplying the initial list and the
 * item-click action. The nested adapter binds each item: it rewrites @[name] mentions into
 * clickable names, makes web addresses clickable, and shows either an image-attachment thumbnail
 * or a fetched link preview. Clicks raised inside the adapter go through its abstract hooks, which
 * the fragment's anonymous adapter subclass forwards to the fragment's own methods, so subclasses
 * override the fragment only. Items equal to the Toplink.Discussion.PROGRESS sentinel are drawn as
 * a spinner row. Link previews load asynchronously, and a tag on the preview container drops
 * results that arrive after the row was rebound to another address.
 */
package com.galnotro.maa.ui.fragments.toplink;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ImageUtils;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.RecyclerViewArrayListAdapter;
import com.galnotro.maa.data.Toplink;
import com.galnotro.maa.ui.ToplinkActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public abstract class BaseDiscussionFeedFragment extends Fragment {

    /**
     * Inflates without attaching (last argument false) because the fragment manager adds the
     * returned view to the container itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.discussion_feed, container, false);
    }

    /**
     * Runs after onCreateView, so getView() already holds the inflated feed layout. The adapter is
     * built only here, from a single getInitialData() call.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        RecyclerView list = (RecyclerView) getView().findViewById(R.id.discussion_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);

        // Each hook of the abstract adapter is bridged to the fragment method of the same name, so
        // behaviour is changed by overriding the fragment, not the adapter.
        DiscussionsAdapter adapter = new DiscussionsAdapter(getInitialData()) {
            @Override
            protected void onItemClick(String pointId) {
                BaseDiscussionFeedFragment.this.onItemClick(pointId);
            }

            @Override
            protected void onMentionClick(String username) {
                BaseDiscussionFeedFragment.this.onMentionClick(username);
            }

            @Override
            protected void onAttachmentClick(String attachmentUrl) {
                BaseDiscussionFeedFragment.this.onAttachmentClick(attachmentUrl);
            }

            @Override
            protected void onUrlPreviewClick(String url) {
                BaseDiscussionFeedFragment.this.onUrlPreviewClick(url);
            }
        };
        list.setAdapter(adapter);
    }

    /**
     * Mention taps are ignored unless a subclass overrides this.
     */
    protected void onMentionClick(String username) {
    }

    /**
     * Casts the host activity to ToplinkActivity, so hosting this fragment in any other activity
     * makes attachment taps throw ClassCastException.
     */
    protected void onAttachmentClick(String attachmentUrl) {
        DiscussionAttachmentDetailFragment fragment = DiscussionAttachmentDetailFragment.newInstance(attachmentUrl);
        ((ToplinkActivity) getActivity()).showFragment(fragment, ToplinkActivity.DETAIL_TAG, true);
    }

    protected void onUrlPreviewClick(String url) {
        UrlDetailFragment fragment = UrlDetailFragment.newInstance(url);
        ((ToplinkActivity) getActivity()).showFragment(fragment, ToplinkActivity.DETAIL_TAG, true);
    }

    /**
     * Called once from onActivityCreated, and its list becomes the adapter's backing data. Any
     * PROGRESS sentinel it contains is rendered as a spinner row.
     */
    public abstract ArrayList<Toplink.Discussion> getInitialData();

    protected abstract void onItemClick(String pointId);

    /**
     * Abstract so that the owner must supply the four click hooks; every span and listener created
     * while binding calls one of them.
     */
    protected abstract static class DiscussionsAdapter extends RecyclerViewArrayListAdapter<Toplink.Discussion, RecyclerViewArrayListAdapter.ViewHolder> {

        private static int TYPE_ITEM = 0;
        private static int TYPE_PROGRESS = 1;

        public DiscussionsAdapter(ArrayList<Toplink.Discussion> data) {
            super(data);
        }

        /**
         * The sentinel is matched by reference (==), so only the shared PROGRESS instance becomes
         * a spinner row; an equal-looking copy would be bound as a normal item.
         */
        @Override
        public int getItemViewType(int position) {
            Toplink.Discussion discussion = getData().get(position);
            if (discussion == Toplink.Discussion.PROGRESS) {
                return TYPE_PROGRESS;
            }
            return TYPE_ITEM;
        }

        /**
         * getItemViewType returns only TYPE_ITEM or TYPE_PROGRESS, so one of the two branches
         * always creates the holder.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;
            if (viewType == TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_list_item, parent, false);
                holder = new DiscussionsViewHolder(v);
            } else if (viewType == TYPE_PROGRESS) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress, parent, false);
                holder = new ProgressViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder h, int position) {
            // Rows are recycled, so every branch below sets or clears each view it touches;
            // otherwise a row would keep the author, text, listener or preview of the item it
            // showed before.
            if (h instanceof DiscussionsAdapter.DiscussionsViewHolder) {
                final DiscussionsViewHolder holder = (DiscussionsViewHolder) h;
                final Toplink.Discussion discussion = getData().get(position);
                // The click listener reads holder.pointId when the tap happens, so it always uses
                // the item most recently bound to this row. discussion.point must be non-null here
                // and below.
                holder.pointId = discussion.point.id;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClick(holder.pointId);
                    }
                });

                if (discussion.author != null) {
                    ImageUtils.loadParticipantImage(discussion.author.photo_url, holder.avatar);
                    holder.name.setText(discussion.author.full_name);
                    holder.position.setText(discussion.author.primary_position);
                } else {
                    ImageUtils.loadParticipantImage(null, holder.avatar);
                    holder.name.setText(null);
                    holder.position.setText(null);
                }
                // The elapsed-time text is computed once at bind time and only changes when the
                // row is bound again.
                holder.time.setText(Utils.formatInterval(System.currentTimeMillis(), discussion.point.time));
                // The first address in the point wins; the elaboration's first address is used
                // only when the point has none.
                String previewUrl = null;
                if (discussion.point.point != null) {
                    // Mentions are rewritten first because replacing "@[name]" with "name"
                    // shortens the text; URL spans are then placed on the final offsets of the
                    // same Spannable.
                    Spannable s = findMentions(discussion.point.point);
                    previewUrl = findUrls(s);
                    holder.point.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.point.setText(s, TextView.BufferType.SPANNABLE);
                } else {
                    holder.point.setText(null);
                }
                if (discussion.point.elaboration != null) {
                    // The elaboration gets its own touch listener below, which resolves taps on
                    // spans, instead of the LinkMovementMethod used for the point.
                    final Spannable s = findMentions(discussion.point.elaboration);
                    final String previewUrlInElaboration = findUrls(s);
                    if (previewUrl == null) {
                        previewUrl = previewUrlInElaboration;
                    }
                    // Turns a touch into a character offset: it removes the padding, adds the
                    // scroll, then asks the Layout for the line and the offset within it. For
                    // example, a tap at x=50 with 10 px total left padding and no scroll looks up
                    // x=40. On DOWN the span under the finger is selected in s, and on UP its
                    // onClick fires. The listener returns false when no span is hit or for other
                    // actions, so the view's default handling continues.
                    holder.elaboration.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View widget, MotionEvent event) {
                            //this is to handle URLs inside TextViews properly
                            boolean res = false;
                            int action = event.getAction();

                            if (widget instanceof TextView) {
                                TextView textView = (TextView) widget;
                                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                                    int x = (int) event.getX();
                                    int y = (int) event.getY();

                                    x -= textView.getTotalPaddingLeft();
                                    y -= textView.getTotalPaddingTop();

                                    x += textView.getScrollX();
                                    y += textView.getScrollY();

                                    Layout layout = textView.getLayout();
                                    int line = layout.getLineForVertical(y);
                                    int off = layout.getOffsetForHorizontal(line, x);

                                    ClickableSpan[] link = s.getSpans(off, off, ClickableSpan.class);
                                    if (link.length != 0) {
                                        switch (action) {
                                            case MotionEvent.ACTION_UP:
                                                link[0].onClick(textView);
                                                break;
                                            case MotionEvent.ACTION_DOWN:
                                                Selection.setSelection(s,
                                                        s.getSpanStart(link[0]),
                                                        s.getSpanEnd(link[0]));
                                                break;
                                        }
                                        res = true;
                                    } else {
                                        Selection.removeSelection(s);
                                    }
                                }
                            }
                            return res;
                        }
                    });
                    holder.elaboration.setText(s);
                    // Posted so that it runs after the TextView has laid out the new text. "See
                    // more" is shown only when the last laid-out line has ellipsized characters,
                    // meaning the text was cut short. A missing layout or zero lines hides it.
                    holder.elaboration.post(new Runnable() {
                        @Override
                        public void run() {
                            //this is to properly show "see more" link
                            Layout layout = holder.elaboration.getLayout();
                            if (layout == null) {
                                holder.seeMore.setVisibility(View.GONE);
                            } else {
                                int lines = layout.getLineCount();
                                if (lines > 0) {
                                    if (layout.getEllipsisCount(lines - 1) > 0) {
                                        holder.seeMore.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.seeMore.setVisibility(View.GONE);
                                    }
                                } else {
                                    holder.seeMore.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                } else {
                    // Clears the listener so a recycled row doesn't keep resolving taps against
                    // the previous item's spans.
                    holder.elaboration.setOnTouchListener(null);
                    holder.elaboration.setText(null);
                    holder.seeMore.setVisibility(View.GONE);
                }
                // An image attachment takes precedence over a link preview, and only one of the
                // two is shown. discussion.attachments must be non-null, since the loop in
                // getAttachmentPreviewUrl iterates it directly.
                final String attachmentPreview = getAttachmentPreviewUrl(discussion.attachments);
                if (attachmentPreview != null) {
                    holder.urlPreviewContainer.setVisibility(View.GONE);
                    holder.attachmentPreview.setVisibility(View.VISIBLE);
                    ImageUtils.loadImage(attachmentPreview, holder.attachmentPreview, -1, ImageUtils.TAG_LIST);
                    holder.attachmentPreview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onAttachmentClick(attachmentPreview);
                        }
                    });
                } else {
                    holder.attachmentPreview.setVisibility(View.GONE);
                    if (previewUrl != null) {
                        // Copied into a final local so the anonymous listener can capture it,
                        // because previewUrl is reassigned above.
                        final String finalUrl = previewUrl;
                        // Starts the async fetch and tags the container with finalUrl before the
                        // container is made visible.
                        setupUrlPreview(finalUrl, holder.urlPreviewContainer);
                        holder.urlPreviewContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onUrlPreviewClick(finalUrl);
                            }
                        });
                        holder.urlPreviewContainer.setVisibility(View.VISIBLE);
                    } else {
                        holder.urlPreviewContainer.setVisibility(View.GONE);
                    }
                }
            } else if (h instanceof DiscussionsAdapter.ProgressViewHolder) {
                ProgressViewHolder holder = (ProgressViewHolder) h;
                holder.progressBar.setIndeterminate(true);
            }
        }

        /**
         * Returns the url of the first attachment whose mimetype contains "image", for example
         * "image/png". It returns null for an empty array or when no mimetype matches, and
         * attachments with a null mimetype are skipped.
         */
        private static String getAttachmentPreviewUrl(Toplink.Attachment[] attachments) {
            String url = null;
            for (Toplink.Attachment attachment : attachments) {
                if (attachment.mimetype != null) {
                    if (attachment.mimetype.contains("image")) {
                        url = attachment.url;
                        break;
                    }
                }
            }
            return url;
        }

        /**
         * Shows the progress overlay, records url in the container's tag, then starts the crawl.
         * Title, icon, site name and image are filled only when the crawler calls onPos.
         */
        private static void setupUrlPreview(String url, final View urlPreviewContainer) {
            final View progress = urlPreviewContainer.findViewById(R.id.progress_container);
            progress.setVisibility(View.VISIBLE);
            urlPreviewContainer.setTag(R.id.discussion_url_preview_container, url);

            TextCrawler textCrawler = new TextCrawler();
            textCrawler.makePreview(new LinkPreviewCallback() {

                @Override
                public void onPre() {
                }

                @Override
                public void onPos(SourceContent sourceContent, boolean b) {
                    // Discards stale results. If the row was bound to address A and then rebound
                    // to B before A's crawl finished, the tag now holds B, so A's result returns
                    // here without touching the views.
                    if (!url.equals(urlPreviewContainer.getTag(R.id.discussion_url_preview_container))) {
                        return;
                    }
                    // Reads Open Graph meta tags from the fetched HTML with Jericho. When a
                    // property appears more than once, the last tag wins because each match
                    // overwrites the variable.
                    String html = sourceContent.getHtmlCode();
                    Source source = new Source(html);
                    List<Element> elements = source.getAllElements("meta");
                    String siteName = null;
                    String image = null;
                    String title = null;
                    for (Element el : elements) {
                        String property = el.getAttributeValue("property");
                        if (property != null) {
                            switch (property) {
                                case "og:title":
                                    title = el.getAttributeValue("content");
                                    break;
                                case "og:site_name":
                                    siteName = el.getAttributeValue("content");
                                    break;
                                case "og:image":
                                    image = el.getAttributeValue("content");
                            }
                        }
                    }

                    // Falls back to the crawler's own page title when the page has no og:title; if
                    // both are missing, the title view is hidden.
                    if (title == null) {
                        title = sourceContent.getTitle();
                    }

                    TextView tvTitle = (TextView) urlPreviewContainer.findViewById(R.id.discussion_url_preview_title);
                    if (title != null) {
                        tvTitle.setVisibility(View.VISIBLE);
                        tvTitle.setText(title);
                    } else {
                        tvTitle.setVisibility(View.GONE);
                    }

                    ImageView ivIcon = (ImageView) urlPreviewContainer.findViewById(R.id.discussion_url_preview_icon);
                    TextView tvSiteName = (TextView) urlPreviewContainer.findViewById(R.id.discussion_url_preview_site_name);
                    // The favicon and site name are shown together, and only when og:site_name
                    // exists; the favicon request is built by appending the preview url as the
                    // domain parameter.
                    if (siteName != null) {
                        ivIcon.setVisibility(View.VISIBLE);
                        ImageUtils.loadImage("http://www.google.com/s2/favicons?domain=" + url, ivIcon, -1);
                        tvSiteName.setVisibility(View.VISIBLE);
                        tvSiteName.setText(siteName);
                    } else {
                        ivIcon.setVisibility(View.GONE);
                        tvSiteName.setVisibility(View.GONE);
                    }

                    ImageView ivImage = (ImageView) urlPreviewContainer.findViewById(R.id.discussion_url_preview_image);
                    // image may be null here when the page has no og:image; it is passed through
                    // unchanged.
                    ImageUtils.loadImage(image, ivImage, -1, ImageUtils.TAG_LIST);

                    // Hidden only after a current (non-stale) result has been applied, since stale
                    // callbacks return earlier.
                    progress.setVisibility(View.GONE);
                }
            }, url);
        }

        /**
         * Replaces each "@[name]" with "name" and covers it with a span that reports the name to
         * onMentionClick. For "hi @[bob] x" the match spans 3..9, the text becomes "hi bob x", and
         * the span covers 3..6, which is end - 3 because "@", "[" and "]" were removed.
         */
        private Spannable findMentions(String text) {
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            Pattern p = Pattern.compile("@\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(sb);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                String mention = m.group();
                // Drops the leading "@[" and the trailing "]". The pattern requires at least one
                // character between the brackets, so the result is never empty.
                String username = mention.substring(2, mention.length() - 1);
                sb.replace(start, end, username);
                URLSpan span = new URLSpan(username) {
                    @Override
                    public void onClick(View view) {
                        // getURL() returns the username passed to the constructor, not a web
                        // address.
                        onMentionClick(getURL());
                    }
                };
                sb.setSpan(span, start, end - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching restarts from the start of the edited text; earlier replacements no
                // longer contain "@[", so they are not matched again.
                m = p.matcher(sb); //we need to use new matcher every time here because of shifting indices
            }
            return sb;
        }

        private String findUrls(Spannable s) {
            String partialSchemes[] = {"http://", "https://", "rtsp://"};
            String res = null;
            Matcher m = Patterns.WEB_URL.matcher(s);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                String url = makeUrl(m.group(), partialSchemes);
                if (res == null) {
                    res = url;
                }
                URLSpan span = new URLSpan(url) {
                    @Override
                    public void onClick(View view) {
                        onUrlPreviewClick(getURL());
                    }
                };
                s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return res;
        }

        private static String makeUrl(@NonNull String url, @NonNull String[] partialSchemes) {
            boolean hasPrefix = false;
            for (int i = 0; i < partialSchemes.length; i++) {
                if (url.regionMatches(true, 0, partialSchemes[i], 0, partialSchemes[i].length())) {
                    hasPrefix = true;
                    // Replace a partial scheme (e.g., 'HtTP://') with a lower case version
                    if (!url.regionMatches(false, 0, partialSchemes[i], 0, partialSchemes[i].length())) {
                        url = partialSchemes[i] + url.substring(partialSchemes[i].length());
                    }
                    break;
                }
            }
            if (!hasPrefix) {
                url = partialSchemes[0] + url;
            }
            return url;
        }

        /**
         * Receives the point id of a tapped row; the fragment's anonymous subclass forwards it to
         * the fragment.
         */
        protected abstract void onItemClick(String pointId);

        /**
         * Receives the bare name taken from an "@[name]" mention.
         */
        protected abstract void onMentionClick(String username);

        /**
         * Receives the url returned by getAttachmentPreviewUrl when the thumbnail is tapped.
         */
        protected abstract void onAttachmentClick(String attachmentUrl);

        /**
         * Receives the normalized address from either a link span or the preview container.
         */
        protected abstract void onUrlPreviewClick(String url);

        /**
         * Holds the spinner of a PROGRESS sentinel row.
         */
        public static class ProgressViewHolder extends RecyclerViewArrayListAdapter.ViewHolder {

            public ProgressBar progressBar;

            public ProgressViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            }
        }

        /**
         * Caches the child views of one discussion row so binding does no view lookups. Recycled
         * holders are reused across different discussions.
         */
        public static class DiscussionsViewHolder extends RecyclerViewArrayListAdapter.ViewHolder {

            /**
             * Rewritten on every bind and read by the row's click listener when a tap happens.
             */
            String pointId;
            ImageView avatar;
            TextView name;
            TextView position;
            TextView time;
            TextView point;
            TextView elaboration;
            TextView seeMore;
            ImageView attachmentPreview;
            View urlPreviewContainer;

            private DiscussionsViewHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.discussion_avatar);
                name = (TextView) itemView.findViewById(R.id.discussion_name);
                position = (TextView) itemView.findViewById(R.id.discussion_position);
                time = (TextView) itemView.findViewById(R.id.discussion_time);
                point = (TextView) itemView.findViewById(R.id.discussion_point);
                elaboration = (TextView) itemView.findViewById(R.id.discussion_elaboration);
                seeMore = (TextView) itemView.findViewById(R.id.see_more);
                attachmentPreview = (ImageView) itemView.findViewById(R.id.discussion_attachment_preview);
                urlPreviewContainer = itemView.findViewById(R.id.discussion_url_preview_container);
            }
        }
    }
}

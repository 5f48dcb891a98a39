/*
 * Loads mention suggestions for a mention text field from one of two sources and filters them by
 * query. The one-argument constructor reads the communities the user is a member or manager of
 * from the Toplink.Communities store and converts them at once. The three-argument constructor
 * fetches mentions from ToplinkServiceManager on an AsyncTask and converts them when it finishes.
 * Subclasses supply both conversions into Mentionable items, which are stored in mData for
 * getSuggestions to search. After either load, mentionEntitiesLoadedSuccessfully is called.
 */
package com.galnotro.maa.ui.mentions;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ToplinkServiceManager;
import com.galnotro.maa.data.toplink.Toplink;

import java.util.ArrayList;
import java.util.List;

public abstract class MentionsLoader<T extends Mentionable> {
    /**
     * Stays null until a load completes, and getSuggestions returns an empty list while it is
     * null.
     */
    protected T[] mData;

    public MentionsLoader(String objectId){
        retrieveLocallySavedCommunities(objectId);
    }

    public MentionsLoader(String objectId, String streamId, String searchString) {
        new LoadMentionsArray(objectId, searchString).execute();
    }


    public List<T> getSuggestions(QueryToken queryToken) {
        // Matching is a case-insensitive substring test, so the keyword "ann" matches the name
        // "Joanna", and an empty keyword matches every non-empty name.
        String keywords = queryToken.getKeywords().toLowerCase();
        char explicitChar = queryToken.getExplicitChar();
        List<T> suggestions = new ArrayList<>();
        if (mData != null) {
            for (T item : mData) {
                if (item != null) {
                    String name = item.getSuggestiblePrimaryText();
                    if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(keywords)) {

                        // if the type of the suggestion doesn't match the query's explicit character,
                        // don't add the suggestion to the list
                        if (explicitChar == '#') {
                            // When the query's explicit character is '#', only MentionEntity items
                            // whose type is "topic" are kept; for any other character, every name
                            // match is kept.
                            if (item instanceof MentionEntity) {
                                if (TextUtils.equals(((MentionEntity) item).getType(), "topic")) {
                                    suggestions.add(item);
                                }
                            }
                        }else{
                            suggestions.add(item);
                        }
                    }
                }
            }
        }
        return suggestions;
    }
    private void retrieveLocallySavedCommunities(String objectId) {

        List<Toplink.Community> communitiesFiltered = new ArrayList<>();
        // If the store returns null, an empty array is passed on, so mData becomes empty rather
        // than staying null.
        if(Toplink.Communities.INSTANCE.getAll()!=null){
            for(Toplink.Community community : Toplink.Communities.INSTANCE.getAll().values()){
                if(community.is_member() || community.is_manager()){
                    communitiesFiltered.add(community);
                }
            }
        }

        mData = loadMyCommunitiesIntoMentionEntities(communitiesFiltered.toArray(new Toplink.Community[communitiesFiltered.size()]));

        mentionEntitiesLoadedSuccessfully();
    }
    private class LoadMentionsArray extends AsyncTask<Void, Void, Toplink.Mention[]>{

        private String mObjectId;
        private String mSearchString;
        public LoadMentionsArray(String objectId, String searchString){
            this.mObjectId = objectId;
            this.mSearchString = searchString;
        }
        @Override
        protected Toplink.Mention[] doInBackground(Void... args) {
            try {
                ToplinkServiceManager toplinkServiceManager = ToplinkServiceManager.Companion.getInstance();
                // Any failure is logged and an empty array is returned instead, so onPostExecute
                // still runs and clears the suggestions.
                return toplinkServiceManager.getRelevantMentions(mObjectId, mSearchString);
            } catch (Exception e) {
                Utils.printStackTrace(e);
            }
            return new Toplink.Mention[0];
        }

        @Override
        protected void onPostExecute(Toplink.Mention[] mentions) {
            super.onPostExecute(mentions);
            // Runs on the main thread, so mData is replaced there and never written from the
            // background thread.
            mData=loadMentionsIntoMentionEntities(mentions);
            mentionEntitiesLoadedSuccessfully();
        }
    }

    /**
     * Hook called after mData is set by either load path; it does nothing unless overridden.
     */
    public void mentionEntitiesLoadedSuccessfully(){

    }
    public abstract T[] loadMyCommunitiesIntoMentionEntities(Toplink.Community[] communities);
    public abstract T[] loadMentionsIntoMentionEntities(Toplink.Mention[] mentions);

}

package com.galnotro.maa.ui.mentions;

import android.os.Parcel;
import android.os.Parcelable;

import com.linkedin.android.spyglass.mentions.Mentionable;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.toplink.Toplink;

public class MentionEntity implements Mentionable {

    private final String mName;
    private final String mPictureURL;
    private final String mIdOfReferedObject;
    private final String mType;


    public MentionEntity(String name, String pictureURL, String idOfReferedObject, String type) {
        this.mName = name;
        this.mPictureURL = pictureURL;
        this.mIdOfReferedObject = idOfReferedObject;
        this.mType = type;
    }

    public String getName() {
        return mName;
    }

    public String getPictureURL() {
        return mPictureURL;
    }

    public String getIdOfReferedObject() {
        return mIdOfReferedObject;
    }

    public String getType() {
        return mType;
    }

    /**
     * The text that will be displayed in place of a mention of this entity: the name in
     * full display mode, the first word of the name in partial display mode, otherwise an
     * empty string.
     *
     * @param mode The {@link MentionDisplayMode} for the current representation of this object.
     */
    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        switch (mode) {
            case FULL:
                return mName;

            case PARTIAL:
                String[] words = mName.split(" ");
                return words[0];

            case NONE:
            default:
                // NONE and any other mode render the mention as empty text.
                return "";
        }
    }

    /**
     * Controls how a mention is deleted -- all at once, if the backspace key is hit anywhere
     * inside the string, or only as much as part of the mention that is deleted (and others
     * that follow are decremented in their indices, etc).
     */
    @Override
    public MentionDeleteStyle getDeleteStyle() {
        return MentionDeleteStyle.PARTIAL_NAME_DELETE;
    }

    /**
     * Unique ID for accessing this object.
     */
    @Override
    public int getSuggestibleId() {
        // Derived from the id's hash, so two distinct ids with equal hashes share an id. A null id
        // throws NullPointerException here.
        return mIdOfReferedObject.hashCode();
    }

    /**
     * The primary text we tokenize against when searching for keywords, and display as the
     * result text in a suggestion.
     */
    @Override
    public String getSuggestiblePrimaryText() {
        return mName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in MentionEntity(Parcel): name, picture URL, id,
        // type.
        dest.writeString(mName);
        dest.writeString(mPictureURL);
        dest.writeString(mIdOfReferedObject);
        dest.writeString(mType);
    }

    public MentionEntity(Parcel in) {
        // Reads fields in the same order writeToParcel wrote them. Reordering either side swaps
        // field values.
        mName = in.readString();
        mPictureURL = in.readString();
        mIdOfReferedObject = in.readString();
        mType = in.readString();
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Parcelable.Creator<MentionEntity> CREATOR = new Parcelable.Creator<MentionEntity>() {
        @Override
        public MentionEntity createFromParcel(Parcel in) {
            return new MentionEntity(in);
        }

        @Override
        public MentionEntity[] newArray(int size) {
            return new MentionEntity[size];
        }
    };




    public static class MentionEntityLoader extends MentionsLoader<MentionEntity>{

        public MentionEntityLoader(String objectId) {
            super(objectId);
        }

        public MentionEntityLoader(String objectId, String streamId, String searchString) {
            super(objectId, streamId, searchString);
        }

        @Override
        public MentionEntity[] loadMentionsIntoMentionEntities(Toplink.Mention[] mentions) {
            if(mentions!=null){
                MentionEntity[] mentionEntities = new MentionEntity[mentions.length];
                // The try wraps the whole loop, so after an exception every later slot stays null.
                // getSuggestions skips null items.
                try{
                    for(int i = 0; i<mentions.length; i++){
                        Toplink.Mention mention = mentions[i];
                        mentionEntities[i] = new MentionEntity(mention.getName(), mention.getThumbnail_url(), mention.getId(), mention.getType());
                    }
                }catch (Exception e){
                    Utils.logInfo("Exceptiom when parsing mentions");
                }

                return mentionEntities;

            }
            // A null input gives an empty array, never null.
            return new MentionEntity[0];
        }

        @Override
        public MentionEntity[] loadMyCommunitiesIntoMentionEntities(Toplink.Community[] communities) {
            if(communities!=null){
                MentionEntity[] mentionEntities = new MentionEntity[communities.length];
                for(int i = 0; i<communities.length; i++){
                    Toplink.Community community = communities[i];
                    // Communities always get type "community". getSuggestions keeps only "topic"
                    // for '#', so communities never appear for a '#' query.
                    mentionEntities[i] = new MentionEntity(community.getName(), community.getImageUrl(), community.getId(),"community");
                }
                return mentionEntities;
            }
            return new MentionEntity[0];
        }
    }
}

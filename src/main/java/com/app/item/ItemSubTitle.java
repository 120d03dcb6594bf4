/*
 * An immutable subtitle entry of id, language and URL that can be passed between Android
 * components in a Parcel. Values are fixed by a constructor, either from arguments or from a
 * Parcel, and writeToParcel writes them in the same id, language, URL order the Parcel constructor
 * reads.
 */
package com.app.item;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemSubTitle implements Parcelable {

    private final String subTitleId;
    private final String subTitleLanguage;
    private final String subTitleUrl;

    /**
     * Stores the arguments as given; null is accepted and is later written to the parcel as a null
     * string.
     */
    public ItemSubTitle(String subTitleId, String subTitleLanguage, String subTitleUrl) {
        this.subTitleId = subTitleId;
        this.subTitleLanguage = subTitleLanguage;
        this.subTitleUrl = subTitleUrl;
    }

    protected ItemSubTitle(Parcel in) {
        subTitleId = in.readString();
        subTitleLanguage = in.readString();
        subTitleUrl = in.readString();
    }

    public static final Creator<ItemSubTitle> CREATOR = new Creator<ItemSubTitle>() {
        @Override
        public ItemSubTitle createFromParcel(Parcel in) {
            return new ItemSubTitle(in);
        }

        @Override
        public ItemSubTitle[] newArray(int size) {
            return new ItemSubTitle[size];
        }
    };

    public String getSubTitleId() {
        return subTitleId;
    }

    public String getSubTitleLanguage() {
        return subTitleLanguage;
    }

    public String getSubTitleUrl() {
        return subTitleUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subTitleId);
        dest.writeString(subTitleLanguage);
        dest.writeString(subTitleUrl);
    }
}

/*
 * Holds an integer error code and a text description, and flattens both into an Android Parcel so
 * the pair can travel inside an Intent or Bundle. The CREATOR rebuilds an instance through the
 * protected Parcel constructor, which reads the fields back in the same order writeToParcel wrote
 * them.
 */
package com.dormerex.cyberauditlite.error;

import android.os.Parcel;
import android.os.Parcelable;

public class WebError implements Parcelable  {

    private int mErrorCode;
    private String mDescription;

    public WebError(int errorCode, String description) {
        mErrorCode = errorCode;
        mDescription = description;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.mErrorCode);
        parcel.writeString(this.mDescription);
    }

    public static final Parcelable.Creator<WebError> CREATOR = new Parcelable.Creator<WebError>() {
        @Override
        public WebError createFromParcel(Parcel parcel) {
            return new WebError(parcel);
        }

        @Override
        public WebError[] newArray(int i) {
            return new WebError[i];
        }
    };

    /**
     * Reads must follow writeToParcel exactly, the int first and then the string; swapping the
     * order on either side would make each value read from the wrong slot.
     */
    protected WebError(Parcel in) {
        this.mErrorCode = in.readInt();
        this.mDescription = in.readString();
    }
}

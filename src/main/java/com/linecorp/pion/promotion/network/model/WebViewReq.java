/*
 * Request values for a web view screen, built through the Lombok builder or all-args constructor
 * and passed between Android components as a Parcelable. writeToParcel flattens the fields in one
 * fixed order, and CREATOR rebuilds an instance by reading them back in that same order through
 * the private Parcel constructor. The size and scale fields are boxed types, so they can be
 * absent, unlike the primitive values a Parcel would otherwise force. There is no no-args
 * constructor.
 */
package com.linecorp.pion.promotion.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
public class WebViewReq implements Parcelable {
    private String trigger;
    private String promotionId;
    private String advertisingId;
    private String language;
    private String osType;
    private String country;
    private Long screenWidth;
    private Long screenHeight;
    private String appId;
    private String region;
    private String userKey;
    private String appVersion;
    private String templateId;
    private Float scale;

    /**
     * A Parcel stores no field names, so each read must match the write at the same position;
     * swapping two reads of the same type would silently swap their values.
     */
    private WebViewReq(Parcel in) {
        trigger = in.readString();
        promotionId = in.readString();
        advertisingId = in.readString();
        language = in.readString();
        osType = in.readString();
        country = in.readString();
        // The cast holds because this slot is written with writeValue of a Long or null, and
        // readValue returns the same boxed type.
        screenWidth = (Long) in.readValue(Long.class.getClassLoader());
        screenHeight = (Long) in.readValue(Long.class.getClassLoader());
        appId = in.readString();
        region = in.readString();
        userKey = in.readString();
        appVersion = in.readString();
        templateId = in.readString();
        scale = (Float) in.readValue(Float.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * The write order must stay in step with the Parcel constructor above, including the long and
     * float slots between the strings. Those are written as values, so an unset one stays null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trigger);
        dest.writeString(promotionId);
        dest.writeString(advertisingId);
        dest.writeString(language);
        dest.writeString(osType);
        dest.writeString(country);
        dest.writeValue(screenWidth);
        dest.writeValue(screenHeight);
        dest.writeString(appId);
        dest.writeString(region);
        dest.writeString(userKey);
        dest.writeString(appVersion);
        dest.writeString(templateId);
        dest.writeValue(scale);
    }

    /**
     * Android finds this public static field by name when unparceling; newArray only allocates an
     * empty array of the requested size.
     */
    public static final Creator<WebViewReq> CREATOR = new Creator<WebViewReq>() {
        @Override
        public WebViewReq createFromParcel(Parcel in) {
            return new WebViewReq(in);
        }

        @Override
        public WebViewReq[] newArray(int size) {
            return new WebViewReq[size];
        }
    };
}

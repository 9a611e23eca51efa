/*
 * Promotion template parsed from JSON and passed between Android components as a Parcelable;
 * Lombok supplies accessors and an all-fields constructor.
 */
package com.linecorp.pion.promotion.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Template implements Parcelable {

    private String promotionId;
    private String channel;
    private boolean allowCache;
    private String type;
    private String defaultLanguage;
    private String frameJson;
    private String frameType;

    /**
     * Only "promotionId" is required and throws JSONException when absent. Missing optional fields
     * become "" or false. A "frame" object is stored as its JSON text.
     */
    public Template(String json) throws JSONException {
        JSONObject templateJson = new JSONObject(json);
        this.promotionId = templateJson.getString("promotionId");
        this.channel = templateJson.optString("channel");
        this.allowCache = templateJson.optBoolean("allowCache");
        this.type = templateJson.optString("type");
        this.defaultLanguage = templateJson.optString("defaultLanguage");
        this.frameJson = templateJson.optString("frame");
        this.frameType = templateJson.optString("frameType");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with frameJson before
     * defaultLanguage; changing one side without the other shifts every later field.
     */
    private Template(Parcel in) {
        promotionId = in.readString();
        channel = in.readString();
        allowCache = in.readByte() != 0;
        type = in.readString();
        frameJson = in.readString();
        defaultLanguage = in.readString();
        frameType = in.readString();
    }

    /**
     * Parcelable implementations must expose this static CREATOR so the framework can rebuild
     * instances and arrays.
     */
    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(promotionId);
        dest.writeString(channel);
        // Parcel has no boolean writer here, so allowCache travels as byte 1 or 0 and is read back
        // as nonzero equals true.
        dest.writeByte((byte) (allowCache ? 1 : 0));
        dest.writeString(type);
        dest.writeString(frameJson);
        dest.writeString(defaultLanguage);
        dest.writeString(frameType);
    }
}

package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one store. The index is not sent by the server: the store list numbers its
 * stores from 1 for the map markers.
 */
public class Store {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("full_address")
    @Expose
    private String fullAddress;

    @SerializedName("phone")
    @Expose
    private String phone;

    /**
     * Comma separated categories, matched against the map filter names.
     */
    @SerializedName("tags")
    @Expose
    private String tags;

    /**
     * Null when the store has no "location" key.
     */
    @SerializedName("location")
    @Expose
    private Location location;

    /**
     * Stays 0 after parsing until setIndex is called. Numbering starts at 1, so 0 means the store
     * has not been numbered yet.
     */
    private int index;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getPhone() {
        return phone;
    }

    public String getTags() {
        return tags;
    }

    public Location getLocation() {
        return location;
    }

    public int getIndex() {
        return index;
    }

    /**
     * StoreDiffCallback compares the index, so changing it rebinds the row.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Coordinates of the store.
     */
    public static class Location {

        /**
         * A missing coordinate reads as 0, not as absent, because doubles default to 0.
         */
        @SerializedName("latitude")
        @Expose
        private double latitude;

        @SerializedName("longitude")
        @Expose
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

    }

}

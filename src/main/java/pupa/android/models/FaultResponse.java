/*
 * Gson model of the fault object, exposing only its "type" string.
 */
package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FaultResponse {

    @SerializedName("type")
    @Expose
    private String type;

    public String getType() {
        return type;
    }

}

/*
 * Gson model of an error body whose "fault" object is read through getFault.
 */
package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("fault")
    @Expose
    private FaultResponse fault;

    public  FaultResponse getFault() {
        return fault;
    }

}

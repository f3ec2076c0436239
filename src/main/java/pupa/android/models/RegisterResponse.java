/*
 * Reads the customer's name, email, mobile phone and birthday from the shop's JSON answer through
 * Gson. It has only getters, and any key missing from the answer leaves its field null.
 */
package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the customer that the shop answers after a register or a log in.
 */
public class RegisterResponse {

    @SerializedName("first_name")
    @Expose
    private String first_name;

    @SerializedName("last_name")
    @Expose
    private String last_name;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phone_mobile")
    @Expose
    private String phone_mobile;

    /**
     * Kept as the string the shop returns; nothing here parses it into a date.
     */
    @SerializedName("birthday")
    @Expose
    private String birthday;

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone_mobile() {
        return phone_mobile;
    }

    public String getBirthday() {
        return birthday;
    }

}

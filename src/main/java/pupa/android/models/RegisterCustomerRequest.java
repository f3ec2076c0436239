/*
 * Carries the customer fields of a register call. They are set once through the constructor and
 * written to JSON by Gson under the snake_case keys in SerializedName. With no getters it is only
 * serialized, nested inside RegisterRequest under "customer".
 */
package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Customer part of the register request. Gender is 0 (not given), 1 (male) or 2 (female); the
 * birthday is "yyyy-MM-dd" or null; flag is the privacy consent.
 */
public class RegisterCustomerRequest {

    @SerializedName("login")
    @Expose
    private String login;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("first_name")
    @Expose
    private String first_name;

    @SerializedName("last_name")
    @Expose
    private String last_name;

    @SerializedName("phone_mobile")
    @Expose
    private String phone_mobile;

    /**
     * An int, so a gender never passed in would still go out as 0.
     */
    @SerializedName("gender")
    @Expose
    private int gender;

    /**
     * With Gson's default settings a null birthday is left out of the JSON entirely rather than
     * sent as null.
     */
    @SerializedName("birthday")
    @Expose
    private String birthday;

    @SerializedName("flag")
    @Expose
    private boolean flag;

    public RegisterCustomerRequest(String login, String email, String first_name, String last_name,
                                   String phone_mobile, int gender, String birthday, boolean flag) {
        this.login = login;
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
        this.phone_mobile = phone_mobile;
        this.gender = gender;
        this.birthday = birthday;
        this.flag = flag;
    }

}

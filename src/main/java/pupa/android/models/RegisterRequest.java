/*
 * Pairs the password with a RegisterCustomerRequest so Gson writes one JSON body: "password"
 * beside a nested "customer" object.
 */
package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Register request body: the password beside the customer's data.
 */
public class RegisterRequest {

    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("customer")
    @Expose
    private RegisterCustomerRequest customer;

    public RegisterRequest(String password, RegisterCustomerRequest customer) {
        this.password = password;
        this.customer = customer;
    }

}

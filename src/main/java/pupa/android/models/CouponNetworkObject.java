package pupa.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the coupon list, held under "coupons".
 */
public class CouponNetworkObject {

    @SerializedName("coupons")
    @Expose
    private List<Coupon> coupons;

    /**
     * Null when the answer has no "coupons" key.
     */
    public List<Coupon> getCoupons() {
        return coupons;
    }

}

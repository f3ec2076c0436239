/*
 * Tells ListAdapter how to diff two coupon lists. The id decides whether two entries are the same
 * coupon, and a field-by-field comparison decides whether its row needs rebinding.
 */
package pupa.android.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import pupa.android.models.Coupon;

public class CouponsDiffCallback extends DiffUtil.ItemCallback<Coupon>{

    @Override
    public boolean areItemsTheSame(@NonNull Coupon oldCoupon, @NonNull Coupon newCoupon) {
        // Ids are ints, so == compares their values.
        return oldCoupon.getId() == newCoupon.getId();
    }

    /**
     * Compares every displayed field plus content and code. Any mismatch, for example likes going
     * from 4 to 5, makes DiffUtil rebind that row. Objects.equals treats two nulls as equal, so
     * missing optional fields compare as unchanged.
     */
    @Override
    public boolean areContentsTheSame(@NonNull Coupon oldCoupon, @NonNull Coupon newCoupon) {
        return(
                newCoupon.getId() == oldCoupon.getId() &&
                Objects.equals(newCoupon.getTitle(), oldCoupon.getTitle()) &&
                Objects.equals(newCoupon.getStartValidity(), oldCoupon.getStartValidity()) &&
                Objects.equals(newCoupon.getEndValidity(), oldCoupon.getEndValidity()) &&
                Objects.equals(newCoupon.getImage(), oldCoupon.getImage()) &&
                Objects.equals(newCoupon.getLikes(), oldCoupon.getLikes()) &&
                Objects.equals(newCoupon.getContent(), oldCoupon.getContent()) &&
                Objects.equals(newCoupon.getCode(), oldCoupon.getCode()) &&
                Objects.equals(newCoupon.isUserLike(), oldCoupon.isUserLike())
        );
    }
}

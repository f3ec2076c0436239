/*
 * Callbacks a coupon list raises, each given the tapped row's adapter position.
 */
package pupa.android.adapters;

public interface CouponClickHandler {
    void onReadButtonClick(int position);
    void onLikeButtonClick(int position);
    void onShareButtonClick(int position);
}

/*
 * Home screen of cards and a scan button, where each click forwards a menu id to the host activity
 * through OnHomeInteractionListener. The listener is set in onAttach and cleared in onDetach.
 * Every click handler checks it for null, so clicks after detach are ignored. Apart from that
 * listener, the fragment holds no state.
 */
package pupa.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import pupa.android.R;

/**
 * Toplevel fragment shows the home fragment with all the clickable buttons.
 * Each button asks the linked activity to switch to a different section.
 */
public class HomeFragment extends Fragment {

    // linked activity reference
    private OnHomeInteractionListener mListener;

    /**
     * Only delegates to the superclass; nothing is read from savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // material card view "News"
        MaterialCardView newsCard = root.findViewById(R.id.news_card);
        newsCard.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onHomeMenuSelection(R.id.action_news);        // news -> R.id.action_news
            }
        });

        MaterialCardView beautyCard = root.findViewById(R.id.beauty_card);
        beautyCard.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onHomeMenuSelection(R.id.action_beauty);      // beauty -> R.id.action_beauty
            }
        });

        MaterialCardView couponCard = root.findViewById(R.id.coupon_card);
        couponCard.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onHomeMenuSelection(R.id.action_coupons);     // coupon -> R.id.action_coupons
            }
        });

        MaterialCardView storeCard = root.findViewById(R.id.store_card);
        storeCard.setOnClickListener(v -> {
            if (mListener != null) {
                // The store card sends -1 rather than an R.id menu value.
                mListener.onHomeMenuSelection(-1);
            }
        });

        MaterialButton scanButton = root.findViewById(R.id.scan_button);
        scanButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onHomeMenuSelection(R.id.action_none);        // scan button -> R.id.action_none
            }
        });

        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws at attach time if the host does not implement the listener, so a wrong host fails
        // before any click.
        if (context instanceof OnHomeInteractionListener) {
            mListener = (OnHomeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnHomeInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity, and the click
        // handlers' null checks skip forwarding.
        mListener = null;
    }
}

/*
 * Shows the saved products in a list and lets the user open a product's review or remove it.
 * onAttach stores the host as a menu listener, and onCreateView builds the views and the adapter.
 * onActivityCreated then gets the activity-scoped ProductListViewModel and observes its products,
 * and that observer relies on the views and adapter already built. Clicking a product opens one of
 * two review activities, chosen by whether it has a rating. Deleting a product cancels the
 * WorkManager work tagged with its id, then asks the ViewModel to update its state.
 */
package pupa.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButton;

import pupa.android.R;
import pupa.android.ReviewActivity;
import pupa.android.ShowReviewActivity;
import pupa.android.adapters.ProductAdapter;
import pupa.android.adapters.ProductClickHandler;
import pupa.android.adapters.ProductDiffCallback;
import pupa.android.database.entity.Product;
import pupa.android.database.viewmodel.ProductListViewModel;

/**
 * Fragment that shows the products (scanned or searched) that have been saved.
 * The user can hide the product and can access the review of each product.
 */
public class BeautyFragment extends Fragment {

    /**
     * Extra key for the product id, sent only to ReviewActivity.
     */
    private static final String KEY_PRODUCT_ID = "ProductIdKey";

    /**
     * Extra keys for name and color go to both activities. Link goes only to ReviewActivity, and
     * rating and review only to ShowReviewActivity.
     */
    private static final String KEY_PRODUCT_NAME = "ProductNameKey";
    private static final String KEY_PRODUCT_COLOR = "ProductColorKey";
    private static final String KEY_PRODUCT_LINK = "ProductLink";
    private static final String KEY_PRODUCT_RATING = "ProductRatingKey";
    private static final String KEY_PRODUCT_REVIEW = "ProductReviewKey";

    /**
     * Host activity, set in onAttach and cleared in onDetach, so a scan click after detach does
     * nothing.
     */
    private OnHomeInteractionListener mListener;

    private LinearLayout mListLayout;
    private ScrollView mEmptyLayout;
    /**
     * Loading spinner, hidden by the first list emission whatever its size.
     */
    private ProgressBar mProgress;

    private ProductListViewModel mProductListViewModel;
    private ProductAdapter mProductAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_beauty, container, false);

        mEmptyLayout = root.findViewById(R.id.empty_layout);
        mListLayout = root.findViewById(R.id.list_layout);
        mProgress = root.findViewById(R.id.loading);
        MaterialButton mScanButton = root.findViewById(R.id.scan_button);
        mScanButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onHomeMenuSelection(R.id.action_none);       // scan button -> R.id.action_none
            }
        });

        RecyclerView mRecyclerView = root.findViewById(R.id.list);
        ProductClickHandler productClickHandler = new ProductClickHandler() {
            @Override
            public void onItemClick(Product product) {
                onProductClick(product);
            }

            @Override
            public void onDeleteClick(Product product) {
                // Work is cancelled by tag before the state update is requested, so nothing queued
                // under this product id keeps running.
                WorkManager.getInstance(requireActivity()).cancelAllWorkByTag(product.getId());
                mProductListViewModel.updateState(product.getId());
            }
        };
        mProductAdapter = new ProductAdapter(new ProductDiffCallback(), productClickHandler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Declares that adapter changes never resize the RecyclerView itself, which lets it skip
        // relayout of its own bounds.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mProductAdapter);

        return root;
    }

    /**
     * Opens {@link ReviewActivity} if the product has not been rated yet, otherwise opens
     * {@link ShowReviewActivity} to show the saved review.
     */
    private void onProductClick(Product product) {
        // A product without a rating goes to ReviewActivity with id, name, color and link. A rated
        // product goes to ShowReviewActivity with name, color, rating and review, and no id.
        if (!product.hasRating()) {
            Intent reviewIntent = new Intent(requireActivity(), ReviewActivity.class);
            // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
            // stacking another copy.
            reviewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            reviewIntent.putExtra(KEY_PRODUCT_ID, product.getId());
            reviewIntent.putExtra(KEY_PRODUCT_NAME, product.getName());
            reviewIntent.putExtra(KEY_PRODUCT_COLOR, product.getColor());
            reviewIntent.putExtra(KEY_PRODUCT_LINK, product.getLink());
            startActivity(reviewIntent);
        } else {
            Intent reviewShowIntent = new Intent(requireActivity(), ShowReviewActivity.class);
            reviewShowIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            reviewShowIntent.putExtra(KEY_PRODUCT_NAME, product.getName());
            reviewShowIntent.putExtra(KEY_PRODUCT_COLOR, product.getColor());
            reviewShowIntent.putExtra(KEY_PRODUCT_RATING, product.getRating());
            reviewShowIntent.putExtra(KEY_PRODUCT_REVIEW, product.getReview());
            startActivity(reviewShowIntent);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so this ViewModel and its LiveData are shared with the
        // activity's other fragments and outlive this fragment's view.
        mProductListViewModel = new ViewModelProvider(requireActivity()).get(ProductListViewModel.class);
        // Tied to the view lifecycle, so the observer stops when the view is destroyed and a
        // recreated view does not add a second one.
        mProductListViewModel.getAllProducts().observe(getViewLifecycleOwner(), products -> {
            // An empty list shows only the empty layout, and a non-empty one shows only the list.
            // The spinner is hidden in both cases.
            if (products.isEmpty()) {
                mListLayout.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mListLayout.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.GONE);
            }
            // Submitted even when empty so old rows are cleared. ProductDiffCallback decides which
            // rows actually change.
            mProductAdapter.submitList(products);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive menu selections.
        if (context instanceof OnHomeInteractionListener) {
            mListener = (OnHomeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnHomeInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}

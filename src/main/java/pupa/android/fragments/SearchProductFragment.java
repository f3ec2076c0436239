/*
 * Shows product search results as a list and lets the user either switch to barcode search or open
 * one product. The host calls setProducts after each search and clearProducts to empty the view.
 * Both need onCreateView to have run first, because they use the adapter and the no-results text
 * view it creates. A tap on the barcode card finishes the host activity with a barcode flag, while
 * a tap on a row opens the details screen with that row's product id.
 */
package pupa.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import pupa.android.ProductDetailsActivity;
import pupa.android.R;
import pupa.android.adapters.SearchProductAdapter;
import pupa.android.models.Product;

public class SearchProductFragment extends Fragment {

    /**
     * Keys for the extras written into the outgoing intents; whoever reads those intents must use
     * the same strings.
     */
    private static final String EXTRA_IS_BARCODE = "SearchBarcodeExtra";
    private static final String PRODUCT_ID = "Pid";
    private static final String PRODUCT_FROM_SEARCH = "ProductFromSearch";

    private MaterialTextView mNoResultsTextView;
    private SearchProductAdapter mSearchProductAdapter;


    public SearchProductFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_products, container, false);

        MaterialCardView barcodeCardView = rootView.findViewById(R.id.card);
        // Finishing with RESULT_OK and only the barcode flag hands the choice back to the calling
        // activity rather than opening anything here.
        barcodeCardView.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra(EXTRA_IS_BARCODE, true);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        });

        RecyclerView recyclerView = rootView.findViewById(R.id.list);
        // The lambda reads mSearchProductAdapter when a row is tapped, not when it is built, so
        // the field is already assigned by then.
        mSearchProductAdapter = new SearchProductAdapter(position -> launchResult(mSearchProductAdapter.getProductId(position)));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mSearchProductAdapter);
        mNoResultsTextView = rootView.findViewById(R.id.no_results);

        return rootView;
    }


    public void setProducts(final List<Product> lastSearchProducts, final String query) {

        // A null or empty list counts as no results: the list is emptied and the query is
        // formatted into search_no_results_error, so the message names what was searched for.
        if (lastSearchProducts == null || lastSearchProducts.isEmpty()) {

            mSearchProductAdapter.setList(new ArrayList<Product>());
            String errorMessage = getString(R.string.search_no_results_error, query);
            mNoResultsTextView.setText(errorMessage);
            mNoResultsTextView.setVisibility(View.VISIBLE);

        } else {

            mSearchProductAdapter.setList(lastSearchProducts);
            mNoResultsTextView.setVisibility(View.GONE);

        }

    }

    public void clearProducts() {
        mSearchProductAdapter.setList(new ArrayList<Product>());
        mNoResultsTextView.setVisibility(View.GONE);
    }


    private void launchResult(final String productId) {
        Intent intent = new Intent(requireActivity(), ProductDetailsActivity.class);
        // REORDER_TO_FRONT brings a details activity already in the task forward instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(PRODUCT_FROM_SEARCH, true);
        intent.putExtra(PRODUCT_ID, productId);

        startActivity(intent);
    }

}

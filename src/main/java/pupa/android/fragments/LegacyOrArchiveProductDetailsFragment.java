/*
 * Shows one product that arrives as a JSON string in the fragment arguments: newInstance stores
 * the string, onCreate parses it with Gson, and onActivityCreated fills the views that
 * onCreateView looked up. Title and subtitle are set directly. Description, ingredients and
 * suggestions are converted from HTML to plain text once and cached in fields, so the toggle group
 * can swap them into a single shared text view. Two horizontal RecyclerViews that snap one page at
 * a time show the image gallery and the related products. The hosting activity must implement
 * OnLegacyOrArchiveProductDetailsInteractionListener, which supplies the user location for the
 * open-tracking event.
 */
package pupa.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import pupa.android.LinePagerIndicatorDecoration;
import pupa.android.R;
import pupa.android.adapters.ProductGalleryAdapter;
import pupa.android.adapters.RelatedProductsAdapter;
import pupa.android.models.LegacyOrArchiveProduct;
import pupa.android.network.Tracking;

public class LegacyOrArchiveProductDetailsFragment extends Fragment {

    private MaterialButtonToggleGroup mToggleGroup;
    /**
     * Plain-text copies of the product's HTML sections, built in onActivityCreated; each stays
     * null when its source is null or empty, and setting null on the text view shows no text.
     */
    private String mSuggestions;
    private String mIngredients;
    private String mDescription;
    private MaterialTextView mTextContentTextView;
    private MaterialTextView mTitleTextView;
    private MaterialTextView mSubtitleTextView;
    private RecyclerView mRelatedProductsList;
    private RecyclerView mGallery;
    private LegacyOrArchiveProduct mProduct;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnLegacyOrArchiveProductDetailsInteractionListener mListener;
    /**
     * Argument key under which newInstance stores the JSON and onCreate reads it back.
     */
    private static final String KEY_PRODUCT_JSON = "ProductJsonKey";

    public LegacyOrArchiveProductDetailsFragment() {
    }

    /**
     * Keeping the JSON in the arguments bundle rather than a field lets the framework hand it back
     * when it recreates the fragment.
     */
    public static LegacyOrArchiveProductDetailsFragment newInstance(String productJson) {

        LegacyOrArchiveProductDetailsFragment fragment = new LegacyOrArchiveProductDetailsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PRODUCT_JSON, productJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mProduct is only set here, and every later step reads it without a check, so the
        // arguments must carry the product JSON.
        if (getArguments() != null) {
            String productJson = getArguments().getString(KEY_PRODUCT_JSON);
            Gson gson = new Gson();
            // The TypeToken gives Gson the target type to build from the JSON text.
            Type type = new TypeToken<LegacyOrArchiveProduct>() {
            }.getType();
            mProduct = gson.fromJson(productJson, type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached here because the fragment manager adds it to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_legacy_archive_product_details, container, false);

        mToggleGroup = view.findViewById(R.id.toggle_button_group);
        mTitleTextView = view.findViewById(R.id.title);
        mSubtitleTextView = view.findViewById(R.id.subtitle);
        mTextContentTextView = view.findViewById(R.id.button_action_content);
        mRelatedProductsList = view.findViewById(R.id.related_list);
        mGallery = view.findViewById(R.id.gallery);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only products whose status is exactly "legacy" send the open event, with the flag true;
        // any other status sends nothing from this fragment.
        if (mListener != null && "legacy".equals(mProduct.getStatus())) {
            Tracking.sendProductOpenEvent(mProduct.getCode(), mListener.getUserLocation(), true);
        }

        // Each list gets its own snap helper and layout manager, because a RecyclerView cannot
        // share a LayoutManager with another; the related list builds a second set below.
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);

        String title = mProduct.getTitle();

        if (title != null && !title.isEmpty()) {
            // fromHtml decodes tags and entities, toString drops the styling spans, and trim
            // removes the blank lines that block tags leave at either end.
            mTitleTextView.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim());
        }

        ProductGalleryAdapter productGalleryAdapter = new ProductGalleryAdapter();
        productGalleryAdapter.setList(mProduct.getImages());
        mGallery.setLayoutManager(layoutManager);
        mGallery.addItemDecoration(new LinePagerIndicatorDecoration());
        mGallery.setHasFixedSize(true);
        mGallery.setAdapter(productGalleryAdapter);
        pagerSnapHelper.attachToRecyclerView(mGallery);

        String subtitle = mProduct.getSubtitle();

        if (subtitle != null && !subtitle.isEmpty()) {
            mSubtitleTextView.setText(HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim());
        }

        String description = mProduct.getDescription();

        if (description != null && !description.isEmpty()) {
            // Image tags are removed before conversion; the non-greedy match cuts each tag at its
            // own closing bracket, so "a<img src=x>b<img src=y>c" becomes "abc" instead of losing
            // the text between tags.
            mDescription = HtmlCompat.fromHtml(description.replaceAll("<img.+?>", ""), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
        }

        String ingredients = mProduct.getIngredients();

        if (ingredients != null && !ingredients.isEmpty()) {
            mIngredients = HtmlCompat.fromHtml(ingredients, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
        }

        String suggestions = mProduct.getSuggestions();

        if (suggestions != null && !suggestions.isEmpty()) {
            mSuggestions = HtmlCompat.fromHtml(suggestions, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
        }

        // The description is shown first, before any toggle event fires.
        updateTextContent(mDescription);

        // The listener fires for both checking and unchecking, so one user tap on a new button
        // delivers an uncheck for the old button and a check for the new one.
        mToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {

            // Keep one button always checked
            if (group.getCheckedButtonId() == View.NO_ID) {
                // Re-checking the button the user just cleared restores it; that check fires this
                // listener again with isChecked true and reloads the same text.
                group.check(checkedId);
                return;
            }

            // Uncheck events carry the old button's id, so only the newly checked button may
            // change the text.
            if (!isChecked) {
                return;
            }

            // Ids not listed here leave the text as it is.
            switch (checkedId) {

                case R.id.description_button:
                    updateTextContent(mDescription);
                    break;

                case R.id.ingredients_button:
                    updateTextContent(mIngredients);
                    break;

                case R.id.suggestions_button:
                    updateTextContent(mSuggestions);
                    break;
            }
        });

        RelatedProductsAdapter relatedProductsAdapter = new RelatedProductsAdapter();
        // Related products use the same paging layout and indicator as the gallery, but without
        // setHasFixedSize.
        relatedProductsAdapter.setList(mProduct.getRelatedProducts());
        PagerSnapHelper relatedPagerHelper = new PagerSnapHelper();
        LinearLayoutManager layoutRelatedProductsManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        mRelatedProductsList.setLayoutManager(layoutRelatedProductsManager);
        mRelatedProductsList.addItemDecoration(new LinePagerIndicatorDecoration());
        mRelatedProductsList.setAdapter(relatedProductsAdapter);
        relatedPagerHelper.attachToRecyclerView(mRelatedProductsList);
    }

    /**
     * The single text view is shared by all three sections; a null section clears it.
     */
    private void updateTextContent(String content) {
        mTextContentTextView.setText(content);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is only safe after this check; a host without the interface stops the app at
        // attach time.
        if (context instanceof OnLegacyOrArchiveProductDetailsInteractionListener) {
            mListener = (OnLegacyOrArchiveProductDetailsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnLegacyOrArchiveProductDetailsInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the activity be freed and makes the null check in
        // onActivityCreated skip tracking.
        mListener = null;
    }
}

/*
 * Shows a live product page in a WebView, reads the product's details from it, and lets the user
 * add the product to a local list or open it in a browser. loadProductWebPage picks the first URL
 * from the arguments, and shouldOverrideUrlLoading rewrites every later navigation. onPageStarted
 * hides the UI and clears five loaded flags. onPageFinished injects click hooks and reads name,
 * image, canonical link, pid and colour through evaluateJavascript. Each result sets its flag and
 * calls checkFinishLoading, which queries the view model once all five values are present; the
 * checkIsVisible observer then sets the add button and reveals the page and buttons. Adding
 * inserts or updates the database record and schedules a reminder with WorkManager.
 */
package pupa.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.TimeUnit;

import pupa.android.NotificationWorker;
import pupa.android.R;
import pupa.android.database.entity.Product;
import pupa.android.database.viewmodel.ProductListViewModel;
import pupa.android.network.Tracking;

public class LiveProductDetailsFragment extends Fragment {

    /**
     * True when checkIsVisible reports a count above zero for the current pid, or after the user
     * adds the product; it picks the add button's label and icon.
     */
    private boolean isProductAdded;
    private String mBaseLink;
    /**
     * The canonical link plus a fixed tracking query, opened by the shop button.
     */
    private String mFullLinkWithTracking;
    private String mImage;
    private String mName;
    /**
     * One flag for each of the five values read in onPageFinished; onPageStarted resets them, so
     * every new page must report all five again before checkFinishLoading acts.
     */
    private boolean isImageLoaded;
    private boolean isNameLoaded;
    private boolean isShopLinkLoaded;
    private boolean isPidLoaded;
    private boolean isColorLoaded;
    private String mPid;
    private String mColor;
    /**
     * Chooses the first URL in loadProductWebPage and turns off link rewriting in
     * shouldOverrideUrlLoading.
     */
    private boolean isFromProductSearchByName;
    /**
     * Stops a second tap on the shop button from opening the browser twice; onResume clears it
     * when the user comes back.
     */
    private boolean isClicked;
    /**
     * Set by a main-frame load error so that the following onPageFinished skips its scripts;
     * onPageFinished also clears it.
     */
    private boolean isPageError;
    private ProductListViewModel mProductListViewModel;
    private OnProductDetailsInteractionListener mListener;
    private MaterialButton mAddButton;
    private MaterialButton mShopButton;
    private WebView mWebView;
    /**
     * The name key is used only for the worker's input data, while the id key serves both the
     * fragment arguments and the worker input.
     */
    private static final String KEY_PRODUCT_NAME = "ProductNameKey";
    private static final String KEY_PRODUCT_ID = "ProductIdKey";
    private static final String KEY_PRODUCT_FROM_SEARCH = "ProductFromSearchKey";

    public LiveProductDetailsFragment() {
    }

    public static LiveProductDetailsFragment newInstance(String pid, boolean isFromSearch) {

        LiveProductDetailsFragment fragment = new LiveProductDetailsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PRODUCT_ID, pid);
        args.putBoolean(KEY_PRODUCT_FROM_SEARCH, isFromSearch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPid = getArguments().getString(KEY_PRODUCT_ID);
            isFromProductSearchByName = getArguments().getBoolean(KEY_PRODUCT_FROM_SEARCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_live_product_details, container, false);

        mProductListViewModel = new ViewModelProvider(this).get(ProductListViewModel.class);
        // A null count leaves the button state unchanged but still ends the loading state. The
        // observer is registered before the views below are found, but LiveData only delivers to a
        // started owner, so the callback runs after they are set.
        mProductListViewModel.checkIsVisible().observe(getViewLifecycleOwner(), count -> {
            if (count != null) {
                isProductAdded = count > 0;
                updateAddButton();
            }
            if (mListener != null) {
                mListener.stopLoading();
                showButtons();
                mWebView.setVisibility(View.VISIBLE);
            }
        });

        mWebView = view.findViewById(R.id.webview);
        mAddButton = view.findViewById(R.id.add_button);
        mShopButton = view.findViewById(R.id.shop_button);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lambda reads mPid at click time, so it uses the pid from the latest page or colour
        // change, not the argument.
        mAddButton.setOnClickListener(view -> onAddClick(mPid));

        mShopButton.setOnClickListener(view -> onShopClick());

        mWebView.getSettings().setJavaScriptEnabled(true);

        // Consuming every long click keeps the WebView from starting text selection or showing its
        // context menu.
        mWebView.setOnLongClickListener(v -> true);

        // Bridge called from the scripts injected in onPageFinished
        mWebView.addJavascriptInterface(
                new Object() {
                    // Page scripts call these methods as performClick.<name>; the calls arrive on
                    // a WebView background thread, not the UI thread.
                    @JavascriptInterface
                    public void onVideoTutorialClick(String url) {
                        Tracking.sendProductVideoTutorialEvent(mPid, mListener.getUserLocation(), url);
                    }

                    @JavascriptInterface
                    public void onShareClick() {
                        Tracking.sendProductShareEvent(mPid, mListener.getUserLocation());
                    }

                    @JavascriptInterface
                    public void onColorClick(String pid, String color) {
                        // Only a different pid counts as a new variant; the new pid is sent to the
                        // database check so the add button shows whether that variant is stored.
                        if (!pid.equals(mPid)) {
                            mPid = pid;
                            mColor = color;
                            checkIfProductVisibleInDatabase();
                        }
                    }
                }, "performClick");

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Loading is shown and the page and buttons are hidden until the database answer
                // arrives through the checkIsVisible observer.
                if (mListener != null) {
                    mListener.startLoading();
                    hideButtons();
                    mWebView.setVisibility(View.GONE);
                }

                isNameLoaded = false;
                isImageLoaded = false;
                isColorLoaded = false;
                isPidLoaded = false;
                isShopLinkLoaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A failed page, or a callback after the fragment has left its activity, gets no
                // scripts; the error flag is cleared so the next load proceeds normally.
                if (isPageError || !isAdded()) {
                    isPageError = false;
                    return;
                }

                view.loadUrl("javascript:(function(){ document.body.style.paddingBottom = '80px'})();");

                // Rewires each play button and video cover to report its video link, pairing the
                // three lists by index, and makes the share button report a share; all hooks call
                // the performClick bridge.
                view.loadUrl("javascript: var videoUrlList = document.getElementsByClassName('video-url');" +
                        "var buttonPlayList = document.getElementsByClassName('button play');" +
                        "var videoImageList =  document.getElementsByClassName('video-cover');" +
                        "for (var index = 0; index < buttonPlayList.length; ++index) {" +
                        "buttonPlayList[index].setAttribute('onClick', 'performClick.onVideoTutorialClick(\"'+videoUrlList[index].href+'\");');" +
                        "videoImageList[index].setAttribute('onClick', 'performClick.onVideoTutorialClick(\"'+videoUrlList[index].href+'\");');" +
                        "}" +
                        "shareButton = document.getElementById('socialShareButton');" +
                        "shareButton.setAttribute('onClick', 'performClick.onShareClick();');");

                // Defines a helper that runs one second after any click inside the product area,
                // reads the pid and the colour's display value, and passes both to onColorClick;
                // the delay lets the page react to the click before the values are read.
                view.loadUrl("javascript:function getProdDetails(){" +
                        "   setTimeout(" +
                        "       function(){" +
                        "           var pid = document.getElementById('pid').value;" +
                        "           var color = JSON.parse(document.getElementsByClassName('product-variations')[0].getAttribute('data-attributes')).Colore.displayValue;" +
                        "           performClick.onColorClick(pid,color);" +
                        "       }, 1000);" +
                        "}" +
                        "document.getElementById('pdpMain').addEventListener('click', function(){getProdDetails();});");

                // evaluateJavascript returns its result JSON-encoded, so strings arrive wrapped in
                // quotes; removing every double quote strips them, along with any quotes inside
                // the value. A missing element yields the text null, which checkFinishLoading
                // rejects.
                view.evaluateJavascript("(function() { return (document.getElementsByClassName('product-title')[0].innerText); })();", result -> {
                    isNameLoaded = true;
                    mName = result.replace("\"", "");
                    checkFinishLoading();
                });

                view.evaluateJavascript("(function() { return (document.getElementsByClassName('primary-image')[0].src); })();", result -> {
                    isImageLoaded = true;
                    mImage = result.replace("\"", "");
                    checkFinishLoading();
                });

                // The canonical link is cut at its first "#", e.g. ".../item.html#tab" becomes
                // ".../item.html", and then the tracking query is appended.
                view.evaluateJavascript("(function() { return (document.querySelector('link[rel=\"canonical\"]').href); })();", result -> {
                    isShopLinkLoaded = true;
                    mBaseLink = result.replace("\"", "");
                    if (mBaseLink.contains("#")) {
                        mBaseLink = mBaseLink.substring(0, mBaseLink.indexOf("#"));
                    }
                    mFullLinkWithTracking = mBaseLink + "?utm_source=app&utm_medium=app&utm_content=addtocart_button&utm_campaign=prodotti";
                    checkFinishLoading();
                });

                // The pid from the page replaces the one from the arguments, so later database
                // checks, adds and tracking events use it.
                view.evaluateJavascript("(function() { return (document.getElementById('pid').value); })();", result -> {
                    isPidLoaded = true;
                    mPid = result.replace("\"", "");
                    checkFinishLoading();
                });

                view.evaluateJavascript("(function() { return (JSON.parse(document.getElementsByClassName('product-variations')[0].getAttribute('data-attributes')).Colore.displayValue)})();", result -> {
                    isColorLoaded = true;
                    mColor = result.replace("\"", "");
                    checkFinishLoading();
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlString = request.getUrl().toString();
                // Rewrite product links to the script-free product page
                if (!isFromProductSearchByName && !urlString.contains("disablejs=1")) {
                    if (!urlString.contains("ProdBar?") && !urlString.contains("search?")) {
                        // The pid is the last path segment up to its last "."; a segment with no
                        // "." is taken whole.
                        int pidStart = urlString.lastIndexOf("/") + 1;
                        // For example, ".../face/ab12.html" gives pid "ab12" and loads
                        // ".../ProdBar?pid=ab12&disablejs=1", while ".../face/ab12" gives "ab12"
                        // as well.
                        int pidEnd = urlString.lastIndexOf(".") >= pidStart ? urlString.lastIndexOf(".") : urlString.length();
                        urlString = "https://www.cosmetics-shop.example/ProdBar?pid=" + urlString.substring(pidStart, pidEnd);
                    }
                    urlString += "&disablejs=1";
                }
                // Every navigation is loaded here and true stops the WebView from loading the
                // original; URLs that already contain disablejs=1 pass through unchanged, so the
                // rewritten load does not get rewritten again.
                mWebView.loadUrl(urlString);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing is a connection error; a failed image or script
                // of a loaded page is not.
                if (mListener != null && request.isForMainFrame()) {
                    // Hiding the page and setting isPageError makes the coming onPageFinished skip
                    // its scripts.
                    mListener.showConnectionError();
                    mWebView.setVisibility(View.GONE);
                    isPageError = true;
                }
            }
        });

        // The first load starts only after the client and the bridge are set, so the first page
        // gets both.
        loadProductWebPage();
    }

    private void hideButtons() {
        mAddButton.setVisibility(View.GONE);
        mShopButton.setVisibility(View.GONE);
    }

    private void showButtons() {
        mAddButton.setVisibility(View.VISIBLE);
        mShopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only a click while the product is not stored does anything; the flag and button change at
     * once rather than waiting for the database.
     */
    private void onAddClick(@NonNull String id) {
        if (!isProductAdded) {
            insertNewProduct(id, mName, mImage, mBaseLink, mColor);
            isProductAdded = true;
            updateAddButton();
        }
    }

    /**
     * The observer removes itself after the first value, making this a one-time lookup. An
     * existing record gets updateState, plus a reminder only if it has no rating; a missing record
     * is inserted with the values read from the page, unflagged, and gets a reminder.
     */
    private void insertNewProduct(@NonNull final String id, final String name, final String image, final String url, final String color) {
        final LiveData<Product> productLiveData = mProductListViewModel.getProduct(id);
        // The fragment itself is the lifecycle owner here, not the view, so the lookup can finish
        // while the view is being replaced.
        productLiveData.observe(this, new Observer<Product>() {

            @Override
            public void onChanged(Product product) {

                if (product != null) {
                    mProductListViewModel.updateState(id);
                    if (!product.hasRating()) {
                        planNotification(id, name);
                    }
                } else {
                    Product newProduct = new Product(id, image, name, color, url, false);
                    mProductListViewModel.insert(newProduct);
                    planNotification(id, name);
                }
                productLiveData.removeObserver(this);
            }
        });
    }

    /**
     * Skipped when detached, because requireActivity would throw. The one-time work is tagged with
     * the product id, carries the name and id as input, and runs after ten days.
     */
    private void planNotification(@NonNull String productId, String productLabel) {
        if (isAdded()) {
            Data data = new Data.Builder()
                    .putString(KEY_PRODUCT_NAME, productLabel)
                    .putString(KEY_PRODUCT_ID, productId)
                    .build();

            OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                    .addTag(productId)
                    .setInputData(data)
                    .setInitialDelay(10, TimeUnit.DAYS)
                    .build();

            WorkManager.getInstance(requireActivity()).enqueue(notificationWork);
        }
    }

    private void onShopClick() {
        // The intent opens the tracked link in whatever app handles it, usually the browser.
        if (!isClicked) {
            isClicked = true;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFullLinkWithTracking));
            startActivity(intent);
        }
    }

    /**
     * Passes the current pid to the view model, whose checkIsVisible data is watched by the
     * observer set in onCreateView.
     */
    private void checkIfProductVisibleInDatabase() {
        mProductListViewModel.updateCheckIsVisibleIndex(mPid);
    }

    private void updateAddButton() {
        // getString and requireActivity need an attached fragment, so a late database callback
        // after detach changes nothing.
        if (isAdded()) {
            if (isProductAdded) {
                mAddButton.setText(getString(R.string.product_details_added_button));
                mAddButton.setIcon(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_check_black_24dp));
            } else {
                mAddButton.setText(getString(R.string.product_details_button));
                mAddButton.setIcon(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_add_black_24dp));
            }
        }
    }

    private void checkFinishLoading() {
        // Runs after each of the five callbacks, but acts only on the call that completes the set,
        // whatever order they arrive in.
        if (isNameLoaded && isImageLoaded && isShopLinkLoaded && isPidLoaded && isColorLoaded) {
            // Each value is checked for the literal "null" that JavaScript returns for a missing
            // value.
            if (!mName.equals("null") && !mImage.equals("null") && !mBaseLink.equals("null") && !mPid.equals("null") && !mColor.equals("null")) {
                // An incomplete page shows no buttons, because this query, whose answer reveals
                // them, is never sent.
                checkIfProductVisibleInDatabase();
                Tracking.sendProductOpenEvent(mPid, mListener.getUserLocation(), false);
            }
        }
    }

    /**
     * From search the pid goes to the Product-Barcode endpoint, otherwise to the site search; both
     * URLs ask for the script-free page with disablejs=1, so shouldOverrideUrlLoading leaves the
     * first load alone.
     */
    private void loadProductWebPage() {
        String url;
        if (isFromProductSearchByName) {
            url = "https://www.cosmetics-shop.example/on/demandware.store/Sites-SHOP_IT-Site/it_IT/Product-Barcode?pid=" + mPid + "&disablejs=1";
        } else {
            url = "https://www.cosmetics-shop.example/search?q=" + mPid + "&disablejs=1";
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the shop button once the user returns, for example from the browser.
        isClicked = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is only safe after this check; a host without the interface stops the app at
        // attach time.
        if (context instanceof OnProductDetailsInteractionListener) {
            mListener = (OnProductDetailsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnProductDetailsInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the activity be freed; the lifecycle callbacks check for
        // null, but the bridge methods and checkFinishLoading do not.
        mListener = null;
    }
}

/*
 * Hosts one web portal page inside a WebView and routes its navigation, popups, uploads and
 * location prompts through Android. The host activity's lifecycle drives loading:
 * onActivityCreated sets up the main view and either loads the start page or restores state that
 * onPause saved in webViewBundle. UriWebViewClient sorts every link: it blocks some, loads some
 * itself with an added app flag, hands others to outside apps, or lets the WebView load them.
 * UriChromeClient creates hidden popup WebViews in the frame container, tagged from tabIndex,
 * which removeOtherTabs later tears down. File inputs go through Dexter permission checks and a
 * camera-or-file chooser, and the result comes back through onActivityResult into the pending
 * uploadMessage callback.
 */
package net.obdanor.wiz.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.obdanor.wiz.R;
import net.obdanor.wiz.activities.MainActivity;
import net.obdanor.wiz.utils.Constants;
import net.obdanor.wiz.utils.Utils;

public class SavedFragment extends Fragment {

    private static final String TAG = SavedFragment.class.getSimpleName();
    /**
     * URL the main view showed when the last popup window was opened by onCreateWindow. A later
     * navigation to exactly this URL closes all popups. Empty means no popup has been opened since
     * the last reset.
     */
    private String redirectUrl = "";
    /**
     * Start page. It is loaded on a fresh setup, on reset and on refresh with nothing to restore,
     * and finishing it clears the view's history.
     */
    private final String initialUrl = "https://www.portal-host.example/index.php?pageaction=kat&modid=1&sctid=5&app=Y";
    /**
     * Last URL the main view's client routed through its general branch. It becomes the text of
     * the share sheet, so the share link itself never overwrites it.
     */
    private String previousUrl = initialUrl;

    /**
     * Set by a granted location permission and cleared only by the "proceed anyway" dialog button.
     * It is read when answering a page's geolocation prompt.
     */
    private boolean granted = false;

    /**
     * Saved main view state. Null means there is nothing to restore, so onActivityCreated does a
     * fresh load. A non-null but empty bundle falls back to loading the start page.
     */
    private Bundle webViewBundle;

    private RelativeLayout errorView;

    /**
     * Request code that ties the chooser launched in openFileChooser to the result handled in
     * handleFileAfterSelection.
     */
    public static final int REQUEST_SELECT_FILE = 1234;
    /**
     * Content URI given to camera apps as EXTRA_OUTPUT. A capture result that carries no data is
     * reported as this URI.
     */
    private Uri imageUri;

    /**
     * Cached in onActivityCreated. Every Dexter call, dialog, FileProvider lookup and popup
     * WebView uses it, so none of them may run before that callback.
     */
    private FragmentActivity parentActivity;

    /**
     * Forgets the redirect and share URLs and the saved state. With once true, the start page
     * loads now. With false, the next onActivityCreated finds a null bundle and goes through
     * setupWebView instead.
     */
    public void resetWebview(boolean once) {
        redirectUrl = "";
        previousUrl = initialUrl;
        webViewBundle = null;
        if (once) {
            mainWebView.loadUrl(initialUrl);
        }
    }

    // Camera and Gallery Photos
    public ValueCallback<Uri[]> uploadMessage;


    private WebView mainWebView;

    /**
     * Suffix for popup tags, giving "tab_1", "tab_2" and so on. It only grows and is never reset,
     * so each popup created by this fragment gets a distinct tag.
     */
    private int tabIndex = 1;
    /**
     * Frame that popup WebViews are added to and removed from. When it is null, popups are still
     * created and handed to the engine but never attached.
     */
    private FrameLayout mContainer;

    /**
     * Run when the start page finishes loading, so the back button cannot step to pages seen
     * before it. clearCache(true) also drops the disk cache, not only memory.
     */
    private void resetWebViewHistory() {
        try {
            mainWebView.clearCache(true);
            mainWebView.clearHistory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts strArg in the arguments bundle under "key". The fragment is meant to be built this way
     * so the argument survives recreation.
     */
    public static SavedFragment newInstance(final String strArg) {
        final SavedFragment fragment = new SavedFragment();
        final Bundle args = new Bundle();
        args.putSerializable("key", strArg);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_saved, container, false);
        configureSavedFragmentViews(rootView);
        return rootView;
    }

    /**
     * By the time this runs, onCreateView has bound the views and the activity exists. The clients
     * are installed before any URL is loaded or any state is restored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        parentActivity = getActivity();

        initWebviewConfig();

        // A null bundle means the fragment never paused or was just reset. A non-null one means
        // the view was rebuilt for a fragment instance that kept its fields.
        if (webViewBundle == null) {
            setupWebView();
        } else {
            // When offline, the error view replaces the WebView, and pull-to-refresh is the way to
            // retry.
            if (Utils.isConnectionAcceptable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                mainWebView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // An empty bundle is a pause before the view held any page, so restoreState would
                // have nothing to apply and the start page loads instead.
                if (!webViewBundle.isEmpty()) {
                    mainWebView.restoreState(webViewBundle);
                } else {
                    mainWebView.loadUrl(initialUrl);
                }
            } else {
                mainWebView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        }
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Snapshots the back/forward list and the current page on every pause. A later
     * onActivityCreated or refresh on a blank view can then restore the view where it was.
     */
    @Override
    public void onPause() {
        super.onPause();
        webViewBundle = new Bundle();
        mainWebView.saveState(webViewBundle);
    }

    /**
     * Registered on start and removed on stop, so the listener never outlives the visible view
     * tree.
     */
    @Override
    public void onStart() {
        super.onStart();
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public void onStop() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onStop();
    }

    /**
     * Cancels a chooser callback still pending after a cancelled pick. A successful pick has
     * already cleared it in onActivityResult, which runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        resetPathCallback();
    }

    /**
     * All results are routed to the upload handler, which ignores any request code other than
     * REQUEST_SELECT_FILE.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("", "");
        handleFileAfterSelection(requestCode, resultCode, data);
    }

    // Checks which file should be submitted to web upload - Photos from Camera or Gallery
    private void handleFileAfterSelection(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves uploadMessage set here, and onResume then answers
        // it with an empty array.
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == REQUEST_SELECT_FILE && resultCode == Activity.RESULT_OK) {
                // No page is waiting for a file, for example after the chooser was already
                // cancelled, so the result is dropped.
                if (uploadMessage == null) return;
                // A camera capture with EXTRA_OUTPUT returns no data URI and no clip data. In that
                // case the picture is the file behind imageUri, so that URI becomes the single
                // result. A gallery pick instead carries its URIs in data, and parseResult
                // extracts them.
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    Uri[] results = {imageUri};
                    try {
                        MediaStore.Images.Media.getBitmap(parentActivity.getContentResolver(), imageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    uploadMessage.onReceiveValue(results);
                } else {
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }
                // The WebView accepts one answer per file input, so the callback is dropped once
                // it has been used.
                uploadMessage = null;
            }
        } else {
            // Below API 21 the page gets an empty selection and the user sees a failure toast.
            uploadMessage.onReceiveValue(new Uri[]{});
            uploadMessage = null;
            Toast.makeText(getContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    // Cancels a pending file chooser callback
    private void resetPathCallback() {
        // An empty array tells the page no file was chosen. Without it the same input could not
        // open the chooser again.
        if (uploadMessage == null) return;
        uploadMessage.onReceiveValue(new Uri[]{});
        uploadMessage = null;
    }

    // Back button web view history
    public boolean canGoBack() {
        // The host's back handling asks this first and calls setGoBack only when it is true. That
        // is why setGoBack itself has no null check.
        return mainWebView != null && mainWebView.canGoBack();
    }

    public void setGoBack() {
        mainWebView.goBack();
    }

    // Remove other tabs from container
    private void removeOtherTabs() {
        // Keeps only a WebView tagged "tab_0" and destroys every other WebView child, which covers
        // all popups created in onCreateWindow. The view is hidden and detached before destroy so
        // it is no longer drawn or attached when destroyed.
        try {
            if (mContainer != null) {
                // Walks from the end because removing a child shifts the later ones down.
                for (int i = mContainer.getChildCount() - 1; i >= 0; i--) {
                    View view = mContainer.getChildAt(i);
                    if (view != null && view instanceof WebView) {
                        WebView webView = (WebView) view;
                        // An untagged WebView counts as a popup and is removed too.
                        if (webView.getTag() == null || !webView.getTag().equals("tab_0")) {
                            webView.setVisibility(View.GONE);
                            mContainer.removeView(webView);
                            webView.destroy();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the app=Y flag to a portal or account URL that lacks it. Any URL containing "app=Y"
     * anywhere is returned unchanged.
     */
    private String transformUrl(String url) {

        if (!url.contains("app=Y")) {
            // With a query that has several parameters, the flag is appended with "&":
            // "/p?a=1&b=2" becomes "/p?a=1&b=2&app=Y". A trailing slash is cut first: "/p?a=1&b=/"
            // becomes "/p?a=1&b=&app=Y".
            if (url.contains("&")) {
                if (!url.endsWith("/")) {
                    url += "&app=Y";
                } else {
                    url = url.substring(0, url.length() - 1);
                    url += "&app=Y";
                }
            } else {
                // With a single-parameter query, "/p?a=1" becomes "/p?a=1&app=Y". The two search
                // pages are left without the flag.
                if (url.contains("?")) {
                    if (!url.contains("search-places") && !url.contains("search-agenda")) {
                        url += "&app=Y";
                    }
                } else {
                    // With no query at all, "/p" becomes "/p?app=Y", except for the two search
                    // pages.
                    if (!url.endsWith("/")) {
                        if (!url.contains("search-places") && !url.contains("search-agenda")) {
                            url += "?app=Y";
                        }
                    } else {
                        // With a trailing slash, "/p/" becomes "/p?app=Y". The search page
                        // exclusion is not checked on this path.
                        url = url.substring(0, url.length() - 1);
                        url += "?app=Y";
                    }
                }
            }
        }
        return url;
    }

    /**
     * Binds every view the other methods use. It runs in onCreateView, before onActivityCreated
     * configures and loads the WebView.
     */
    private void configureSavedFragmentViews(final ViewGroup rootView) {
        mainWebView = rootView.findViewById(R.id.mainWebView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayoutLatest);
        errorView = rootView.findViewById(R.id.errorView);
        mContainer = rootView.findViewById(R.id.webview_frame);
    }

    /**
     * Asks for fine location through Dexter and calls answer after either outcome. Because of
     * onSameThread, the listener runs on the calling thread.
     */
    private void requestLocationPermission(final Runnable answer) {
        Dexter.withActivity(parentActivity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Log.d(TAG, "onPermissionGranted");
                        // The flag is set before answer runs, so the geolocation callback reads
                        // the new value.
                        granted = true;
                        answer.run();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.d(TAG, "onPermissionDenied");
                        // The dialog only opens here and answer runs at once. The prompt is
                        // therefore answered from the permanentlyDenied value left by an earlier
                        // dialog choice, not from the button pressed now.
                        showDeniedAlert();
                        answer.run();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        // No rationale is shown; the system request simply proceeds.
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Set by "proceed anyway". When set, a denied prompt is answered with retain true, so the
     * WebView stops asking that origin again.
     */
    private boolean permanentlyDenied = false;
    /**
     * Non-cancelable, so the user must pick one of the two buttons.
     */
    private void showDeniedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(R.string.dont_allow_geo_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.go_back,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "Go back" clears the remembered refusal and reloads the page, so the
                        // page's location request runs again and can prompt again.
                        permanentlyDenied = false;
                        dialog.cancel();
                        mainWebView.reload();
                    }
                });
        builder.setNegativeButton(
                R.string.proceed_anyway,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both fields are written together, so the next prompt for this view is
                        // denied and the denial is remembered.
                        granted = false;
                        permanentlyDenied = true;
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Runs on pull-to-refresh, which the scroll listener allows only at the top of the page.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (Utils.isConnectionAcceptable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                swipeRefreshLayout.setRefreshing(true);
                errorView.setVisibility(View.GONE);
                mainWebView.setVisibility(View.VISIBLE);
                // An empty back/forward list means the view never loaded anything, for example
                // after starting offline. It then restores the saved state or loads the start
                // page, because reload would have no page to reload.
                if (mainWebView.copyBackForwardList().getSize() == 0) {
                    if (webViewBundle != null) {
                        if (!webViewBundle.isEmpty()) {
                            mainWebView.restoreState(webViewBundle);
                        } else {
                            mainWebView.loadUrl(initialUrl);
                        }
                    } else {
                        mainWebView.loadUrl(initialUrl);
                    }
                } else {
                    mainWebView.reload();
                }
            } else {
                mainWebView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
            // The spinner is stopped as soon as the load has been started, not when the page
            // finishes loading.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };
    /**
     * Allows the refresh gesture only at scroll position 0. This keeps an upward scroll inside the
     * page from being taken as a pull-to-refresh.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (mainWebView.getScrollY() == 0) {
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    };

    /**
     * Configures the main view. The same settings are repeated for each popup in onCreateWindow,
     * so a change here usually belongs there too.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebviewConfig() {
        final WebSettings webSettings = mainWebView.getSettings();

        // From Lollipop on, third-party cookies are allowed per view. Before that, only the global
        // cookie flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Multiple windows together with script-opened windows make the engine call onCreateWindow
        // for popups instead of loading them in this view.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setGeolocationEnabled(true);

        // Every page request goes out with the app's fixed user agent from Constants.
        webSettings.setUserAgentString(Constants.USER_AGENT);

        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setHorizontalScrollBarEnabled(false);

        // Both clients are attached before the first loadUrl, so the very first navigation is
        // already routed.
        mainWebView.setWebViewClient(new UriWebViewClient());
        // The main view must carry a tag from the layout, or toString throws here. Geolocation
        // prompts are honored only when this tag is "tab_0".
        mainWebView.setWebChromeClient(new UriChromeClient(mainWebView.getTag().toString()));
    }

    /**
     * Fresh load path, used when there is no saved state. When offline, it shows the error view
     * instead of loading.
     */
    private void setupWebView() {
        if (Utils.isConnectionAcceptable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            errorView.setVisibility(View.GONE);
            mainWebView.setVisibility(View.VISIBLE);
            mainWebView.loadUrl(initialUrl);
        } else {
            mainWebView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes navigation in the main view. Returning true means the client handled the link and the
     * WebView loads nothing. Returning false lets the WebView load the URL itself.
     */
    private class UriWebViewClient extends WebViewClient {

        /**
         * From API 24 the framework calls this overload. The String overload below does the same
         * routing for older devices.
         */
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String scheme;

            // The checks run in this order: blocked error page, logout, maps, then the general
            // branch. After those come the phone and share links. Every path that does not return
            // early ends with true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d(TAG, "shouldOverrideUrlLoading");
                Log.d(TAG, request.getUrl().toString());
                // This one fixed error URL is swallowed, so the view stays on its current page.
                if (request.getUrl().toString().equals("https://m.facebook.com/oauth/error/?error_code=PLATFORM__LOGIN_DISABLED_FROM_WEBVIEW&display=touch")) {
                    Log.d(TAG, "--- HERE ---");
                    return true;
                }
                // Logout also switches the host activity to its home tab. The URL is still routed
                // below, so as a portal URL it is loaded with the app flag.
                if (request.getUrl().toString().contains("https://www.portal-host.example/index.php?modid=SubAccount&actid=logout")) {
                    if (parentActivity instanceof MainActivity) {
                        ((MainActivity) parentActivity).switchTabToHome();
                    }
                }
                // Maps links open in an outside app, and any popups are closed.
                if (request.getUrl().toString().contains("google.com/maps")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (!request.getUrl().toString().startsWith("tel:")
                        && !request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    // Only links reaching this branch update the share text. That leaves the share
                    // link itself out, so it shares the page seen before it.
                    previousUrl = request.getUrl().toString();
                    // Despite its name, scheme holds the URL's host. It is null for URLs without
                    // one, so every host check tests for null first.
                    scheme = Uri.parse(request.getUrl().toString()).getHost();
                    Log.i(TAG, String.valueOf(scheme));
                    // This sign-in host is blocked with a toast.
                    if (scheme != null && scheme.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                        return true;
                    } else if (request.getUrl().toString().equals(redirectUrl)) {
                        // Returning to the page that opened the popup closes all popups and lets
                        // the main view load it normally.
                        removeOtherTabs();
                        return false;
                    } else if (scheme != null && (scheme.equals("m.facebook.com") || scheme.equals("mobile.facebook.com")
                            ||scheme.equals("www.facebook.com"))) {
                        // The social login hosts load inside the current view, which is made
                        // visible.
                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if ((request.getUrl().toString().startsWith("reservationplatform") ||
                            request.getUrl().toString().startsWith("https://www.portal-host.example") ||
                            request.getUrl().toString().startsWith("https://accounts.google.com") ||
                            request.getUrl().toString().startsWith("https://accounts.youtube.com")) &&
                            !request.getUrl().toString().startsWith("https://www.portal-host.example/www")) {
                        // Portal, account and "reservationplatform" links, except those under the
                        // portal's "/www" path, are reloaded with the app flag. The final return
                        // true stops the original unflagged load.
                        String value = request.getUrl().toString();
                        String new_value = transformUrl(value);
                        if (mainWebView != null) {
                            mainWebView.loadUrl(new_value);
                            mainWebView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Anything else opens in an outside app. If no app can handle it, the
                        // exception is only logged, and the popups are closed either way.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getUrl().toString()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        removeOtherTabs();
                        return true;
                    }
                } else if (request.getUrl().toString().startsWith("tel:")) {
                    // ACTION_DIAL only fills in the dialer and places no call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    // The share link opens a text share sheet holding previousUrl instead of
                    // loading the link.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    removeOtherTabs();
                }
            }
            // True tells the WebView not to load the original URL. From here, any load has been
            // done through loadUrl above or by an outside app.
            return true;
        }

        /**
         * Pre-Nougat path, matching the request overload. Unlike it, the portal branch also
         * catches links under "/www" and skips the "reservationplatform" prefix. Above N it does
         * nothing and still returns true.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String inputUrl) {

            final String scheme;
            Log.d(TAG, "shouldOverrideUrlLoading");
            Log.d(TAG, inputUrl);
            // The version guard keeps this routing from running twice on devices that call the
            // request overload.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (inputUrl.equals("https://m.facebook.com/oauth/error/?error_code=PLATFORM__LOGIN_DISABLED_FROM_WEBVIEW&display=touch")) {
                    Log.d(TAG, "--- HERE ---");
                    return true;
                }
                // Handled as in the request overload: the host switches to home, and the URL is
                // still routed below.
                if (inputUrl.contains("https://www.portal-host.example/index.php?modid=SubAccount&actid=logout")) {
                    if (parentActivity instanceof MainActivity) {
                        ((MainActivity) parentActivity).switchTabToHome();
                    }
                }
                if (inputUrl.contains("google.com/maps")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(inputUrl));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (!inputUrl.startsWith("tel:")
                        && !inputUrl.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    // The share text is updated here too, so both overloads keep previousUrl the
                    // same way.
                    previousUrl = inputUrl;
                    scheme = Uri.parse(inputUrl).getHost();
                    Log.i(TAG, String.valueOf(scheme));
                    if (scheme != null && scheme.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                        return true;
                    } else if (inputUrl.equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    } else if (scheme != null && (scheme.equals("m.facebook.com") || scheme.equals("mobile.facebook.com") || scheme.equals("www.facebook.com"))) {
                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if (inputUrl.startsWith("https://www.portal-host.example") ||
                            inputUrl.startsWith("https://accounts.google.com") ||
                            inputUrl.startsWith("https://accounts.youtube.com")) {
                        // Loads through the view that raised the event, which here is always the
                        // main view.
                        String new_value = transformUrl(inputUrl);
                        view.loadUrl(new_value);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(inputUrl));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        removeOtherTabs();
                        return true;
                    }
                } else if (inputUrl.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(inputUrl));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (inputUrl.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    removeOtherTabs();
                }
            }
            // Blocks the original load, as at the end of the request overload.
            return true;
        }

        /**
         * Finishing the start page wipes history, so canGoBack is false there and the back key
         * goes to the host.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Matches only the exact start URL string, not a variant with a different query.
            if (url.equals(initialUrl)) {
                resetWebViewHistory();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
        }
    }

    /**
     * Routes navigation inside popup views. It follows the main client's rules, minus the logout
     * switch and the previousUrl update, and loads flagged URLs into the popup itself.
     */
    private class UriWebViewClientForOtherTabs extends WebViewClient {

        /**
         * Same order as the main client. A match on redirectUrl still closes every popup,
         * including the one running this code, before letting the load continue.
         */
        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String scheme;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d(TAG, "shouldOverrideUrlLoading");
                Log.d(TAG, request.getUrl().toString());
                if (request.getUrl().toString().equals("https://m.facebook.com/oauth/error/?error_code=PLATFORM__LOGIN_DISABLED_FROM_WEBVIEW&display=touch")) {
                    Log.d(TAG, "--- HERE ---");
                    return true;
                }
                if (request.getUrl().toString().contains("google.com/maps")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (!request.getUrl().toString().startsWith("tel:")
                        && !request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    // The share text is not updated here, so sharing from a popup sends the main
                    // view's last routed URL.
                    scheme = Uri.parse(request.getUrl().toString()).getHost();
                    Log.i(TAG, String.valueOf(scheme));
                    if (scheme != null && scheme.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                        return true;
                    } else if (request.getUrl().toString().equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    } else if (scheme != null && (scheme.equals("m.facebook.com") || scheme.equals("mobile.facebook.com")
                            ||scheme.equals("www.facebook.com"))) {
                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if ((request.getUrl().toString().startsWith("https://www.portal-host.example") ||
                            request.getUrl().toString().startsWith("https://accounts.google.com") ||
                            request.getUrl().toString().startsWith("https://accounts.youtube.com")) &&
                            !request.getUrl().toString().startsWith("https://www.portal-host.example/www")) {
                        String value = request.getUrl().toString();
                        String new_value = transformUrl(value);
                        // Loading the flagged URL also shows the popup, which was created hidden.
                        view.loadUrl(new_value);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getUrl().toString()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        removeOtherTabs();
                        return true;
                    }
                } else if (request.getUrl().toString().startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    removeOtherTabs();
                }
            }
            return true;
        }

        /**
         * Pre-Nougat popup path. Its portal branch has no "/www" exclusion, and above N it only
         * returns true.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String inputUrl) {
            final String scheme;
            // The version guard keeps this routing from running a second time on API 24 and up.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.d(TAG, "shouldOverrideUrlLoading");
                Log.d(TAG, inputUrl);
                if (inputUrl.equals("https://m.facebook.com/oauth/error/?error_code=PLATFORM__LOGIN_DISABLED_FROM_WEBVIEW&display=touch")) {
                    Log.d(TAG, "--- HERE ---");
                    return true;
                }
                if (inputUrl.contains("google.com/maps")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(inputUrl));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (!inputUrl.startsWith("tel:")
                        && !inputUrl.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    scheme = Uri.parse(inputUrl).getHost();
                    Log.i(TAG, String.valueOf(scheme));
                    if (scheme != null && scheme.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                        return true;
                    } else if (inputUrl.equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    } else if (scheme != null && (scheme.equals("m.facebook.com") || scheme.equals("mobile.facebook.com") || scheme.equals("www.facebook.com"))) {
                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if ((inputUrl.startsWith("https://www.portal-host.example") ||
                            inputUrl.startsWith("https://accounts.google.com") ||
                            inputUrl.startsWith("https://accounts.youtube.com"))) {
                        String new_value = transformUrl(inputUrl);
                        view.loadUrl(new_value);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(inputUrl));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        removeOtherTabs();
                        return true;
                    }
                } else if (inputUrl.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(inputUrl));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (inputUrl.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    removeOtherTabs();
                }
            }
            return true;
        }
    }

    /**
     * One chrome client is created per WebView, with that view's tag stored so that location
     * prompts can tell the main view from popups.
     */
    private class UriChromeClient extends WebChromeClient {

        /**
         * Tag of the WebView this client serves, fixed when the client is created.
         */
        private String tag;

        private UriChromeClient(String tag) {
            this.tag = tag;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG, "console: " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d(TAG, "jsAlert: " + message);
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * Called for script-opened windows because of the multiple-window settings. It records the
         * opener's URL in redirectUrl, builds a hidden popup with the same settings as the main
         * view, and hands it to the engine.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A later navigation to this URL, in any view, closes the popups again.
            redirectUrl = (mainWebView != null && mainWebView.getUrl() != null) ? mainWebView.getUrl() : "";
            WebView newView = new WebView(parentActivity);
            // Tags are read before the increment, so the first popup is "tab_1". The main view's
            // "tab_0" is never handed out here.
            newView.setTag("tab_" + tabIndex);
            tabIndex++;
            // Created hidden. It becomes visible only when a social login or portal URL loads in
            // it.
            newView.setVisibility(WebView.GONE);
            WebSettings settings = newView.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(newView, true);
            } else {
                CookieManager.getInstance().setAcceptCookie(true);
            }
            settings.setJavaScriptEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);
            settings.setDomStorageEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setGeolocationEnabled(true);
            settings.setUserAgentString(Constants.USER_AGENT);

            newView.setVerticalScrollBarEnabled(false);
            newView.setHorizontalScrollBarEnabled(false);

            // Popups get their own routing client and a chrome client keyed to their own tag, so
            // they can open further popups but never get location.
            newView.setWebViewClient(new UriWebViewClientForOtherTabs());
            newView.setWebChromeClient(new UriChromeClient(newView.getTag().toString()));

            newView.getSettings().setSavePassword(false);
            newView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Without the container the popup works off-screen but is still handed to the engine.
            if (mContainer != null)
                mContainer.addView(newView);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newView);
            // The transport must carry the new view and the message must be sent. Only then does
            // the engine load the window's content into that view.
            resultMsg.sendToTarget();

            // True means a window was provided. Returning false would make the engine drop the
            // popup.
            return true;
        }

        /**
         * Returning true means the file input waits until uploadMessage or filePathCallback is
         * answered. Every path through the permission check and chooser answers it or replaces it.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Permissions are checked before any chooser opens, because the chooser writes to
            // public storage and offers the camera.
            requestCameraAndStoragePermission(filePathCallback, fileChooserParams);
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Only the main view ("tab_0") asks for location; a popup tab's prompt is refused.
            if (tag.equals("tab_0")) {
                // The Dexter check runs asynchronously, so the prompt is answered from its result.
                requestLocationPermission(new Runnable() {
                    @Override
                    public void run() {
                        // A grant is answered with retain true, and the page is reloaded so its
                        // location code runs again with access.
                        if (granted) {
                            callback.invoke(origin, true, true);
                            mainWebView.reload();
                        } else if (permanentlyDenied) {
                            // A remembered refusal is denied with retain true, so the WebView
                            // stops prompting this origin.
                            callback.invoke(origin, false, true);
                        } else {
                            callback.invoke(origin, false, false);
                        }
                    }
                });
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * All three permissions must be granted, because the chooser saves captures to public storage
     * and offers the camera.
     */
    private void requestCameraAndStoragePermission(final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        Dexter.withActivity(parentActivity)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                Log.d("", "");

                // Only a full grant opens the chooser. A partial grant counts as a refusal.
                if (report.areAllPermissionsGranted()) {
                    openFileChooser(filePathCallback, fileChooserParams);
                } else {
                    Toast.makeText(parentActivity, getString(R.string.permissions_required_to_proceed), Toast.LENGTH_SHORT).show();
                    // Null cancels the file input, so the page can retry later.
                    filePathCallback.onReceiveValue(null);
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                Log.d("", "");
                // No rationale is shown; the request proceeds.
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
    }

    // Empties the WizGuide directory
    private void clearDir(File dir) {
        // Deletes only the direct entries. A subdirectory that still holds files is not removed,
        // because File.delete fails on a non-empty directory.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    // Upload Photo through Camera or Get Files Controller
    private boolean openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Sets up the camera output file and a chooser that offers both a file picker and camera
        // apps. It also stores the page's callback in uploadMessage for handleFileAfterSelection.
        Log.d("", "");
        // Only one input can be pending, so an older callback is cancelled with null before being
        // replaced.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        // The callback is stored before the chooser launches, because onActivityResult reads it
        // afterwards.
        uploadMessage = callback;

        // WizGuide folder in the public Downloads directory
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WizGuide");

        // The folder is created on first use and emptied on later uses, so at most the newest
        // capture stays there.
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        } else {
            clearDir(imageStorageDir);
        }

        // Create camera captured image file path and name
        String file = imageStorageDir.getAbsolutePath() + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        // The authority must match a FileProvider declared for this package, with a path that
        // covers the Downloads folder. Otherwise getUriForFile throws IllegalArgumentException.
        imageUri = FileProvider.getUriForFile(parentActivity, parentActivity.getPackageName() + ".fileprovider", new File(file));
        // Camera capture image intent
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // Holds one copy of the capture intent per camera app, each pinned to its own component
        // and given the output URI.
        List<Intent> allIntents = new ArrayList<>();

        // An empty list here means no camera app is installed, and the chooser then offers only
        // the file picker.
        for (ResolveInfo res : parentActivity.getPackageManager().queryIntentActivities(captureIntent, 0)) {
            Intent intent = new Intent(captureIntent);
            String packageName = res.activityInfo.packageName;
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            // EXTRA_OUTPUT makes the camera app write to imageUri and return no data. That is why
            // handleFileAfterSelection treats an empty result as imageUri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            allIntents.add(intent);
        }
        // Create file chooser intent
        Intent chooserIntent = Intent.createChooser(fileChooserParams.createIntent(), "Image Chooser");
        // Set camera intent to file chooser
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[]{}));
        // On select image call onActivityResult method of the fragment
        try {
            // The fragment's own startActivityForResult is used, so the result comes back to this
            // fragment's onActivityResult.
            startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // If no chooser can open, the stored callback is dropped and false is returned. The
            // caller does not use that result.
            uploadMessage = null;
            Toast.makeText(getContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
    }

}

/*
 * Shows a portal page in a WebView, with pull-to-refresh, an offline error view, popup windows
 * opened as extra WebViews in a frame, geolocation permission handling and file upload through a
 * chooser with a camera option. onCreateView binds the views; onActivityCreated configures the
 * main WebView and then either loads initialUrl or restores the state that onPause saved into
 * webViewBundle. Every link click passes through a WebViewClient, which either hands the URL to
 * another app and closes popups, lets it load in place, or reloads portal URLs with the app=Y
 * marker added by transformUrl. An upload goes through onShowFileChooser, the permission check and
 * openFileChooser, which parks the page's callback in uploadMessage. handleFileAfterSelection
 * later answers that callback from onActivityResult, or resetPathCallback does so in onResume.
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
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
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
import net.obdanor.wiz.utils.Constants;
import net.obdanor.wiz.utils.Utils;

/**
 * Each instance keeps its navigation state in fields, so a saved bundle, the popup counter and the
 * permission flags last as long as the fragment object, across recreations of its view.
 */
public class DeliveryFragment extends Fragment {

    /**
     * Log tag for the permission and URL-host messages.
     */
    private static final String TAG = "DeliveryFragment";

    /**
     * Start page, loaded on first setup, when no usable saved state exists and after
     * resetWebview(true); it already carries app=Y, so transformUrl would leave it unchanged.
     */
    private final String initialUrl = "https://city.tourportal.example/index.php?pageaction=kat&modid=16&app=Y";

    /**
     * Null until onPause or resetWebview runs; an empty bundle is treated like no state and leads
     * to loading initialUrl instead of restoreState.
     */
    private Bundle webViewBundle;
    /**
     * URL the main WebView showed when the last popup opened; any client that later sees a request
     * for exactly this URL closes all popups and lets it load in place.
     */
    private String redirectUrl = "";
    /**
     * Set true when location permission is granted; only the proceed-anyway button sets it back to
     * false.
     */
    private boolean granted;
    /**
     * Last URL the main WebView's client let through its intent checks; the share branch sends it
     * as plain text.
     */
    private String previousUrl = initialUrl;
    /**
     * Counter for popup tags, starting at 1, so popups are tagged tab_1, tab_2 and so on and never
     * match tab_0; it is never reset.
     */
    private int tabIndex = 1;
    /**
     * Set by the proceed-anyway button and cleared by go-back; decides whether a geolocation
     * refusal is remembered by the WebView.
     */
    private boolean permanentlyDenied = false;
    /**
     * Host activity cached in onActivityCreated for dialogs, toasts, permission requests and new
     * popup WebViews; it is null before that call.
     */
    private FragmentActivity parentActivity;

    private WebView mainWebView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorView;
    /**
     * Frame that receives popup WebViews from onCreateWindow and that removeOtherTabs clears.
     */
    private FrameLayout mContainer;

    /**
     * Pull-to-refresh handler; it shows the error view when offline and otherwise reloads, or
     * starts loading from scratch.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Utils.isConnectionAcceptable decides from the ConnectivityManager whether to try
            // loading; its exact rule is in Utils.
            if (Utils.isConnectionAcceptable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                swipeRefreshLayout.setRefreshing(true);
                errorView.setVisibility(View.GONE);
                mainWebView.setVisibility(View.VISIBLE);
                // An empty back/forward list means nothing has loaded yet, for example after
                // starting offline, so reload() would have no page; the saved bundle or initialUrl
                // is used instead.
                if (mainWebView.copyBackForwardList().getSize() == 0) {
                    if (webViewBundle == null) {
                        mainWebView.loadUrl(initialUrl);
                    } else {
                        // An empty bundle holds no WebView state to restore, so the start page is
                        // loaded.
                        if (!webViewBundle.isEmpty()) {
                            mainWebView.restoreState(webViewBundle);
                        } else {
                            mainWebView.loadUrl(initialUrl);
                        }
                    }
                } else {
                    // A page is already in the history, so reload() refreshes the current entry.
                    mainWebView.reload();
                }
            } else {
                mainWebView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
            // The spinner is stopped in the same call that started the load, so it does not wait
            // for the page to finish.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Lets pull-to-refresh start only when the page is scrolled to the very top; at scrollY 0 a
     * downward swipe refreshes, while at scrollY 120 the same swipe scrolls the page. It is
     * registered in onStart and removed in onStop.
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
     * Factory that stores type as a Serializable argument under "key".
     */
    public static DeliveryFragment newInstance(String type) {
        DeliveryFragment fragment = new DeliveryFragment();
        Bundle args = new Bundle();
        args.putSerializable("key", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_delivery, container, false);
        configureDeliveryFragmentViews(view);
        return view;
    }

    /**
     * Forgets the popup opener URL, the share URL and any saved state, so the next
     * onActivityCreated calls setupWebView; only with resetHome true does the visible page change
     * now, because this calls mainWebView, which must already be bound.
     */
    public void resetWebview(boolean resetHome) {
        redirectUrl = "";
        previousUrl = initialUrl;
        webViewBundle = null;
        // The next onPause refills webViewBundle, so a reset without resetHome is kept only until
        // the fragment pauses again.
        if (resetHome) mainWebView.loadUrl(initialUrl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be cached before initWebviewConfig, whose onCreateWindow and permission callbacks
        // build WebViews and dialogs with it.
        parentActivity = getActivity();

        // Clients and settings are set before any load, so even the first page passes through
        // UriWebViewClient.
        initWebviewConfig();
        // Null means no state from an earlier view of this instance, so a fresh load is started;
        // otherwise the state saved in onPause is restored when online.
        if (webViewBundle == null) {
            setupWebView();
        } else {
            if (Utils.isConnectionAcceptable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                mainWebView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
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

        // Registered last, after the WebView is configured and loading, so a refresh cannot act on
        // an unconfigured WebView.
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Saves into a fresh bundle each time, so entries from an earlier save never mix with the
     * current history.
     */
    @Override
    public void onPause() {
        super.onPause();
        webViewBundle = new Bundle();
        mainWebView.saveState(webViewBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the listener is attached only while the fragment
        // is started and is never added twice.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public void onStop() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onStop();
    }

    /**
     * Pending file callbacks are answered here; a handled result has already set uploadMessage to
     * null, so only a cancelled or unmatched chooser result reaches resetPathCallback.
     */
    @Override
    public void onResume() {
        super.onResume();
        resetPathCallback();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("", "");
        // Every result is forwarded; handleFileAfterSelection itself filters by request code and
        // result code.
        handleFileAfterSelection(requestCode, resultCode, data);
    }

    /**
     * Answers a still-pending upload callback with an empty array and drops it, so the page is
     * told the choice ended with no files.
     */
    private void resetPathCallback() {
        if (uploadMessage == null) {
            return;
        }
        // An empty array, not null, means a finished selection with nothing picked.
        uploadMessage.onReceiveValue(new Uri[]{});
        uploadMessage = null;
    }

    /**
     * Binds views from the inflated layout; the ids are assumed present, and later calls on these
     * fields would throw if any lookup returned null.
     */
    private void configureDeliveryFragmentViews(ViewGroup container) {
        mainWebView = container.findViewById(R.id.mainWebView);
        swipeRefreshLayout = container.findViewById(R.id.swipeRefreshLayoutLatest);
        errorView = container.findViewById(R.id.errorView);
        mContainer = container.findViewById(R.id.webview_frame);
    }

    /**
     * Asks for fine location through Dexter and runs answer on both grant and denial; onSameThread
     * makes the listener run on the calling thread.
     */
    private void requestLocationPermission(final Runnable answer) {
        Dexter.withActivity(parentActivity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Granting sets the flag before answer runs, so the geolocation callback
                        // sees granted true and allows the origin.
                        Log.d(TAG, "onPermissionGranted");
                        granted = true;
                        answer.run();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.d(TAG, "onPermissionDenied");
                        // The dialog does not block, so answer runs right away with the flags as
                        // they stand: on a first denial granted and permanentlyDenied are both
                        // false, and the prompt is refused without being remembered.
                        showDeniedAlert();
                        answer.run();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(com.karumi.dexter.listener.PermissionRequest permission, PermissionToken token) {
                        // The request continues without showing any custom rationale.
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Lets the user either go back and retry location, or proceed without it; the choice only
     * changes the flags for the next geolocation prompt.
     */
    private void showDeniedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(R.string.dont_allow_geo_msg);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.go_back,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Clearing the flag and reloading lets the page ask for location again,
                        // and that prompt starts a new permission request.
                        permanentlyDenied = false;
                        dialog.cancel();
                        mainWebView.reload();
                    }
                });
        builder.setNegativeButton(R.string.proceed_anyway,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Both flags are set, so the next prompt takes the permanentlyDenied
                        // branch and the WebView is told to remember the refusal.
                        granted = false;
                        permanentlyDenied = true;
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void initWebviewConfig() {
        // Settings here match those in onCreateWindow, so popups behave like the main page; a
        // change to one list likely belongs in the other.
        WebSettings webSettings = mainWebView.getSettings();
        // Enable cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        else CookieManager.getInstance().setAcceptCookie(true);

        // Pages rely on JavaScript; without it the window-opening settings below have no effect.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        // Enable tabs
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows on and window.open allowed, the WebView calls
        // UriChromeClient.onCreateWindow instead of loading the popup URL in place.
        webSettings.setSupportMultipleWindows(true);

        // Enable storage
        webSettings.setDomStorageEnabled(true);

        // Enable zoom
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        // Enable geo
        webSettings.setGeolocationEnabled(true);

        // Set agent
        webSettings.setUserAgentString(Constants.USER_AGENT);

        // Scroll bar
        mainWebView.setVerticalScrollBarEnabled(false);
        // Scroll bars are hidden on both axes; scrolling itself still works.
        mainWebView.setHorizontalScrollBarEnabled(false);

        // Listen for url
        mainWebView.setWebViewClient(new UriWebViewClient());
        // The chrome client keeps the main WebView's tag from the layout to gate geolocation;
        // getTag() must be non-null here or toString() throws.
        mainWebView.setWebChromeClient(new UriChromeClient(mainWebView.getTag().toString()));
    }

    /**
     * First load: shows the page and loads initialUrl when online, otherwise the error view;
     * offline nothing is loaded, so a later refresh sees an empty history and loads initialUrl.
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
     * Chrome client shared by the main WebView and every popup; it creates popup WebViews, gates
     * geolocation by tag and starts file uploads.
     */
    private class UriChromeClient extends WebChromeClient {
        /**
         * Tag of the WebView this client serves; only tab_0 may receive location.
         */
        private String tag;

        private UriChromeClient(String tag) {
            this.tag = tag;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // Recorded before the popup exists, so a later request for the opener's URL can be
            // recognised as a return and close the popups.
            redirectUrl = mainWebView != null && mainWebView.getUrl() != null ? mainWebView.getUrl() : "";
            // Built with the activity context, so the popup lives as long as the activity unless
            // removeOtherTabs destroys it.
            WebView newWebView = new WebView(parentActivity);
            // Each popup gets the next tag, for example tab_1 and then tab_2, which keeps it out
            // of the tab_0 geolocation path and marks it for removal.
            newWebView.setTag("tab_" + tabIndex);
            tabIndex++;
            // The popup stays hidden until its client lets an allowed URL load and makes it
            // visible.
            newWebView.setVisibility(View.GONE);
            WebSettings webSettings = newWebView.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(newWebView, true);
            } else {
                CookieManager.getInstance().setAcceptCookie(true);
            }

            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);

            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);

            webSettings.setDomStorageEnabled(true);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);

            // Enable geo
            webSettings.setGeolocationEnabled(true);

            // Set agent
            webSettings.setUserAgentString(Constants.USER_AGENT);

            newWebView.setVerticalScrollBarEnabled(false);
            newWebView.setHorizontalScrollBarEnabled(false);
            // Popups use their own client, which loads allowed URLs into the popup itself instead
            // of into mainWebView.
            newWebView.setWebViewClient(new UriWebViewClientForOtherTabs());
            newWebView.setWebChromeClient(new UriChromeClient(newWebView.getTag().toString()));

            webSettings.setSavePassword(false);

            // The popup fills the frame, so once visible it covers what lies beneath it.
            newWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if (mContainer != null) mContainer.addView(newWebView);
            // The WebView passes a transport in resultMsg.obj; setting the new WebView on it and
            // sending the message lets the page's window.open load into the popup.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            // Returning true tells the WebView that a window was created and the transport was
            // used.
            return true;
        }

        /**
         * Handles geolocation only for the WebView tagged "tab_0". Prompts from other tags are
         * refused. The prompt is answered once the permission request has its result. After the
         * proceed-anyway choice the refusal is remembered (retain=true). Otherwise it is refused
         * for this prompt only.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (tag.equals("tab_0")) {
                DeliveryFragment.this.requestLocationPermission(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the permission result, with the flags as they stand at that
                        // moment.
                        if (granted) {
                            callback.invoke(origin, true, true);
                            mainWebView.reload();
                        } else if (permanentlyDenied) {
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

        /**
         * Always returns true, which claims the callback. The callback must later receive exactly
         * one onReceiveValue call: through the permission refusal, handleFileAfterSelection,
         * resetPathCallback or openFileChooser.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            requestCameraAndStoragePermission(filePathCallback, fileChooserParams);
            return true;
        }
    }

    /**
     * Client for the main WebView; it decides per URL whether to open another app, load in place
     * or load a transformed URL into mainWebView.
     */
    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Each overload acts only on its own API range, so a URL is handled once; below N the
            // String overload is used and this one falls through to return true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Map links are passed to another app with ACTION_VIEW and all popups are closed;
                // startActivity is not guarded here, so a missing handler would throw.
                if (request.getUrl().toString().contains("google.com/maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    DeliveryFragment.this.startActivity(intent);
                    removeOtherTabs();
                    return true;
                }
                // Dial links open the dialer with the number filled in; nothing is called
                // directly.
                if (request.getUrl().toString().startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    DeliveryFragment.this.startActivity(intent);
                    removeOtherTabs();
                    return true;
                } else if (request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    String shareMessage = "Share via";
                    startActivity(Intent.createChooser(intent, shareMessage));
                    removeOtherTabs();
                    return true;
                }
                // Updated only after the intent branches, so sharing still sends the page that was
                // shown before the share click.
                previousUrl = request.getUrl().toString();
                String loadedUrlHost = Uri.parse(request.getUrl().toString()).getHost();
                Log.i(TAG, String.valueOf(loadedUrlHost));
                // This host is blocked and a toast is shown; returning true cancels the load.
                if (loadedUrlHost != null && loadedUrlHost.equals("appleid.apple.com")) {
                    Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                    return true;
                } else if (request.getUrl().toString().equals(redirectUrl)) {
                    removeOtherTabs();
                    return false;
                } else if (loadedUrlHost != null && (loadedUrlHost.equals("m.facebook.com") || loadedUrlHost.equals("mobile.facebook.com") || loadedUrlHost.equals("www.facebook.com"))) {
                    view.setVisibility(View.VISIBLE);
                    return false;
                } else if ((request.getUrl().toString().startsWith("reservationplatform") || request.getUrl().toString().startsWith("https://city.tourportal.example") || request.getUrl().toString().startsWith("https://accounts.google.com") || request.getUrl().toString().startsWith("https://accounts.youtube.com")) && !request.getUrl().toString().startsWith("https://city.tourportal.example/www")) {
                    String requested = request.getUrl().toString();
                    String transformedUrl = transformUrl(requested);
                    if (mainWebView != null) {
                        mainWebView.loadUrl(transformedUrl);
                        mainWebView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any other URL goes to an outside app; with no app able to open it, the
                    // exception is only logged and the link does nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    try {
                        DeliveryFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    removeOtherTabs();
                    return true;
                }
            }
            // Every path not returning earlier cancels the original load, including the portal
            // branch, whose loadUrl has already replaced it.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same branch order as the request overload, for devices below N, which call only this
            // signature.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (url.contains("google.com/maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    DeliveryFragment.this.startActivity(intent);
                    removeOtherTabs();
                    return true;
                }
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    DeliveryFragment.this.startActivity(intent);
                    removeOtherTabs();
                    return true;
                } else if (url.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    String shareMessage = "Share via";
                    startActivity(Intent.createChooser(intent, shareMessage));
                    removeOtherTabs();
                    return true;
                }
                previousUrl = url;
                String loadedUrlHost = Uri.parse(url).getHost();
                Log.i(TAG, String.valueOf(loadedUrlHost));
                if (loadedUrlHost != null && loadedUrlHost.equals("appleid.apple.com")) {
                    Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                    return true;
                } else if (url.equals(redirectUrl)) {
                    removeOtherTabs();
                    return false;
                } else if (loadedUrlHost != null && (loadedUrlHost.equals("m.facebook.com") || loadedUrlHost.equals("mobile.facebook.com") || loadedUrlHost.equals("www.facebook.com"))) {
                    view.setVisibility(View.VISIBLE);
                    return false;
                } else if (url.startsWith("https://city.tourportal.example") || url.startsWith("https://accounts.google.com") || url.startsWith("https://accounts.youtube.com")) {
                    String transformedUrl = transformUrl(url);
                    view.loadUrl(transformedUrl);
                    view.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        DeliveryFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    removeOtherTabs();
                    return true;
                }
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
        }
    }

    /**
     * Adds the app=Y marker unless the URL already contains it, so applying it twice gives the
     * same URL. For example, "/page?id=3" becomes "/page?id=3&app=Y", "/page" becomes
     * "/page?app=Y" and "/page/" becomes "/page?app=Y".
     */
    private String transformUrl(String url) {
        String transformedUrl = url;
        if (!transformedUrl.contains("app=Y")) {
            // An ampersand means a query string already exists, so the marker is appended with
            // "&"; a trailing slash is dropped first, so "?a=1&b=2/" becomes "?a=1&b=2&app=Y".
            if (transformedUrl.contains("&")) {
                if (!transformedUrl.endsWith("/")) {
                    transformedUrl = transformedUrl + "&app=Y";
                } else {
                    transformedUrl = transformedUrl.substring(0, transformedUrl.length() - 1) + "&app=Y";
                }
            } else if (transformedUrl.contains("?")) {
                // A single-parameter query gets "&app=Y" unless the URL names search-places or
                // search-agenda, which are left untouched; a trailing slash here is kept, giving
                // "?id=3/&app=Y".
                if (!transformedUrl.contains("search-places") && !transformedUrl.contains("search-agenda")) {
                    transformedUrl = transformedUrl + "&app=Y";
                }
            } else {
                // Without a query string the marker starts one with "?", except for the search
                // pages, which are left as they are.
                if (!transformedUrl.endsWith("/")) {
                    if (!transformedUrl.contains("search-places") && !transformedUrl.contains("search-agenda")) {
                        transformedUrl = transformedUrl + "?app=Y";
                    }
                } else {
                    // The trailing slash is removed before the marker even for search pages, so
                    // "search-places/" becomes "search-places?app=Y".
                    transformedUrl = transformedUrl.substring(0, transformedUrl.length() - 1) + "?app=Y";
                }
            }
        }
        return transformedUrl;
    }

    /**
     * Client for popup WebViews; the same routing as UriWebViewClient, but allowed URLs load into
     * the popup itself and previousUrl is not updated.
     */
    private class UriWebViewClientForOtherTabs extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (request.getUrl().toString().contains("google.com/maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    DeliveryFragment.this.startActivity(intent);
                    removeOtherTabs();
                    return true;
                }
                if (request.getUrl().toString().startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    DeliveryFragment.this.startActivity(intent);
                    removeOtherTabs();
                    return true;
                } else if (request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    String shareMessage = "Share via";
                    startActivity(Intent.createChooser(intent, shareMessage));
                    removeOtherTabs();
                    return true;
                }
                // previousUrl is not set here, so a share started from a popup still sends the
                // main page's last URL.
                String loadedUrlHost = Uri.parse(request.getUrl().toString()).getHost();
                Log.i(TAG, String.valueOf(loadedUrlHost));
                if (loadedUrlHost != null && loadedUrlHost.equals("appleid.apple.com")) {
                    Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                    return true;
                } else if (request.getUrl().toString().equals(redirectUrl)) {
                    removeOtherTabs();
                    return false;
                } else if (loadedUrlHost != null && (loadedUrlHost.equals("m.facebook.com") || loadedUrlHost.equals("mobile.facebook.com") || loadedUrlHost.equals("www.facebook.com"))) {
                    view.setVisibility(View.VISIBLE);
                    return false;
                } else if (((request.getUrl().toString().startsWith("https://city.tourportal.example") || request.getUrl().toString().startsWith("https://accounts.google.com") || request.getUrl().toString().startsWith("https://accounts.youtube.com")) && !request.getUrl().toString().startsWith("https://city.tourportal.example/www"))) {
                    String requested = request.getUrl().toString();
                    view.loadUrl(transformUrl(requested));
                    view.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    try {
                        DeliveryFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    removeOtherTabs();
                    return true;
                }
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Pre-N twin of the request overload for popups; portal URLs here have no /www
            // exclusion.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (url.contains("google.com/maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    DeliveryFragment.this.startActivity(intent);
                    removeOtherTabs();
                    return true;
                }
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    DeliveryFragment.this.startActivity(intent);
                    removeOtherTabs();
                    return true;
                } else if (url.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    String shareMessage = "Share via";
                    startActivity(Intent.createChooser(intent, shareMessage));
                    removeOtherTabs();
                    return true;
                }
                String loadedUrlHost = Uri.parse(url).getHost();
                Log.i(TAG, String.valueOf(loadedUrlHost));
                if (loadedUrlHost != null && loadedUrlHost.equals("appleid.apple.com")) {
                    Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                    return true;
                } else if (url.equals(redirectUrl)) {
                    removeOtherTabs();
                    return false;
                } else if (loadedUrlHost != null && (loadedUrlHost.equals("m.facebook.com") || loadedUrlHost.equals("mobile.facebook.com") || loadedUrlHost.equals("www.facebook.com"))) {
                    view.setVisibility(View.VISIBLE);
                    return false;
                } else if (url.startsWith("https://city.tourportal.example") || url.startsWith("https://accounts.google.com") || url.startsWith("https://accounts.youtube.com")) {
                    view.loadUrl(transformUrl(url));
                    view.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        DeliveryFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    removeOtherTabs();
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Closes every popup: each WebView child of mContainer not tagged tab_0 is hidden, detached
     * and destroyed, while children that are not WebViews stay. Any exception is logged and the
     * remaining children are skipped.
     */
    private void removeOtherTabs() {
        try {
            if (mContainer != null) {
                // Walk backwards so removing a child does not skip the next one
                for (int i = mContainer.getChildCount() - 1; i >= 0; i--) {
                    View view = mContainer.getChildAt(i);
                    if (view != null && view instanceof WebView) {
                        WebView webView = (WebView) view;
                        // The WebView tagged tab_0 is kept; every other tag, or none, is removed.
                        if (webView.getTag() != null && webView.getTag().equals("tab_0")) {
                        } else {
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

    // Files upload
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code for the chooser; handleFileAfterSelection ignores results with any other code.
     * uploadMessage holds at most one pending page callback, set by openFileChooser and cleared
     * once answered.
     */
    public static final int REQUEST_SELECT_FILE = 1234;
    /**
     * Content URI of the file the camera apps were told to write to, set by openFileChooser and
     * reported when the result carries no data.
     */
    private Uri imageUri;

    /**
     * Delivers the chooser result to the page. With no data URI or clip data, the result is taken
     * to be a camera capture and the prepared imageUri is passed on. Otherwise the chooser's selection is
     * parsed. A cancelled or unrelated result returns early and leaves uploadMessage pending until
     * onResume clears it.
     */
    private void handleFileAfterSelection(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE || resultCode != Activity.RESULT_OK) return;
            if (uploadMessage == null) return;
            if (data == null || (data.getData() == null && data.getClipData() == null)) {
                // Camera apps given EXTRA_OUTPUT usually return no data URI, so this branch
                // reports the prepared file rather than anything from the intent.
                Uri[] dataUris = new Uri[]{imageUri};

                try {
                    // The decoded bitmap is not kept; an IOException is only logged, and the URI
                    // is still passed to the page.
                    MediaStore.Images.Media.getBitmap(parentActivity.getContentResolver(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                uploadMessage.onReceiveValue(dataUris);
                uploadMessage = null;
            } else {
                // A gallery or file pick is turned into URIs by the platform's parser and passed
                // on unchanged.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                uploadMessage.onReceiveValue(results);
                uploadMessage = null;
            }
        } else {
            // Below Lollipop the page's callback is answered empty with a failure toast, whatever
            // was chosen.
            uploadMessage.onReceiveValue(new Uri[]{});
            uploadMessage = null;
            Toast.makeText(getContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For the host's back handling: true only when the view is bound and has an earlier history
     * entry; call it before setGoBack.
     */
    public boolean canGoBack() {
        return mainWebView != null && mainWebView.canGoBack();
    }

    /**
     * Steps the main WebView back one entry; it throws if the view is not yet bound, so check
     * canGoBack first.
     */
    public void setGoBack() {
        mainWebView.goBack();
    }

    /**
     * Opens the chooser only once storage and camera are all granted. If any is refused, a toast
     * is shown and the callback is answered with null, so the page can ask again.
     */
    private void requestCameraAndStoragePermission(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // All three permissions are requested together; the report fires once with their combined
        // result.
        Dexter.withActivity(parentActivity)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @SuppressLint("QueryPermissionsNeeded")
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        Log.d("", "");
                        if (report.areAllPermissionsGranted()) {
                            openFileChooser(filePathCallback, fileChooserParams);
                        } else {
                            Toast.makeText(parentActivity, getString(R.string.permissions_required_to_proceed), Toast.LENGTH_SHORT).show();
                            filePathCallback.onReceiveValue(null);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        Log.d("", "");
                        // Continues the request without showing any custom rationale.
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Deletes the direct children of dir; a child that is a non-empty folder is not removed, and a
     * failed delete is ignored.
     */
    private void clearDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Starts a chooser that offers the page's file picker plus every camera app, and parks result
     * in uploadMessage until handleFileAfterSelection or resetPathCallback answers it.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private boolean openFileChooser(ValueCallback<Uri[]> result, WebChromeClient.FileChooserParams fileChooserParams) {
        Log.d("", "");
        // Create the file where the photo should go
        File photoFile = null;

        // A callback still pending from an earlier chooser is answered with null first, so at most
        // one callback is waiting at a time.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        // Stored before the activity starts, because the result arrives later through
        // onActivityResult.
        uploadMessage = result;

        // Camera output goes to a TourPortal folder under public Downloads, created on first use
        // and emptied on later uses, so only the newest capture file remains.
        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TourPortal");

        if (!appDir.exists()) appDir.mkdirs();
        else clearDir(appDir);

        // The current time in milliseconds makes the name unique per call, for example IMG_
        // followed by the timestamp and .jpg.
        String path = appDir.getAbsolutePath() + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

        photoFile = new File(path);
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws; the content URI lets camera apps write the file.
        imageUri = FileProvider.getUriForFile(parentActivity, parentActivity.getPackageName() + ".fileprovider", photoFile);

        List<Intent> allIntents = new ArrayList<>();

        // Create the camera intents
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // One explicit intent per installed camera activity, each pointed at imageUri, so
        // whichever one the user picks writes to the same file.
        List<ResolveInfo> listCam = parentActivity.getPackageManager().queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            allIntents.add(intent);
        }

        // The page's accept types and multiple-selection flag go into createIntent; the camera
        // intents are added as extra entries at the top of the chooser.
        Intent i = fileChooserParams.createIntent();
        Intent chooser = Intent.createChooser(i, "Image Chooser");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[0]));

        try {
            // The result comes back through onActivityResult under REQUEST_SELECT_FILE.
            startActivityForResult(chooser, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // With no activity able to handle the chooser, the stored callback is dropped, a toast
            // is shown and false is returned.
            uploadMessage = null;
            Toast.makeText(getContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}

/*
 * Shows a web portal inside a fragment with a WebView, pull-to-refresh, an offline error view,
 * popup windows stacked as extra WebViews, location prompts and photo or file uploads.
 * onCreateView binds the views. onActivityCreated configures the main WebView, then loads the
 * start URL or restores the Bundle saved in onPause. Each link the page follows goes through a
 * WebViewClient, which sends some links to other apps, adds the app flag to in-app links via
 * transformUrl, or closes popups with removeOtherTabs. An upload runs onShowFileChooser, then a
 * permission check, then openFileChooser, then onActivityResult, and the pending callback is kept
 * in uploadMessage until one of these answers it.
 */
package net.obdanor.wiz.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

import androidx.annotation.NonNull;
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
 * Deprecation warnings are silenced for the whole class, which calls deprecated members such as
 * onActivityCreated, setAppCacheEnabled, setSavePassword, startActivityForResult and
 * MediaStore.Images.Media.getBitmap.
 */
@SuppressWarnings("deprecation")
public class AgendaFragment extends Fragment {

    /**
     * Start page, loaded whenever there is no saved state. It already holds the app=Y flag, so
     * transformUrl would return it unchanged.
     */
    private final String initialUrl = "https://portal.example/agenda?app=Y";
    /**
     * URL the main WebView showed when the last popup was created. When a later navigation in
     * either client matches it exactly, the popups are closed and the load goes on. It is empty
     * until the first popup and is emptied again by resetWebview.
     */
    private String redirectUrl = "";
    private static final String TAG = "AgendaFragment";
    private WebView mainWebView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorView;
    /**
     * Request code that handleFileAfterSelection matches to recognise the chooser result.
     */
    public static final int REQUEST_SELECT_FILE = 1234;
    /**
     * The page's pending file-chooser callback; at most one is held. Each path that answers it
     * also nulls it, so no callback is answered twice.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private FrameLayout mContainer;

    /**
     * WebView state captured in onPause. Null means no pause since creation or reset. An empty
     * Bundle means saveState stored nothing, and the callers then load initialUrl instead of
     * restoring.
     */
    private Bundle webViewBundle;
    /**
     * Last URL the main client passed to its general branch. It is sent as the share text when the
     * page opens the share menu URL.
     */
    private String previousUrl = initialUrl;
    private FragmentActivity parentActivity;
    /**
     * Numbering for popup tags starts at 1, so popups are tagged tab_1, tab_2 and so on. They
     * never match the tab_0 tag that removeOtherTabs keeps and that location prompts require.
     */
    private int tabIndex = 1;
    /**
     * Set by a location grant and cleared only by the dialog's negative button. While it is true,
     * later prompts are granted and retained.
     */
    private boolean granted;
    private boolean permanentlyDenied = false;

    /**
     * content URI of the file the camera apps are told to write into. It is returned to the page
     * when the chooser result carries no data.
     */
    private Uri imageUri;

    /**
     * On a pull while online, an empty back/forward history means nothing ever loaded, for example
     * after an offline start. The saved state is then restored, or the start page loaded if there
     * is none. Otherwise the current page is reloaded. Offline, the page is hidden behind the
     * error view.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            if (Utils.isConnectionAcceptable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                swipeRefreshLayout.setRefreshing(true);
                errorView.setVisibility(View.GONE);
                mainWebView.setVisibility(View.VISIBLE);
                // Example: the fragment started offline, so setupWebView loaded nothing. History
                // size is 0 and webViewBundle is null, so a pull after reconnecting loads
                // initialUrl.
                if (mainWebView.copyBackForwardList().getSize() == 0) {
                    if (webViewBundle == null) {
                        mainWebView.loadUrl(initialUrl);
                    } else if(!webViewBundle.isEmpty()){
                        mainWebView.restoreState(webViewBundle);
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
            // Runs on both branches, so the spinner is switched off as soon as the load has been
            // started, not when the page finishes.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Enables pull-to-refresh only while the WebView is scrolled to the very top. The observer
     * belongs to the whole view tree, so it also fires on the WebView's own scrolling.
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
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AgendaFragment() {
    }

    /**
     * Puts param into the arguments Bundle under "key". Arguments are kept when the framework
     * recreates the fragment.
     */
    public static AgendaFragment newInstance(String param) {
        AgendaFragment fragment = new AgendaFragment();
        Bundle args = new Bundle();
        args.putSerializable("key", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        // configureViews must run here, before any other method reads the view fields.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_delivery, container, false);
        configureViews(rootView);
        return rootView;
    }

    /**
     * Forgets the popup return URL, the share URL and the saved state. The next refresh with an
     * empty history, or the next onActivityCreated, therefore starts from initialUrl. Passing true
     * also loads it right away.
     */
    public void resetWebview(boolean load) {
        redirectUrl = "";
        previousUrl = initialUrl;
        webViewBundle = null;

        if (load) {
            mainWebView.loadUrl(initialUrl);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
        initWebviewConfig();
        if (webViewBundle == null) {
            setupWebView();
        } else {
            // webViewBundle is non-null here only when this instance was paused before and its
            // view is being rebuilt. The saved history is restored if there is one.
            boolean isConnected = Utils.isConnectionAcceptable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
            if (isConnected) {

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
        // The refresh listener is attached only after the first load or restore has been decided.
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fresh Bundle is made on each pause so that only the latest history is kept.
        webViewBundle = new Bundle();
        mainWebView.saveState(webViewBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added in onStart and removed in onStop, so the scroll listener is registered only while
        // the fragment is visible.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public void onStop() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The platform delivers activity results before onResume, so a chooser result has already
        // been handled by now. A callback still pending here, for example after the chooser was
        // cancelled, is answered with an empty array.
        resetPathCallback();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("", "");
        handleFileAfterSelection(requestCode, resultCode, data);
    }

    private void resetPathCallback() {
        // Nothing is pending, so there is nothing to answer.
        if (uploadMessage == null) return;
        uploadMessage.onReceiveValue(new Uri[]{});
        uploadMessage = null;
    }

    private void configureViews(ViewGroup rootView) {
        // Binds the fields that the lifecycle methods, the clients and removeOtherTabs
        // dereference. mContainer is the frame that popup WebViews are added to.
        mainWebView = rootView.findViewById(R.id.mainWebView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayoutLatest);
        errorView = rootView.findViewById(R.id.errorView);
        mContainer = rootView.findViewById(R.id.webview_frame);
    }

    /**
     * Asks for fine location through Dexter and runs answer on both grant and denial. On denial
     * the alert opens while answer runs at once, so answer sees the flags as they were before any
     * button is pressed. Example: a first denial leaves granted and permanentlyDenied false, so
     * the page gets a non-retained refusal. Choosing proceed anyway then makes the next prompt a
     * retained refusal.
     */
    private void requestLocationPermission(final Runnable answer) {

        Dexter.withActivity(parentActivity).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse permission) {
                Log.d(TAG, "onPermissionGranted");
                granted = true;
                answer.run();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse permission) {
                Log.d(TAG, "onPermissionDenied");
                showDeniedAlert();
                answer.run();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // Goes on with the system request without showing a rationale of its own.
                token.continuePermissionRequest();
            }
        }).onSameThread().check();

    }

    /**
     * The dialog cannot be dismissed, so one of the two buttons must be pressed. Going back clears
     * the retained denial and reloads, letting the page ask again. Proceeding sets the flags so
     * later prompts are refused and retained.
     */
    private void showDeniedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(R.string.dont_allow_geo_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.go_back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                permanentlyDenied = false;
                dialog.cancel();
                mainWebView.reload();
            }
        });
        builder.setNegativeButton(R.string.proceed_anyway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                granted = false;
                permanentlyDenied = true;
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void initWebviewConfig() {

        WebSettings webSettings = mainWebView.getSettings();

        // From API 21 third-party cookies are allowed per WebView. Older versions only offer the
        // global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Together with multiple-window support, this makes window.open and new-window links reach
        // onCreateWindow instead of loading in place.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setUserAgentString(Constants.USER_AGENT);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setHorizontalScrollBarEnabled(false);
        mainWebView.setWebViewClient(new UriWebViewClient());
        // The chrome client is tied to the main WebView's layout tag. Only the client whose tag is
        // tab_0 asks for location, and getTag() must not be null here. onCreateWindow repeats this
        // same list of settings for popups, so the two lists have to be changed together.
        mainWebView.setWebChromeClient(new UriChromeClient(mainWebView.getTag().toString()));
    }

    /**
     * First load when there is no saved state. Offline it shows the error view instead, and a
     * later pull-to-refresh does the load.
     */
    private void setupWebView() {
        boolean isConnected = Utils.isConnectionAcceptable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        if (isConnected) {
            errorView.setVisibility(View.GONE);
            mainWebView.setVisibility(View.VISIBLE);
            mainWebView.loadUrl(initialUrl);
        } else {
            mainWebView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 21 it acts only on this request code with RESULT_OK. Any other result leaves the
     * callback pending for onResume to answer. A result without a data URI or clip data is taken
     * to be a camera capture written to imageUri. Example: the camera returns RESULT_OK with null
     * data, so the page receives [imageUri]. Otherwise FileChooserParams.parseResult extracts the
     * picked URIs.
     */
    private void handleFileAfterSelection(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (resultCode == Activity.RESULT_OK) {
                    if (uploadMessage == null) return;

                    if (data == null || (data.getData() == null && data.getClipData() == null)) {
                        Uri[] results = new Uri[]{imageUri};

                        try {
                            // An IOException from reading the image is only logged, and the URI is
                            // delivered anyway.
                            MediaStore.Images.Media.getBitmap(parentActivity.getContentResolver(), imageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        uploadMessage.onReceiveValue(results);
                    } else {
                        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    }
                    uploadMessage = null;
                }
            }
        } else {
            // Below API 21 every result is answered with an empty array and a failure toast.
            uploadMessage.onReceiveValue(new Uri[]{});
            uploadMessage = null;
            Toast.makeText(getContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routing for popup WebViews, with the same order of checks as the main client. It never
     * updates previousUrl, and it loads in-app links into the popup itself. Returning true stops
     * the WebView from loading the URL; returning false lets it load.
     */
    private class UriWebViewClientForOtherTabs extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // From API 24 the WebView calls this overload, and the String overload only acts below
            // that level. Each URL is therefore routed once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                Log.d("", "");
                // Maps, dial and share links open in other apps. The popups are closed, and the
                // method ends at the final return true, so the WebView loads nothing.
                if (request.getUrl().toString().contains("google.com/maps")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(i);
                    removeOtherTabs();
                } else if (request.getUrl().toString().startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    removeOtherTabs();
                } else {
                    Uri uri = Uri.parse(request.getUrl().toString());

                    String host = uri.getHost();
                    Log.i(TAG, String.valueOf(host));
                    // This sign-in host is blocked with a toast. Popups stay open and nothing
                    // loads.
                    if (host != null && host.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Navigating back to the URL recorded in onCreateWindow closes every popup and
                    // lets the load go on.
                    if (request.getUrl().toString().equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    } else if (host != null && (host.equals("m.facebook.com") || host.equals("mobile.facebook.com") || host.equals("www.facebook.com"))) {

                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if (isInAppUrl(request.getUrl().toString()) && !request.getUrl().toString().startsWith("https://portal.example/www")) {
                        String url = request.getUrl().toString();
                        String urlFinal = transformUrl(url);
                        view.loadUrl(urlFinal);
                        Log.d("", "");
                        view.setVisibility(View.VISIBLE);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(request.getUrl().toString()));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        removeOtherTabs();
                        return true;
                    }
                }
            }
            return true;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                Log.d("", "");
                if (url.contains("google.com/maps")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    removeOtherTabs();
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (url.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    removeOtherTabs();
                } else {
                    Uri uri = Uri.parse(url);

                    String host = uri.getHost();
                    Log.i(TAG, String.valueOf(host));
                    if (host != null && host.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (url.equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    } else if (host != null && (host.equals("m.facebook.com") || host.equals("mobile.facebook.com") || host.equals("www.facebook.com"))) {

                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if (isInAppUrl(url)) {
                        String urlFinal = transformUrl(url);
                        view.loadUrl(urlFinal);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        removeOtherTabs();
                        return true;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Routing for the main WebView. Unlike the popup client, it records previousUrl and loads
     * in-app links into mainWebView, and from API 24 it also accepts URLs starting with
     * reservationplatform.
     */
    private class UriWebViewClient extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (request.getUrl().toString().contains("google.com/maps")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(i);
                    removeOtherTabs();
                } else if (request.getUrl().toString().startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    removeOtherTabs();
                } else {
                    // Recorded before the host checks, so blocked and external URLs also become
                    // the share text.
                    previousUrl = request.getUrl().toString();
                    Uri uri = Uri.parse(request.getUrl().toString());

                    String host = uri.getHost();
                    Log.i(TAG, String.valueOf(host));
                    if (host != null && host.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (request.getUrl().toString().equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    } else if (host != null && (host.equals("m.facebook.com") || host.equals("mobile.facebook.com") || host.equals("www.facebook.com"))) {

                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if ((request.getUrl().toString().startsWith("reservationplatform") || isInAppUrl(request.getUrl().toString())) && !request.getUrl().toString().startsWith("https://portal.example/www")) {
                        String url = request.getUrl().toString();

                        String urlFinal = transformUrl(url);
                        if (mainWebView != null) {
                            mainWebView.loadUrl(urlFinal);
                            mainWebView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(request.getUrl().toString()));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        removeOtherTabs();
                        return true;
                    }
                }
            }
            return true;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                if (url.contains("google.com/maps")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    removeOtherTabs();
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (url.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    removeOtherTabs();
                } else {
                    previousUrl = url;
                    Uri uri = Uri.parse(url);

                    String host = uri.getHost();
                    Log.i(TAG, String.valueOf(host));
                    if (host != null && host.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (url.equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    } else if (host != null && (host.equals("m.facebook.com") || host.equals("mobile.facebook.com") || host.equals("www.facebook.com"))) {

                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if (isInAppUrl(url)) {
                        String urlFinal = transformUrl(url);
                        view.loadUrl(urlFinal);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        removeOtherTabs();
                        return true;
                    }
                }
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
            // Any certificate error cancels the load without asking the user.
            handler.cancel();
        }
    }

    /**
     * tag is the layout or popup tag of the WebView this client serves, and it decides who may ask
     * for location.
     */
    private class UriChromeClient extends WebChromeClient {

        private String tag;

        private UriChromeClient(String tag) {
            this.tag = tag;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Remembered so that returning to this page from either client closes the popups. It
            // is empty if the main WebView has no URL yet.
            redirectUrl = mainWebView != null && mainWebView.getUrl() != null ? mainWebView.getUrl() : "";
            WebView newTab = new WebView(parentActivity);

            // tabIndex is never reset, so popup tags stay distinct for the life of the fragment.
            newTab.setTag("tab_" + tabIndex);
            tabIndex++;
            newTab.setVisibility(View.GONE);
            WebSettings webSettings = newTab.getSettings();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(newTab, true);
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
            webSettings.setGeolocationEnabled(true);
            webSettings.setUserAgentString(Constants.USER_AGENT);
            newTab.setVerticalScrollBarEnabled(false);
            newTab.setHorizontalScrollBarEnabled(false);
            newTab.setWebViewClient(new UriWebViewClientForOtherTabs());
            newTab.setWebChromeClient(new UriChromeClient(newTab.getTag().toString()));
            newTab.getSettings().setSavePassword(false);
            newTab.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (mContainer != null) {
                mContainer.addView(newTab);
            }

            // setWebView must be called before sendToTarget. Sending the message completes the
            // window creation with the new popup as its target.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newTab);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Prompts from any other tag are refused without asking.
            if (tag.equals("tab_0")) {
                // Answered once the permission request has its result. Granting retains the
                // decision and reloads so the page asks again with access.
                requestLocationPermission(new Runnable() {
                    @Override
                    public void run() {
                        if (granted) {
                            callback.invoke(origin, true, true);
                            mainWebView.reload();
                        } else if (permanentlyDenied) {
                            callback.invoke(origin, false, true);
                        } else {
                            // Plain denial is not retained, so the page's next request prompts
                            // again.
                            callback.invoke(origin, false, false);
                        }
                    }
                });
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @SuppressLint("ObsoleteSdkInt")
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true takes ownership of filePathCallback; it must be answered later by the
            // permission refusal, the result handler, onResume, or a later chooser.
            requestCameraAndStoragePermission(filePathCallback, fileChooserParams);
            return true;
        }
    }

    /**
     * Returns false rather than throwing when the view has not been bound yet.
     */
    public boolean canGoBack() {
        return mainWebView != null && mainWebView.canGoBack();
    }

    /**
     * Needs a bound WebView; canGoBack tells whether there is an entry to return to.
     */
    public void setGoBack() {
        mainWebView.goBack();
    }

    private boolean isInAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) {
            return false;
        }
        return host.equalsIgnoreCase("portal.example")
                || host.equalsIgnoreCase("accounts.google.com")
                || host.equalsIgnoreCase("accounts.youtube.com");
    }

    // Adds the app=Y flag to the URL unless it is already there
    private String transformUrl(@NonNull String mobUrl) {
        String urlFinal = mobUrl;

        if (!urlFinal.contains("app=Y")) {
            if (urlFinal.contains("&")) {
                if (!urlFinal.endsWith("/")) {
                    urlFinal += "&app=Y";
                } else {
                    urlFinal = urlFinal.substring(0, urlFinal.length() - 1) + "&app=Y";

                }
            } else if (urlFinal.contains("?")) {
                // A URL with only ? gets &app=Y, unless it is one of the two search pages, which
                // are left unchanged.
                if (!urlFinal.contains("search-places") && !urlFinal.contains("search-agenda")) {
                    urlFinal += "&app=Y";
                }
            } else {

                if (!urlFinal.endsWith("/")) {
                    if (!urlFinal.contains("search-places") && !urlFinal.contains("search-agenda")) {
                        urlFinal += "?app=Y";
                    }
                } else {
                    urlFinal = urlFinal.substring(0, urlFinal.length() - 1) + "?app=Y";

                }
            }
        }
        return urlFinal;
    }

    private void removeOtherTabs() {
        try {
            if (mContainer != null) {
                // Walks the children from the last index down, so removing one does not shift the
                // ones still to be visited. Only WebViews are touched.
                for (int i = mContainer.getChildCount() - 1; i >= 0; i--) {
                    View child = mContainer.getChildAt(i);
                    if (child != null) {
                        if (child instanceof WebView) {
                            WebView tabView = (WebView) child;
                            // Keeps only a WebView tagged tab_0. Every other WebView, including an
                            // untagged one, is hidden, detached and destroyed.
                            if (tabView.getTag() == null || !tabView.getTag().equals("tab_0")) {
                                tabView.setVisibility(View.GONE);
                                mContainer.removeView(tabView);
                                tabView.destroy();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while removing is only logged, so navigation goes on.
            e.printStackTrace();
        }
    }

    /*Requesting camera and storage permissions.*/
    private void requestCameraAndStoragePermission(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // All three permissions must be granted. A partial grant is treated as refusal, and the
        // page's callback is answered with null right away.
        Dexter.withActivity(parentActivity)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        Log.d("", "");
                        if (report.areAllPermissionsGranted()) {
                            openFileChooser(filePathCallback, fileChooserParams);
                        }
                        else {
                            Toast.makeText(parentActivity, getString(R.string.permissions_required_to_proceed), Toast.LENGTH_SHORT).show();
                            filePathCallback.onReceiveValue(null);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        Log.d("", "");
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Deletes only the folder's direct entries. File.delete fails on a subfolder that is not
     * empty, so such a subfolder stays.
     */
    private void clearDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    private boolean openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        Log.d("", "");

        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        uploadMessage = filePathCallback;

        // Create a File object for the folder
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AppImages");

        // Create the folder if it doesn't exist, otherwise clear it

        if (!folder.exists()) {
            folder.mkdirs();
        }else {
            // The folder is cleared on each open, so at most the newest capture stays in it.
            clearDir(folder);
        }
        // The millisecond timestamp in the name keeps successive capture files distinct.
        String photoPath = folder.getAbsolutePath() + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

        File photoFile = new File(photoPath);

        // The authority is the package name plus .fileprovider and must match a FileProvider
        // declared for the app. The resulting content URI lets camera apps write the file.
        imageUri = FileProvider.getUriForFile(parentActivity, parentActivity.getPackageName() + ".fileprovider", photoFile);

        List<Intent> intentList = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = parentActivity.getPackageManager().queryIntentActivities(captureIntent, 0);

        // One explicit capture intent per installed camera app, each told through EXTRA_OUTPUT to
        // write into imageUri. This is why an empty result is read as a capture.
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            intentList.add(intent);

        }

        // Built from the page's accepted types and capture hint in FileChooserParams.
        Intent fileChooserIntent = fileChooserParams.createIntent();

        Intent chooserIntent = Intent.createChooser(fileChooserIntent, "Image Chooser");
        // The camera intents are shown as extra choices next to the targets for the page's own
        // file intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));

        try {
            startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // If no activity can show the chooser, uploadMessage is dropped and the method returns
            // false.
            uploadMessage = null;
            Toast.makeText(getContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}

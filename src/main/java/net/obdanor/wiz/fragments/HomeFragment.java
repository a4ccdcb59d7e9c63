/*
 * Hosts a single WebView that shows the portal site, with pull-to-refresh, popup windows, location
 * prompts and file or camera uploads. Navigation passes through two WebViewClient classes. Portal
 * and sign-in hosts are reloaded with an app=Y query flag by transformUrl, while maps, phone,
 * share and foreign links go to other apps. Popup WebViews made in onCreateWindow are stacked in a
 * container and torn down by removeOtherTabs. Shared state includes previousUrl for sharing,
 * redirectUrl for closing popups, notificationUrl for a deep link opened after the first page
 * finishes, and webViewBundle, saved in onPause and restored when the view is recreated. A file
 * request flows from onShowFileChooser through a permission check to openFileChooser and back
 * through onActivityResult, and onResume answers any callback still pending.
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
import android.content.pm.PackageManager;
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
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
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

public class HomeFragment extends Fragment {
    /**
     * Home page loaded whenever there is nothing to restore; it already contains app=Y, so
     * transformUrl returns it unchanged.
     */
    private final String initialUrl = "https://portal.example/?app=Y";
    private WebView mainWebView;
    private RelativeLayout errorView;
    /**
     * Request code that ties the chooser started in openFileChooser to handleFileAfterSelection;
     * results with any other code are ignored there.
     */
    public static final int REQUEST_SELECT_FILE = 1234;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Pending WebView file-chooser callback; it is kept until a result or a resume answers it, and
     * is set to null right after each answer.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private FrameLayout mContainer;
    /**
     * URL of the main view when the latest popup opened; a later navigation to exactly this URL
     * closes the popups. Empty until a popup sets it.
     */
    private String redirectUrl = "";
    /**
     * Last URL the main client let through to its host checks; it becomes the text offered by the
     * share sheet.
     */
    private String previousUrl = initialUrl;
    /**
     * Counter for popup tags; starting at 1 means a popup is never tagged tab_0, the tag that
     * removeOtherTabs keeps and that alone may receive location access.
     */
    private int tabIndex = 1;
    private CircularProgressView progressView;
    /**
     * Deep link taken from the fragment arguments; it stays set until the first onPageFinished,
     * which opens it if it is a portal link and then clears it.
     */
    private String notificationUrl;
    /**
     * Result of the last location permission request, read when the page's geolocation callback is
     * answered.
     */
    private boolean locationGranted;
    /**
     * Passed as the retain flag when location is refused; only the buttons of showDeniedAlert
     * change it.
     */
    private boolean permanentlyDenied = false;
    /**
     * File the camera apps are told to write into; it is returned to the page when the chooser
     * comes back with no data.
     */
    private Uri imageUri;
    /**
     * Null until the first onPause; after that it holds the latest saved WebView state, which
     * onActivityCreated and the refresh listener restore if it is not empty. resetWebview sets it
     * back to null.
     */
    private Bundle webViewBundle;
    private FragmentActivity parentActivity;
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Packs both values into the arguments so they survive recreation; only "url" is read back, in
     * onCreateView, where it becomes notificationUrl.
     */
    public static HomeFragment newInstance(String myKey, String myUrl) {
        HomeFragment homeFragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("key", myKey);
        args.putSerializable("url", myUrl);
        homeFragment.setArguments(args);
        return homeFragment;
    }
    /**
     * Looks up the views before any WebView work, because onActivityCreated configures mainWebView
     * and expects these fields to be set. A missing url argument leaves notificationUrl null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup parentHolder = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
        configureHomeFragmentViews(parentHolder);
        Bundle bundle = getArguments();
        if(bundle!=null)
            notificationUrl=bundle.getString("url");
        return parentHolder;
    }

    /**
     * Configures the main WebView on each view creation, then either starts fresh or, when online,
     * restores the saved state. The load logic comes after initWebviewConfig so the clients are
     * installed before the first page starts.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity=getActivity();
        initWebviewConfig();
        // Null on the first creation of this instance and after resetWebview; setupWebView then
        // handles the first load.
        if (webViewBundle == null) {
            setupWebView();
        }else {
            ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Utils.isConnectionAcceptable(conMgr)) {
                    mainWebView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    // An empty bundle means saveState stored nothing, so the page is picked as on
                    // a fresh start. The difference is that a portal deep link is loaded straight
                    // away here, not after the home page.
                    if(!webViewBundle.isEmpty()) {
                        mainWebView.restoreState(webViewBundle);
                }else {
                    if(notificationUrl!=null && !notificationUrl.isEmpty()) {
                        // A link that is not https or whose host is not exactly portal.example
                        // opens in another app, while the WebView shows the home page behind it.
                        if (!hasHttpsHost(notificationUrl, "portal.example")) {
                            mainWebView.loadUrl(initialUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(notificationUrl));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            mainWebView.loadUrl(notificationUrl);
                        }
                    }
                    else
                    {
                        mainWebView.loadUrl(initialUrl);
                    }
                    }
            }else {
                    mainWebView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
            }
        }
        // Set on every view creation because each inflation produces a new SwipeRefreshLayout.
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Pull-to-refresh is enabled only while the page is scrolled to the very top (scrollY 0).
     * Otherwise a downward swipe in a scrolled page would start a refresh instead of scrolling up.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            swipeRefreshLayout.setEnabled(mainWebView.getScrollY() == 0);
        }
    };
    @Override
    public void onPause() {
        super.onPause();
        // A new bundle is made on every pause, so the last saved state wins. It also makes
        // webViewBundle non-null, which switches onActivityCreated to its restore path.
        webViewBundle= new Bundle();
        mainWebView.saveState(webViewBundle);}

    @Override
    public void onStart() {
        super.onStart();
        // Registered while the fragment is started; onStop removes the same instance, so listeners
        // do not pile up on the view tree across start and stop cycles.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    @Override
    public void onStop() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onStop();
    }

    /**
     * Checks connectivity on each pull. Offline, it swaps the WebView for the error view; online,
     * it reloads, or loads from scratch when the back-forward list is empty.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Utils.isConnectionAcceptable(conMgr)) {
                swipeRefreshLayout.setRefreshing(true);
                errorView.setVisibility(View.GONE);
                mainWebView.setVisibility(View.VISIBLE);
                // An empty history means no page ever loaded, as after setupWebView found no
                // connection, so reload would have nothing to repeat. The saved bundle is restored
                // if it has content, else the home page loads.
                if(mainWebView.copyBackForwardList().getSize()==0) {
                    if(webViewBundle==null)
                    mainWebView.loadUrl(initialUrl);
                    else
                        if(!webViewBundle.isEmpty())
                            mainWebView.restoreState(webViewBundle);
                        else
                        mainWebView.loadUrl(initialUrl);
                }
                else
                mainWebView.reload();
            } else {
                mainWebView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
            // The spinner is cleared at once rather than on page finish, so it only marks the
            // start of the request.
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Routes navigation inside popup WebViews. Returning true stops the popup from loading the URL
     * itself. Facebook hosts and redirectUrl are the only cases that return false and let the
     * popup load the page on its own.
     */
    private class UriWebViewClientForOtherTabs extends WebViewClient {

        /**
         * Handles API 24 and above; the version check keeps this overload from acting on older
         * versions, where the String overload below does the routing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Inspect the url here and confirm that the request should be loaded.
            Log.d("", "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Maps links, dial links and the share-menu page each open an outside app and
                // close every popup. They then fall through to return true, so the popup never
                // loads them.
                if (request.getUrl().toString().contains("google.com/maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (request.getUrl().toString().startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The share text is previousUrl, the last page the main view navigated to, not
                    // the share-menu URL; this client never updates previousUrl.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    removeOtherTabs();
                } else {
                    String host = Uri.parse(request.getUrl().toString()).getHost();
                    Log.i(TAG, String.valueOf(host));
                    // Match requested host with host or other
                    if (host != null && host.equals("appleid.apple.com")) {
                        // Apple ID pages only show a message; the final return true keeps them
                        // from loading.
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                    } else if (request.getUrl().toString().equals(redirectUrl)) {
                        // The popup has reached the page that was open in the main view when the
                        // popup was created, so the popups are removed and false is returned.
                        removeOtherTabs();
                        return false;
                    } else if (host != null && (host.equals("m.facebook.com") || host.equals("mobile.facebook.com") || host.equals("www.facebook.com"))) {
                        // Popups start hidden; a Facebook page makes this one visible and lets it
                        // load in place.
                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if ((request.getUrl().toString().startsWith("https://reservationplatform") || hasHttpsHost(request.getUrl().toString(), "portal.example") || hasHttpsHost(request.getUrl().toString(), "accounts.google.com") || hasHttpsHost(request.getUrl().toString(), "accounts.youtube.com")) && !request.getUrl().toString().startsWith("https://portal.example/www")) {
                        try {
                            // The page is loaded, with the app flag, into the main view rather
                            // than the popup, and the popup is not removed here.
                            String finalUrl = transformUrl(request.getUrl().toString());
                            if (mainWebView != null) {
                                mainWebView.loadUrl(finalUrl);
                                mainWebView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            Log.d("", "");
                        }
                    } else {
                        // Any other URL goes to whichever app handles it. With no such app the
                        // exception is logged, and the popups are closed either way.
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
                }
            }
            return true;
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("", "");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Inspect the url here and confirm that the request should be loaded.
                if (url.contains("google.com/maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (url.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    removeOtherTabs();
                } else {
                    String host = Uri.parse(url).getHost();
                    // Match requested host with host or other
                    Log.i(TAG, String.valueOf(host));
                    if (host != null && host.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                    } else if (url.equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    } else if (host != null && (host.equals("m.facebook.com") || host.equals("mobile.facebook.com") || host.equals("www.facebook.com"))) {
                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if (hasHttpsHost(url, "portal.example") || hasHttpsHost(url, "accounts.google.com") || hasHttpsHost(url, "accounts.youtube.com")) {
                        String finalUrl = transformUrl(url);
                        view.loadUrl(finalUrl);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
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
     * Routes navigation of the main WebView. It shares the outside-app cases of the popup client,
     * and adds previousUrl tracking, a PDF hand-off and the deferred deep link in onPageFinished.
     */
    private class UriWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(notificationUrl!=null)
            {
                // A non-portal link was already sent to another app by setupWebView or
                // onActivityCreated, so here it is only cleared.
                if (hasHttpsHost(notificationUrl, "portal.example"))
                    mainWebView.loadUrl(notificationUrl);
                progressView.setVisibility(View.GONE);
                mainWebView.setVisibility(View.VISIBLE);
                Bundle bundle = getArguments();
                if(bundle!=null)
                    bundle.remove("url");
                notificationUrl=null;
                if(parentActivity instanceof MainActivity)
                    ((MainActivity)parentActivity).clearNotificationUrl();
            }
        }
        /**
         * For API 24 and above. Unlike the popup client, it records previousUrl and keeps portal
         * and sign-in pages in this same view.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Inspect the url here and confirm that the request should be loaded.
            Log.d("", "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d("", "");
                if (request.getUrl().toString().contains("google.com/maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (request.getUrl().toString().startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    removeOtherTabs();
                } else if (request.getUrl().toString().equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    removeOtherTabs();
                } else {
                    // Recorded before the host checks, so blocked and outside URLs also become the
                    // text offered by the share page.
                    previousUrl = request.getUrl().toString();
                    String host = Uri.parse(request.getUrl().toString()).getHost();

                    // Match requested host with host or other
                    if(host!=null&&host.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                    }else if (request.getUrl().toString().equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    }else if (host!=null&&(host.equals("m.facebook.com") || host.equals("mobile.facebook.com")|| host.equals("www.facebook.com"))) {
                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if ((hasHttpsHost(request.getUrl().toString(), "portal.example") || hasHttpsHost(request.getUrl().toString(), "accounts.google.com") || hasHttpsHost(request.getUrl().toString(), "accounts.youtube.com")) && !request.getUrl().toString().startsWith("https://portal.example/www")) {
                        String url = request.getUrl().toString();
                        String finalUrl = transformUrl(url);
                        // A transformed URL containing .pdf anywhere, in the path or the query, is
                        // opened in an outside viewer instead of the WebView.
                        if (finalUrl.contains(".pdf")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(finalUrl));
                            startActivity(intent);
                            removeOtherTabs();
                            return true;
                        } else {
                            view.loadUrl(finalUrl);
                            view.setVisibility(View.VISIBLE);
                        }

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
                }
            }
            return true;
        }
        /**
         * Same routing for versions below API 24, PDF hand-off included, without the /www
         * exclusion.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("", "");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Inspect the url here and confirm that the request should be loaded.
                Log.d("", "");
                if (url.contains("google.com/maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    removeOtherTabs();
                }else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    removeOtherTabs();
                }else if (url.equals("https://s7.addthis.com/static/standaloneExpandedMenu.html")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, previousUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    removeOtherTabs();
                }else {
                    previousUrl = url;
                    String host = Uri.parse(url).getHost();
                    // Match requested host with host or other
                    if(host!=null&&host.equals("appleid.apple.com")) {
                        Toast.makeText(parentActivity, R.string.iphoneId, Toast.LENGTH_SHORT).show();
                    }else if (url.equals(redirectUrl)) {
                        removeOtherTabs();
                        return false;
                    }else if (host!=null&&(host.equals("m.facebook.com") || host.equals("mobile.facebook.com") || host.equals("www.facebook.com"))) {
                        view.setVisibility(View.VISIBLE);
                        return false;
                    } else if (hasHttpsHost(url, "portal.example") || hasHttpsHost(url, "accounts.google.com") || hasHttpsHost(url, "accounts.youtube.com")) {
                        String finalUrl = transformUrl(url);
                        if (finalUrl.contains(".pdf")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(finalUrl));
                            startActivity(intent);
                            removeOtherTabs();
                            return true;
                        } else {
                            view.loadUrl(finalUrl);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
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
        }
    }

    /**
     * Chrome client used by the main view and by every popup. tag is the tag of the WebView it was
     * built for, and it decides whether location access may be granted.
     */
    private class UriChromeClient extends WebChromeClient {
        private final String tag;
        private UriChromeClient(String tag) {
            this.tag = tag;
        }
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Records the main view's current URL before the popup exists, for the redirectUrl
            // checks in both clients. A null view or URL stores an empty string.
            redirectUrl=mainWebView!=null&&mainWebView.getUrl()!=null?mainWebView.getUrl():"";
            WebView newWindowWebView = new WebView(parentActivity);
            // Tags run tab_1, tab_2 and so on, in creation order; the counter is never reset.
            newWindowWebView.setTag("tab_" + tabIndex);
            tabIndex++;
            // Hidden until a client branch shows it, such as a Facebook page.
            newWindowWebView.setVisibility(View.GONE);
            // Settings mirror initWebviewConfig, so pages behave the same in popups. The popup
            // also gets its own chrome client, so it can open further popups.
            final WebSettings settings = newWindowWebView.getSettings();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(newWindowWebView, true);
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
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            newWindowWebView.setVerticalScrollBarEnabled(false);
            newWindowWebView.setHorizontalScrollBarEnabled(false);
            newWindowWebView.setWebViewClient(new UriWebViewClientForOtherTabs());
            newWindowWebView.setWebChromeClient(new UriChromeClient(newWindowWebView.getTag().toString()));
            newWindowWebView.getSettings().setSavePassword(false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            newWindowWebView.setLayoutParams(layoutParams);
            // Added on top of the main view in the container, filling it. A null container leaves
            // the popup unattached, but it is still handed to the page.
            if (mContainer != null)
                mContainer.addView(newWindowWebView);
            // The page's window request is fulfilled only when the new WebView is put in the
            // transport and the message is sent. Returning true tells WebView that a window was
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWindowWebView);
            resultMsg.sendToTarget();
            return true;
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Only the WebView tagged tab_0 can get location. A popup is refused without retaining
            // the answer, so its page may ask again.
            if (tag.equals("tab_0")) {
                // Answered once the permission request has its result.
                requestLocationPermission(new Runnable() {
                    @Override
                    public void run() {
                        // On grant, the origin is allowed and remembered, and the main view is
                        // reloaded. On refusal, permanentlyDenied decides whether WebView
                        // remembers the refusal.
                        if (locationGranted) {
                            callback.invoke(origin, true, true);
                            mainWebView.reload();
                        } else {
                            callback.invoke(origin, false, permanentlyDenied);
                        }
                    }
                });
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells WebView the callback will be answered later, by the permission
            // check, handleFileAfterSelection or resetPathCallback.
            requestCameraAndStoragePermission(filePathCallback, fileChooserParams);
            return true;
        }
    }



    private static boolean hasHttpsHost(String url, String host) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Adds the app=Y flag unless the URL already contains it anywhere. With & it appends &app=Y;
     * with ? but no & it appends &app=Y; with neither it appends ?app=Y. Search-places and
     * search-agenda URLs are left alone, unless they contain & or have no ? and end in a slash.
     */
    private String transformUrl(String finalUrl) {
        if (!finalUrl.contains("app=Y")) {
            if (finalUrl.contains("&")) {
                if (!finalUrl.endsWith("/")) {
                    finalUrl = finalUrl + "&app=Y";
                } else {
                    finalUrl = finalUrl.substring(0, finalUrl.length() - 1) + "&app=Y";
                }
            } else {
                if (finalUrl.contains("?")) {
                    if (!finalUrl.contains("search-places") && !finalUrl.contains("search-agenda")) {
                        finalUrl = finalUrl + "&app=Y";
                    }
                } else {
                    if (!finalUrl.endsWith("/")) {
                        if (!finalUrl.contains("search-places") && !finalUrl.contains("search-agenda")) {
                            finalUrl = finalUrl + "?app=Y";
                        }
                    } else {
                        finalUrl = finalUrl.substring(0, finalUrl.length() - 1) + "?app=Y";
                    }
                }
            }
        }
        return finalUrl;
    }

    /**
     * Public entry for other code to drop the navigation state: popup redirect, share URL, pending
     * deep link and saved bundle, so the next onActivityCreated takes the fresh-start path. Popups
     * and history are not touched, and with shouldLoadHome false the current page stays.
     */
    public void resetWebview(boolean shouldLoadHome) {
        redirectUrl = "";
        previousUrl = initialUrl;
        notificationUrl=null;
        webViewBundle=null;
        if(shouldLoadHome)
            mainWebView.loadUrl(initialUrl);
    }

    /**
     * Must run before initWebviewConfig and any load, since both use these fields.
     */
    private void configureHomeFragmentViews(ViewGroup rootView) {
        mainWebView = rootView.findViewById(R.id.mainWebView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayoutLatest);
        errorView = rootView.findViewById(R.id.errorView);
        mContainer = rootView.findViewById(R.id.webview_frame);
        progressView=rootView.findViewById(R.id.progress_view);
    }
    /**
     * Applies the settings and installs the main clients. mainWebView must carry a tag, since
     * getTag().toString() would throw on null, and that tag decides whether location prompts are
     * served.
     */
    private void initWebviewConfig() {
        //Config the webview.
        final WebSettings settings = mainWebView.getSettings();
        // From Lollipop on, third-party cookies are enabled per WebView; older versions only have
        // the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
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

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setHorizontalScrollBarEnabled(false);
        mainWebView.setWebViewClient(new UriWebViewClient());
        mainWebView.setWebChromeClient(new UriChromeClient(mainWebView.getTag().toString()));
    }

    /**
     * First load after creation. Offline, it shows only the error view and loads nothing, which
     * the refresh listener later detects by the empty history. Online, a deep link that is not a
     * portal https link opens in another app over the home page. A portal deep link waits behind
     * the progress view until onPageFinished loads it, and no deep link loads the home page.
     */
    private void setupWebView() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Utils.isConnectionAcceptable(conMgr)) {
            errorView.setVisibility(View.GONE);
            mainWebView.setVisibility(View.VISIBLE);
            if(notificationUrl!=null && !notificationUrl.isEmpty()) {
                if (!hasHttpsHost(notificationUrl, "portal.example")) {
                    mainWebView.loadUrl(initialUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(notificationUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else {
                    // The home page loads first with the WebView hidden; onPageFinished swaps in
                    // notificationUrl and reveals the view.
                    progressView.setVisibility(View.VISIBLE);
                    mainWebView.setVisibility(View.GONE);
                    mainWebView.loadUrl(initialUrl);
                }
        }else {
                mainWebView.loadUrl(initialUrl);
                }
        } else {
            mainWebView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the chooser, onActivityResult runs before onResume, so a picked file has
        // already been delivered and uploadMessage is null. After a cancel the callback is still
        // set and gets an empty array here, so the page is not left waiting.
        resetPathCallback();
    }

    /**
     * Walks the container from the last child down, because removeView shifts later indices. Every
     * WebView not tagged tab_0, untagged ones included, is hidden, detached and destroyed, while
     * other child views stay. Any exception is logged and ends the walk.
     */
    private void removeOtherTabs() {
        try {
            if (mContainer != null)
                for (int i = mContainer.getChildCount() - 1; i >= 0; i--) {
                    View child = mContainer.getChildAt(i);
                    if (child != null)
                        if (child instanceof WebView) {
                            WebView childWebView = (WebView) child;
                            if (childWebView.getTag() == null ||
                                    !childWebView.getTag().equals("tab_0")) {
                                childWebView.setVisibility(View.GONE);
                                mContainer.removeView(childWebView);
                                childWebView.destroy();
                            }
                        }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for storage and camera together. The chooser opens only when all three are granted;
     * otherwise the callback is answered with null at once, releasing the page's file input.
     */
    private void requestCameraAndStoragePermission(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Dexter.withActivity(parentActivity)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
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
                        // Continues the request without showing any explanation first.
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Runs answer after either a grant or a denial, so the geolocation callback held by the chrome
     * client gets its reply.
     */
    private void requestLocationPermission(final Runnable answer) {
        Dexter.withActivity(parentActivity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Log.d(TAG, "onPermissionGranted");
                        locationGranted = true;
                        answer.run();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.d(TAG, "onPermissionDenied");
                        // The dialog does not block, so answer runs right away with the current
                        // value of permanentlyDenied; the button chosen applies to later prompts.
                        showDeniedAlert();
                        answer.run();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                }).onSameThread().check();
    }

    /**
     * The dialog cannot be dismissed without a choice. The positive button clears
     * permanentlyDenied and reloads the main view, and the negative button marks the refusal as
     * one to remember on the next answer.
     */
    private void showDeniedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(R.string.dont_allow_geo_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.go_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        permanentlyDenied = false;
                        dialog.cancel();
                        mainWebView.reload();
                    }
                })
                .setNegativeButton(R.string.proceed_anyway, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        locationGranted = false;
                        permanentlyDenied = true;
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the direct entries of the folder, one level only; a subfolder with content is not
     * removed. A path that is not a directory is left alone.
     */
    private void clearDir(File imageDir) {
        if (imageDir.isDirectory()) {
            String[] children = imageDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(imageDir, children[i]).delete();
            }
        }
    }

    /**
     * Builds one chooser: the page's own picker intent plus one explicit capture intent per camera
     * app, each told to write to a fresh file in Downloads/PhotoUploads. The folder is emptied on
     * each call, so only the newest capture stays. Returns false when no activity can show the
     * chooser.
     */
    private boolean openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Log.d("", "");
        // A callback still pending from an earlier request is answered with null first, so each
        // one is answered before a new one is stored.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        uploadMessage = filePathCallback;
        String imageStorageDir;
        File imageDir;
        {
            imageStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + "PhotoUploads";
            imageDir = new File(imageStorageDir);
            // Create the storage directory if it does not exist
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            } else clearDir(imageDir);
        }
        // Millisecond timestamps in the name, as in IMG_<millis>.jpg, give each call its own path.
        String filePath = imageStorageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg";
        // The authority is the package name plus .fileprovider and must match the provider
        // declared for the app; camera apps receive this content URI rather than a file path.
        imageUri = FileProvider.getUriForFile(parentActivity, parentActivity.getPackageName() + ".fileprovider", new File(filePath));
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = parentActivity.getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            // Copy of the capture intent pinned to this one activity, so EXTRA_OUTPUT reaches each
            // camera app listed in the chooser.
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(intent);
        }
        final Intent i = fileChooserParams.createIntent();
        Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        // Camera intents are shown as extra entries next to the apps that handle the page's picker
        // intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        try {
            startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            uploadMessage = null;
            Toast.makeText(getContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void resetPathCallback() {
        if (uploadMessage == null) {
            return;
        }
        uploadMessage.onReceiveValue(new Uri[]{});
        uploadMessage = null;
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("", "");
        // Forwards every result; filtering by request code is done in handleFileAfterSelection.
        handleFileAfterSelection(requestCode, resultCode, intent);
    }

    /**
     * Delivers files only for REQUEST_SELECT_FILE with RESULT_OK. Cancelled or other results leave
     * uploadMessage set for resetPathCallback in onResume.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void handleFileAfterSelection(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (resultCode == Activity.RESULT_OK) {
                    if (uploadMessage == null)
                        return;
                    // No data URI and no clip data means a camera app wrote to imageUri instead of
                    // returning a pick, so that URI is sent as the single result.
                    if (intent == null || (intent.getData() == null && intent.getClipData() == null)) {
                        Uri[] path = {imageUri};
                        try {
                            MediaStore.Images.Media.getBitmap(parentActivity.getContentResolver(),
                                    imageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        uploadMessage.onReceiveValue(path);
                        uploadMessage = null;
                    } else {
                        // parseResult turns the returned data into the URI array WebView expects.
                        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                        uploadMessage = null;
                    }
                }
            }
        } else {
            uploadMessage.onReceiveValue(new Uri[]{});
            uploadMessage = null;
            Toast.makeText(getContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers should check this before setGoBack; it is false when the view has not been created
     * yet or has no back history.
     */
    public boolean canGoBack() {
        return mainWebView != null && mainWebView.canGoBack();
    }

    /**
     * Assumes mainWebView is set, so it is only valid after onCreateView.
     */
    public void setGoBack() {
        mainWebView.goBack();
    }
}

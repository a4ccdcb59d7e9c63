/*
 * Shows a splash advertisement for a fixed time, then opens MainActivity, passing on any
 * notification message, title and URL it was started with. onCreate posts two delayed tasks: one
 * navigates onward, the other shows the previously saved ad picture if nothing has been shown yet.
 * With an acceptable connection, onPostCreate also requests ad data; the chosen image is
 * downloaded in the background, saved, shown and copied over the previous file. The isAdLoaded
 * flag decides whether a file load still runs, and interrupt stops navigation after pause or back.
 */
package net.obdanor.wiz.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.obdanor.wiz.R;
import net.obdanor.wiz.components.ApiClient;
import net.obdanor.wiz.interfaces.ApiInterface;
import net.obdanor.wiz.models.AdImage;
import net.obdanor.wiz.models.XmlDataItem;
import net.obdanor.wiz.utils.Constants;
import net.obdanor.wiz.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdSplashActivity extends BaseActivity {
    private static final String TAG = "AdSplashActivity";
    /**
     * Set by onPause and onBackPressed; once true, gotoLandingPage does nothing, so the still
     * posted delayed task cannot open MainActivity after the user left.
     */
    private boolean interrupt;

    private AdSplashActivity context;

    private ImageView adSplashImage;
    private Runnable adSplashRunnable;
    /**
     * True once a picture is in adSplashImage or a file load is under way; loadAdFromFileSystem
     * skips its work while it is true.
     */
    private boolean isAdLoaded = false;
    /**
     * Glide delivers into this target instead of straight into the view, so a successful load also
     * sets isAdLoaded and a failed one clears it.
     */
    private CustomTarget<Drawable> customTargetDrawbleListener = new CustomTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull final Drawable resource, @Nullable Transition<? super Drawable> transition) {
            if (adSplashImage != null) {
                adSplashImage.setImageDrawable(resource);
                isAdLoaded = true;
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            isAdLoaded = false;
        }

    };

    private Handler handler;
    private Handler adHandler;
    private String notificationMessage;
    private String notificationMessageTitle;
    private String notificationUrl;

    private Runnable loadAdImageRunnable;

    private void configureAdSplashActivityViews() {
        adSplashImage = findViewById(R.id.adSplashImage);
    }

    /**
     * Forwards the three extras read in onCreate under the same keys; finish keeps the splash from
     * staying on the back stack.
     */
    private void gotoLandingPage() {
        if (!interrupt) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getString(R.string.notification_key), notificationMessage);
            intent.putExtra("title", notificationMessageTitle);
            intent.putExtra("url", notificationUrl);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the splash for any reason ends it, and the flag keeps the pending navigation
        // task from starting MainActivity later.
        interrupt = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling finishes the activity; the flag keeps the delayed navigation
        // from running afterwards.
        interrupt = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_splash);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            notificationMessage = extras.getString(getString(R.string.notification_key));
            notificationMessageTitle = extras.getString("title");
            notificationUrl = extras.getString("url");
        }

        configureAdSplashActivityViews();

        isAdLoaded = false;

        adSplashRunnable = new Runnable() {
            @Override
            public void run() {
                gotoLandingPage();
            }
        };
        handler = new Handler();
        // Navigation is timed only: it runs after AD_SPLASH_TIME_TO_WAIT whether or not any ad
        // picture was shown.
        handler.postDelayed(adSplashRunnable, Constants.AD_SPLASH_TIME_TO_WAIT);

        loadAdImageRunnable = new Runnable() {
            @Override
            public void run() {
                loadAdFromFileSystem(Constants.SPLASH_AD_IMAGE_PREV_FILENAME);
            }
        };
        adHandler = new Handler();
        // After this delay the previous run's saved picture is shown as a fallback, unless a
        // freshly downloaded ad has already set isAdLoaded.
        adHandler.postDelayed(loadAdImageRunnable, Constants.DEFAULT_AD_TO_LOAD_TIME_TO_WAIT);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // context is used by the Glide calls and by the download task's finishing check; before
        // this line it is null.
        context = this;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an acceptable connection no request is made, and the splash relies on the saved
        // picture or the default drawable.
        boolean shouldDoWork = Utils.isConnectionAcceptable(connectivityManager);

        if (shouldDoWork) {
            // The first three parts fill the three path arguments of getSingleAdImageResponse,
            // whose path already ends in splash_ads.php.
            urlParts = Constants.AD_IMAGE_URL.split("/");
            setupRetrofitResponse();
        }

    }

    /**
     * The flag is set before loading so that a later call does nothing; it is reset only if
     * getting the folder throws, since loadImageFromStorage catches its own errors.
     */
    private void loadAdFromFileSystem(String filename) {
        if (!isAdLoaded) {
            try {
                isAdLoaded = true;
                File directory = getDir(Constants.SPLASH_AD_IMAGE_FOLDER, Context.MODE_PRIVATE);
                loadImageFromStorage(directory.getAbsolutePath(), filename);
            } catch (Exception e) {
                isAdLoaded = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * If the file is missing or reading it throws, the bundled default ad drawable is loaded
     * through Glide instead, and the target then sets or clears isAdLoaded.
     */
    private void loadImageFromStorage(String path, String filename) {
        try {
            File f = new File(path, filename);
            FileInputStream in = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            adSplashImage.setImageBitmap(b);
            isAdLoaded = true;
        } catch (Exception e) {
            try {
                Glide
                        .with(context)
                        .load(R.drawable.splash_ad_image_default)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .dontAnimate() //remove this line to support animations
                        .into(customTargetDrawbleListener);
            } catch (Exception e1) {
                e1.printStackTrace();
                isAdLoaded = false;
            }
        }

    }

    ApiInterface apiInterface;
    private String[] urlParts;

    /**
     * Builds the XML client for AD_IMAGE_BASE_URL and enqueues the request, so the callback below
     * runs later; urlParts needs at least three entries or the index access throws.
     */
    private void setupRetrofitResponse() {
        apiInterface = ApiClient.getClientXml(Constants.AD_IMAGE_BASE_URL).create(ApiInterface.class);
        Call<AdImage> call = apiInterface.getSingleAdImageResponse(urlParts[0], urlParts[1], urlParts[2]);
        call.enqueue(baseResponseListener);
    }

    private Callback<AdImage> baseResponseListener = new Callback<AdImage>() {
        @Override
        public void onResponse(Call<AdImage> call, Response<AdImage> response) {
            if (response != null && response.body() != null && response.body().getData() != null && response.body().getData().getItem() != null) {
                XmlDataItem item = response.body().getData().getItem();
                if (item != null) {
                    // Picks one image source in order: portrait attribute, then image URL, then
                    // portrait element text, with an empty string counting as missing. An item
                    // with an empty attribute and a set image URL downloads that URL and never
                    // checks the element.
                    if (item.getPortraitImageUrlAttribute()!=null && item.getPortraitImageUrlAttribute().length()>0) {
                        getBitmapFromURL(item.getPortraitImageUrlAttribute());
                    } else {
                        if (item.getImageUrl()!=null && item.getImageUrl().length()>0) {
                            getBitmapFromURL(item.getImageUrl());
                        } else {
                            // The element text is used only if, lowercased, it contains neither
                            // iframe nor script, so embedded markup of that kind is skipped and
                            // nothing is downloaded.
                            if (item.getPortraitImageUrlElement()!=null && item.getPortraitImageUrlElement().length()>0 && !item.getPortraitImageUrlElement().toLowerCase().contains("iframe") && !item.getPortraitImageUrlElement().toLowerCase().contains("script")) {
                                getBitmapFromURL(item.getPortraitImageUrlElement());
                            }
                        }
                    }
                }
            } else {
                Log.i("OK" , "NO RESPONSE DATA");
            }

        }

        @Override
        public void onFailure(Call<AdImage> call, Throwable t) {
            Log.i("ERROR" , "NO CONNECTION");
        }
    };

    /**
     * Downloading and decoding run on a background thread; onPostExecute runs on the main thread,
     * where the views can be touched.
     */
    private void getBitmapFromURL(final String src) {
        new AsyncTask<Object, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... objects) {
                try {
                    URL url = new URL(src);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    // Content that is no image is not saved, so the previous ad stays.
                    if (myBitmap != null) saveAdvertisementPicture(myBitmap);
                    return myBitmap;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap resultMyBitmap) {
                super.onPostExecute(resultMyBitmap);
                // The finishing check skips showing the picture once the splash is closing, such
                // as after onPause; the file was already saved in the background.
                if (context != null && !context.isFinishing()) {
                    Glide
                            .with(context)
                            .load(resultMyBitmap)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .dontAnimate() //remove this line to support animations
                            .into(customTargetDrawbleListener);
                }
                // Runs only if isAdLoaded is still false here, reading the file just saved; it
                // does nothing if an earlier load has set the flag.
                loadAdFromFileSystem(Constants.SPLASH_AD_IMAGE_FILENAME);
                // Copies whatever new-ad file is on disk, from this or an earlier download, to the
                // previous-ad name that the delayed fallback reads.
                copyNewPictureToOld();
            }
        }.execute();
    }

    /**
     * Overwrites the new-ad file with a JPEG at quality 100; the finally block closes the stream
     * even if compress throws, and any error is only printed.
     */
    private void saveAdvertisementPicture(Bitmap myBitmap) {
        try {
            File directory = getDir(Constants.SPLASH_AD_IMAGE_FOLDER, Context.MODE_PRIVATE);
            File mypath = new File(directory, Constants.SPLASH_AD_IMAGE_FILENAME);
            FileOutputStream fos = new FileOutputStream(mypath, false);
            try {
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The previous file is deleted before copying, so if the new file is missing the copy fails
     * quietly and no previous picture remains.
     */
    private void copyNewPictureToOld() {
        File directory = getDir(Constants.SPLASH_AD_IMAGE_FOLDER, Context.MODE_PRIVATE);
        File newPicture = new File(directory, Constants.SPLASH_AD_IMAGE_FILENAME);
        File oldPicture = new File(directory, Constants.SPLASH_AD_IMAGE_PREV_FILENAME);
        if (oldPicture.exists()) oldPicture.delete();
        oldPicture = new File(directory, Constants.SPLASH_AD_IMAGE_PREV_FILENAME);
        try {
            copy(newPicture, oldPicture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a 2500-byte file takes reads of 1024, 1024
     * and 452 bytes. A missing source throws at the first open, before the destination is created.
     */
    private void copy(File source, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);

            byte[] buf = new byte[1024];
            int len;
            try {
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // the source may not exist yet when no ad was downloaded
            if (in != null) {
                in.close();
            }
        }
    }

}

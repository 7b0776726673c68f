/*
 * Shows a native ad inside a container the caller supplies and keeps replacing it on a timer.
 * start stores the container, unit id and height, then calls loadAd, which posts the request to
 * the Handler's thread. The loaded ad is inflated into a layout chosen by position, filled by
 * populateAdView, and swapped in when a slide-out animation on the container ends. The internal
 * AdListener clears the loading flag and arms a java.util.Timer for the next load, with separate
 * delays after a success, a no-fill and any other error. pause and resume stop and restart that
 * timer, stop tears everything down, and opens counted by onAdOpened end refreshing once they
 * reach a limit.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.config.AppUtils;
import app.config.SettingManager;

import java.util.Timer;
import java.util.TimerTask;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.AdPosition;

/**
 * One instance drives one container: start begins loading, pause and resume can follow the host's
 * lifecycle, and stop releases the ad and the references the constructor set.
 */
public class NativeBannerAd {

    private final static String TAG = "NativeBannerAd";

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * instance; loadAd posts the real request through it because the refresh timer calls loadAd
     * from its own background thread.
     */
    private Handler handler;

    private Activity activity;

    private String adUnitId;
    private int adHeight;

    private AdListener listener;

    /**
     * Set by start and cleared by stop; the refresh task, loadAd and onAdLoaded all check it so
     * that nothing loads or is shown after stop.
     */
    private boolean started = false;

    /**
     * True from the moment loadAd accepts a request until a listener callback or a failed guard
     * clears it; while it is set, further loadAd calls do nothing.
     */
    private boolean loading = false;

    /**
     * Set only by pause while started; loadAd and onAdLoaded treat a paused instance like one that
     * cannot show ads.
     */
    private boolean paused = false;
    private AdPosition position = AdPosition.RIGHT;

    /**
     * All delays are in milliseconds: 2.5 s after resume, 25 s after a no-fill, 45 s after any
     * other failure and 60 s between successful refreshes.
     */
    private long resumeDelay = 2500;
    private long noFillRetryDelay = 25000;
    private long errorRetryDelay = 45000;
    private long refreshDelay = 60000;

    /**
     * Counts onAdOpened callbacks since the last start; once it reaches maxOpenCount (4), the next
     * scheduleRefresh logs an analytics event and empties the container instead of arming the
     * timer.
     */
    private int openCount = 0;
    private int maxOpenCount = 4;

    //AdRequest
    private AdRequest adRequest;

    //Timer
    private Timer refreshTimer;
    /**
     * Cached by getRefreshTask and dropped by cancelRefresh; a TimerTask can be scheduled only
     * once, and because scheduleRefresh cancels first, each schedule gets a new task.
     */
    private TimerTask refreshTask;

    //Container
    private ViewGroup container;

    //Internal Listener
    private AdListener internalListener;

    //Native ad currently shown in the container
    private NativeAd currentNativeAd;

    /**
     * Only stores its arguments; nothing loads until start. The internal listener built here reads
     * the listener field each time a callback fires, so it forwards to whatever listener start
     * supplies later.
     */
    public NativeBannerAd(Activity activity, AdPosition position, AdRequest adRequest) {

        //Handler
        this.handler = new Handler();

        //adRequest
        this.adRequest = adRequest;

        //activity
        this.activity = activity;

        //Internal Listener
        this.internalListener = createAdListener();

        //position
        this.position = position;
    }

    /**
     * Stops the refresh timer and leaves the ad on screen; does nothing before start or after
     * stop.
     */
    public void pause() {
        try {
            if (started) {
                paused = true;
                //Cancel Timer
                cancelRefresh();
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Does not load directly: it arms the timer for resumeDelay, so the next ad arrives 2.5 s
     * after resume. Called without an earlier pause, it still cancels and restarts any pending
     * refresh.
     */
    public void resume() {
        try {
            if (started) {
                paused = false;
                scheduleRefresh(resumeDelay);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Resets the open count and triggers the first load at once. It relies on the activity,
     * handler, request and internal listener set by the constructor; stop clears those, so a start
     * after stop fails the loadAd guard and only reports onAdFailedToLoad.
     */
    public void start(ViewGroup container, String adUnitId, int adHeight, AdListener listener) {
        try {
            started = true;
            //Listener
            this.listener = listener;
            //Container
            this.container = container;
            //adUnit Id
            this.adUnitId = adUnitId;
            //adUnit Height
            this.adHeight = adHeight;
            //openCount
            this.openCount = 0;
            //Load Ad
            loadAd();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Acts only while started, so a second call does nothing.
     */
    public void stop() {
        try {
            if (started) {

                //Loading
                loading = false;

                //Started
                started = false;

                //Paused
                paused = false;

                //Cancel Timer
                cancelRefresh();

                //Remove all Views
                if(container != null){
                    this.container.removeAllViews();
                }
                // The ad is destroyed only after its view has been removed from the container.
                if (currentNativeAd != null) {
                    currentNativeAd.destroy();
                    currentNativeAd = null;
                }

                //Clean variables
                internalListener = null;
                // These fields are set only in the constructor, so once they are cleared every
                // later loadAd or refresh-task check fails for this instance.
                adRequest = null;
                handler = null;
                activity = null;

                //AdUnit Id
                this.adUnitId = null;

                //Height
                this.adHeight = 0;

                //Open Count
                this.openCount = 0;
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Binds the asset views by id, fills them from the ad, then hides, shows or flips them
     * depending on which optional assets exist; setNativeAd runs last, once every asset view is
     * set. If anything throws, the exception is logged, the view stays partly filled and
     * setNativeAd is never called.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            // Set the ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((LabelView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            ((LabelView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            // These assets aren't guaranteed to be in every NativeAd, so it's important to
            // check before trying to display them.

            float rating = (nativeAd.getStarRating() == null) ? 0 : nativeAd.getStarRating().floatValue();
            // A missing advertiser falls back to the store name and, failing that, to the price,
            // in which case price is cleared so the same text is not shown twice. Example:
            // advertiser null, store null, price "$0.99" gives advertiser "$0.99" and no price;
            // advertiser null, store "S", price "Free" keeps both.
            String price = nativeAd.getPrice();
            String advertiser = nativeAd.getAdvertiser();
            if (advertiser == null) {
                if (nativeAd.getStore() != null) {
                    advertiser = nativeAd.getStore();
                    price = nativeAd.getPrice();
                } else if (nativeAd.getPrice() != null) {
                    advertiser = nativeAd.getPrice();
                    price = null;
                }
            }

            // From here on, blank or whitespace-only strings count as missing, so every visibility
            // rule below sees null for them.
            if (advertiser != null && advertiser.trim().length() == 0)
                advertiser = null;

            if (price != null && price.trim().length() == 0)
                price = null;
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // A missing rating became 0 above, so a real rating of 0 is hidden as well.
            if (rating == 0) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(rating);
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (price == null) {
                ((LabelView) adView.findViewById(R.id.ad_price)).setVisibility(View.GONE);
            } else {
                LabelView priceLabel = ((LabelView) adView.findViewById(R.id.ad_price));
                priceLabel.setVisibility(View.VISIBLE);
                priceLabel.setText(price);
            }

            if (advertiser == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(advertiser);
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // The headline/body flipper cycles only when there is a non-empty body; otherwise it
            // stays on its first child.
            if (nativeAd.getBody() != null && nativeAd.getBody().length() > 0) {
                ViewFlipper flipper = adView.findViewById(R.id.pnlTitleAndBodyViewFlipper);
                flipper.startFlipping();
            }

            // The three checks on the second flipper work together: with an advertiser and a
            // rating or price it cycles; with only a rating or price it is fixed on child index 1;
            // with none of the three it is hidden. Example: rating 4.5, no price and no advertiser
            // shows child 1 without flipping.
            if (rating != 0 || price != null) {
                if (advertiser != null) {
                    ViewFlipper flipper = adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper);
                    flipper.startFlipping();
                }
            }

            if (rating != 0 || price != null) {
                if (advertiser == null) {
                    ViewFlipper flipper = adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper);
                    flipper.setDisplayedChild(1);
                }
            }

            if (rating == 0 && price == null && advertiser == null) {
                ViewFlipper flipper = adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper);
                flipper.setVisibility(View.GONE);
            }

            // The call-to-action button and its holder take the icon's dominant colour; when
            // pickButtonColor returns -1 the layout's own colours stay.
            if (nativeAd.getIcon() != null) {
                if (nativeAd.getIcon().getDrawable() != null) {
                    int buttonColor = pickButtonColor(adView.getContext(), nativeAd.getIcon().getDrawable(), R.color.defaultAdButtonColor);
                    if (buttonColor != -1) {
                        ((Button) adView.findViewById(R.id.ad_call_to_action)).setBackgroundColor(buttonColor);

                        ((LinearLayout) adView.findViewById(R.id.ad_call_to_action_holder)).setBackgroundColor(buttonColor);
                    }
                }
            }

            //Shimmer
            ((LabelView) adView.findViewById(R.id.ad_headline)).startShimmer(10, 2000, 500, ContextCompat.getColor(adView.getContext(), R.color.colorShimmer));

            // Register the populated view with this native ad.
            adView.setNativeAd(nativeAd);

        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Registers a listener on this one ad. Each paid event logs a paid_ad_impression analytics
     * event and adds its micros to the running total stored under currentPaidEventValue. The total
     * is read as a long and written back as a string, in micros: a stored 250000 plus an event of
     * 12500 becomes "262500".
     */
    private void trackPaidEvents(final Context context, final NativeAd ad, final String adUnitId) {
        try {
            // Report paid events to analytics and add their value to the stored total.
            ad.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue value) {
                    Bundle parameters = new Bundle();
                    parameters.putLong("valuemicros", value.getValueMicros());
                    parameters.putString("adType", "NativeAd");
                    parameters.putString("currency", value.getCurrencyCode());
                    parameters.putInt("precision", value.getPrecisionType());
                    parameters.putString("adunitid", adUnitId);
                    parameters.putString("network", ad.getResponseInfo().getMediationAdapterClassName());
                    // Converts micros to currency units, so 12500 micros becomes 0.0125; zero or
                    // negative values are logged as 0.
                    if (value.getValueMicros() > 0) {
                        parameters.putDouble("value", value.getValueMicros() / 1000000d);
                    } else {
                        parameters.putDouble("value", 0);
                    }

                    AppUtils.logAnalyticsEvent(context, "paid_ad_impression", parameters);

                    AppUtils.logDebug(TAG, "paid_ad_impression: " + parameters.toString());

                    long currentPaidEventValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0L);

                    SettingManager.getInstance(context).setValue("currentPaidEventValue", String.valueOf(currentPaidEventValue + value.getValueMicros()));

                }
            });
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Always cancels any pending refresh first, so at most one stays armed. Below the open limit
     * it arms a new timer and task for the given delay. At the limit it arms nothing, logs
     * native_ad_max_click with the count and empties the container, so refreshing stops until
     * start resets the count.
     */
    private void scheduleRefresh(long delay) {
        cancelRefresh();

        if(openCount<maxOpenCount) {
            // cancelRefresh has just nulled the timer, so a new Timer, with its own thread, is
            // created for every schedule.
            if (refreshTimer == null)
                refreshTimer = new Timer();

            refreshTimer.schedule(getRefreshTask(), delay);

            AppUtils.logDebug(TAG, "Scheduling ad refresh in " + (delay / 1000) + " seconds");
        }else{
            if(activity!=null){
                try{
                    Bundle bundle = new Bundle();
                    bundle.putInt("counter",openCount);
                    AppUtils.logAnalyticsEvent(activity,"native_ad_max_click",bundle);
                    AppUtils.logDebug(TAG,"native_ad_max_click: "+bundle.toString());

                    if(container!=null)
                        container.removeAllViews();
                }catch (Exception ex){
                    AppUtils.logException(ex);
                }
            }
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so both references are dropped; the catch drops
     * them too, so a failure here cannot leave a dead timer in place.
     */
    private void cancelRefresh() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();

                refreshTimer = null;
                refreshTask = null;

                AppUtils.logDebug(TAG, "Scheduling ad stopped!");
            }
        } catch (Exception ex) {
            refreshTimer = null;
            refreshTask = null;
            AppUtils.logException(ex);
        }
    }

    /**
     * Every callback forwards to the caller's listener when one is set; the loaded and failed
     * callbacks also clear loading and choose the delay of the next refresh.
     */
    private AdListener createAdListener() {
        return new AdListener() {
            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // A null error is treated as code -1 and takes the default retry path.
                int errorCode = (adError != null) ? adError.getCode() : -1;

                try {
                    loading = false;

                    AppUtils.logDebug(TAG, "onAdFailedToLoad -> errorCode:" + errorCode);

                    // Code 3 is the SDK's no-fill code and retries after 25 s; every other code
                    // retries after 45 s. Both branches report the failure to the caller after
                    // arming the timer.
                    switch (errorCode) {
                        case 3:
                            scheduleRefresh(noFillRetryDelay);

                            //Listener
                            if (listener != null) {
                                listener.onAdFailedToLoad(adError);
                            }

                            break;
                        default:
                            scheduleRefresh(errorRetryDelay);
                            //Listener
                            if (listener != null) {
                                listener.onAdFailedToLoad(adError);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex);

                    //Listener
                    if (listener != null) {
                        listener.onAdFailedToLoad(adError);
                    }
                }
            }

            @Override
            public void onAdImpression() {
                if (listener != null) {
                    listener.onAdImpression();
                }
            }

            @Override
            public void onAdLoaded() {
                try {
                    loading = false;

                    AppUtils.logDebug(TAG, "onAdLoaded");

                    // A load that arrives after stop, during a pause or with no container arms no
                    // refresh and reaches the caller as a failure with code -1 instead of a
                    // success; in the paused case resume arms the timer again.
                    if (container != null && started && !paused) {
                        scheduleRefresh(refreshDelay);

                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    } else {
                        if (listener != null) {
                            listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex);

                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                }
            }

            @Override
            public void onAdOpened() {
                // Each open moves the count toward the maxOpenCount limit that scheduleRefresh
                // checks.
                openCount++;

                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        };
    }

    /**
     * Returns the palette's dominant colour, or the default resource colour when the palette finds
     * no dominant swatch. It returns -1 when the drawable is null or anything throws, for example
     * when the drawable is not a BitmapDrawable and the cast fails.
     */
    private int pickButtonColor(Context context, Drawable drawable, int defaultColorResID) {
        try {
            int defaultButtonColor = ContextCompat.getColor(context, defaultColorResID);

            if (drawable != null) {
                // Generate a color palette from the icon's bitmap
                Palette palette = Palette.from(((BitmapDrawable) drawable).getBitmap()).generate();

                if (palette != null) {
                    // Pick the button color from the palette
                    int buttonColor = palette.getDominantColor(defaultButtonColor);

                    return buttonColor;
                } else {
                    return -1; // No color if palette generation fails
                }
            } else {
                return -1; // No color if the drawable is null
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the cached task or builds a new one. Its run, on the timer's thread, calls loadAd
     * only while the instance is started and still holds its activity and handler.
     */
    private TimerTask getRefreshTask() {
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    if (activity != null && handler != null && started) {

                        AppUtils.logDebug(TAG, "getRefreshTimerTask -> run");

                        loadAd();
                    }
                }
            };
        }

        return refreshTask;
    }

    /**
     * The loading flag makes overlapping calls drop out. The checks run once on the calling thread
     * and again inside the posted runnable, because the timer thread calls in and a stop or pause
     * can land before the runnable runs. A failed first check reports failure without
     * rescheduling; a bad height or unit id, or a failed second check, reports failure and retries
     * after errorRetryDelay.
     */
    private void loadAd() {
        try {

            if (!loading) {
                loading = true;

                AppUtils.logDebug(TAG, "loadAdUnit");

                if (activity != null && handler != null && adRequest != null && internalListener != null && container != null && started && !paused) {
                    if ((adHeight > 0) && (adUnitId != null && adUnitId.length() > 0)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (activity != null && handler != null && adRequest != null && internalListener != null && container != null && started && !paused && (adHeight > 0) && (adUnitId != null && adUnitId.length() > 0)) {
                                        AppUtils.logDebug(TAG, "loadAdUnit -> request: " + adUnitId);

                                        AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                            @Override
                                            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                                                try {
                                                    if (activity != null) {

                                                        AppUtils.logDebug(TAG, "onUnifiedNativeAdLoaded ->  start");

                                                        //Paid Event
                                                        trackPaidEvents(activity, unifiedNativeAd, adUnitId);

                                                        LayoutInflater inflater = activity.getLayoutInflater();

                                                        // BOTTOM uses the horizontal layout, LEFT the
                                                        // left-handed vertical one, and RIGHT or any other
                                                        // position the plain vertical one; the slide-out
                                                        // animation and the AdChoices corner are chosen the
                                                        // same way.
                                                        final NativeAdView adView = (NativeAdView) inflater.inflate(position == AdPosition.BOTTOM ? R.layout.native_ad_horizontal_layout : (position == AdPosition.LEFT ? R.layout.native_ad_vertical_layout_left_handed : R.layout.native_ad_vertical_layout), null);

                                                        //Height
                                                        LinearLayout unit = adView.findViewById(R.id.native_ad_unit);
                                                        // adHeight goes straight into the layout params, so
                                                        // it is in pixels; a layout without native_ad_unit
                                                        // keeps its inflated height.
                                                        if (unit != null) {

                                                            ViewGroup.LayoutParams lp = unit.getLayoutParams();

                                                            lp.height = adHeight;

                                                            unit.requestLayout();
                                                        }

                                                        //Populate
                                                        populateAdView(unifiedNativeAd, adView);

                                                        //Set animation
                                                        final Animation animate = AnimationUtils.loadAnimation(activity, (position == AdPosition.BOTTOM) ? R.anim.slide_out_bottom : (position == AdPosition.LEFT ? R.anim.slide_out_left : R.anim.slide_out_right));

                                                        //Animation Listener
                                                        animate.setAnimationListener(new Animation.AnimationListener() {
                                                            @Override
                                                            public void onAnimationStart(Animation animation) {

                                                            }

                                                            // Runs when the container's slide-out animation
                                                            // ends; only then are the old views removed and the
                                                            // new ad view added, so the outgoing ad stays
                                                            // visible while it slides.
                                                            @Override
                                                            public void onAnimationEnd(Animation animation) {
                                                                try {
                                                                    if (adView != null) {
                                                                        //Remove all views and add new View
                                                                        container.removeAllViews();

                                                                        container.addView(adView);

                                                                        // The previous ad is destroyed only after its view
                                                                        // has left the container, and never when the same ad
                                                                        // object arrives again.
                                                                        if (currentNativeAd != null && currentNativeAd != unifiedNativeAd) {
                                                                            currentNativeAd.destroy();
                                                                        }
                                                                        currentNativeAd = unifiedNativeAd;
                                                                    }
                                                                } catch (Exception ex) {
                                                                    AppUtils.logException(ex);
                                                                }
                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animation animation) {

                                                            }
                                                        });
                                                        //Start Animation
                                                        container.startAnimation(animate);

                                                        AppUtils.logDebug(TAG, "onUnifiedNativeAdLoaded -> done");
                                                    }

                                                } catch (Exception ex) {
                                                    AppUtils.logException(ex);
                                                }
                                            }

                                        });

                                        // Requests one ad; the internal listener gets the load and
                                        // failure callbacks that clear loading and arm the next
                                        // refresh.
                                        builder.withAdListener(internalListener).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(position == AdPosition.BOTTOM ? NativeAdOptions.ADCHOICES_TOP_RIGHT : (position == AdPosition.LEFT ? NativeAdOptions.ADCHOICES_BOTTOM_LEFT : NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)).build()).build().loadAds(adRequest, 1);
                                    } else {
                                        // State changed between posting and running, for example a
                                        // pause or stop, so the load is dropped and retried after
                                        // 45 s; the refresh task itself skips the load if the
                                        // instance is no longer started.
                                        loading = false;

                                        scheduleRefresh(errorRetryDelay);

                                        //Listener
                                        if (listener != null) {
                                            listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                                        }
                                    }
                                } catch (Exception ex) {
                                    AppUtils.logException(ex);
                                }
                            }
                        });
                    } else {
                        // Reached when the height is not positive or the unit id is null or empty;
                        // the failure is reported and a retry is armed for 45 s.
                        loading = false;

                        scheduleRefresh(errorRetryDelay);

                        //Listener
                        if (listener != null) {
                            listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                        }
                    }
                } else {
                    AppUtils.logDebug(TAG, "loadAdUnit -> onAdFailedToLoad");

                    loading = false;

                    //Listener
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                }
            }
        } catch (Exception ex) {
            // Clearing loading here keeps one thrown exception from blocking every later load.
            loading = false;
            AppUtils.logException(ex);
        }
    }
}

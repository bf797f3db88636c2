/*
 * Shows Facebook SDK ads on the sponsors screen: a native ad built into one of three layouts and
 * given to the host fragment, and an interstitial created by load() and triggered by show().
 * initialize() either reuses the static manager, shared by every instance, when its last
 * successful load was within an hour, or creates a new one whose success callback stamps the time
 * and calls fetchNativeAd(). fetchNativeAd() takes an ad from that manager, builds its view with
 * buildNativeAdView() and passes it on only if the host accepts this handler's priority. The
 * inherited loaded flag tracks the native ad and ready tracks the interstitial.
 */
package net.weltarix.vpn.ui.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.a_2;
import com.facebook.ads.i;
import com.facebook.ads.j;
import com.facebook.ads.m;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.util.Date;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

public class FacebookAdHandler extends AdProviderHandler {
    /**
     * Epoch milliseconds of the last successful manager load. It is static so that the one-hour
     * reuse window spans handler instances. A value of 0 never passes the window check.
     */
    private static long lastLoadTime = 0;
    /**
     * Static, so a manager created by one handler instance is reused by the next instance's
     * initialize() within the window.
     */
    private static m nativeAdsManager;
    private static int adRequestCount=2;

    private String interstitialPlacementId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
    /**
     * Created once by load() and nulled by reset(). While it is set, load() does not build another
     * one.
     */
    private com.facebook.ads.h interstitialAd;
    private String nativePlacementId = "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";
    /**
     * Set by each fetchNativeAd() call and read by buildNativeAdView(), which must run after it is
     * set.
     */
    private j nativeAd;

    public FacebookAdHandler(Context context, GenericSponsorsFragment host, int priority) {
        super(context, host, priority);
        VpnUtility.logInfo("FaceBookHandler", "constructor");
    }

    /**
     * Besides the base reset, calls b() on any existing interstitial and drops the reference, so
     * the next load() builds a fresh one with new listeners. Exceptions are logged and swallowed.
     */
    @Override
    public void reset() {
        try {
            super.reset();
            if (interstitialAd!=null) {
                interstitialAd.b();
                interstitialAd=null;
            }
        }catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }
    @Override
    public void initialize() {
       try {
           super.initialize();
           // Reuse the cached ads manager for up to an hour after its last load
           if (nativeAdsManager!=null && (new Date()).getTime() - lastLoadTime<=60*60*1000) {
                // Within the window no listener is attached and nothing new is requested: the next
                // ad is taken straight from the existing manager. For example, a load 3,599,000 ms
                // ago is reused, while one 3,601,000 ms ago is not.
                fetchNativeAd();
           }
           else {
               // Replaces the static field, so other instances see the new manager too.
               nativeAdsManager = new m(context, nativePlacementId, adRequestCount);
               nativeAdsManager.a(new m.a() {
                   @Override
                   public void a() {
                       // Only this success path refreshes lastLoadTime, and with it the one-hour
                       // reuse window.
                       lastLoadTime = (new Date()).getTime();
                       fetchNativeAd();
                   }

                   @Override
                   public void a(com.facebook.ads.c adError) {
                       // Failure clears loaded but leaves the manager set and lastLoadTime
                       // unchanged. A later call still within an hour of an earlier success
                       // therefore reuses this manager.
                       loaded = false;
                       VpnUtility.logInfo("FaceBookHandler", "onError");
                   }
               });
               nativeAdsManager.a(j.b.d);
           }


       }
       catch (Exception ex){
           VpnUtility.getExceptionMessage(ex);
       }
    }
    /**
     * Marks loaded as soon as an ad object exists, even if the view later fails to build or the
     * host declines it. A null ad leaves loaded untouched.
     */
    private void fetchNativeAd(){
        try {
            nativeAd = nativeAdsManager.a();
            if (nativeAd != null) {
                // Of the three callbacks, only the click callback acts, reporting the provider
                // name to the host.
                nativeAd.a(new com.facebook.ads.d() {
                    @Override
                    public void onAdLoaded(a_2 ad){
                    }

                    @Override
                    public void onAdClicked(a_2 ad){
                        VpnUtility.logInfo("FaceBookHandler", "onAdClicked");
                        host.onNativeAdClick("faceBook");
                    }

                    @Override
                    public void onError(a_2 ad, com.facebook.ads.c error){

                    }
                });
                loaded = true;
                VpnUtility.logInfo("FaceBookHandler", "onNativeRequestSucceeded");
                View adView = buildNativeAdView();
                if (adView != null) {
                    // The host receives the view only when it accepts this priority. Otherwise the
                    // built view is dropped.
                    if (host.canShowAdAtPriority(priority))
                    {
                        host.showAdView(adView, priority);
                        nativeAd.a(adView);
                    }
                }
            }
        }
        catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }

    }
    /**
     * Does nothing beyond the base call while an interstitial exists, so a new request needs
     * reset() first.
     */
    @Override
    public void load() {
        try {
            super.load();
            if (interstitialAd==null) {
                interstitialAd = new com.facebook.ads.h(context, interstitialPlacementId);
                // Set listeners for the Interstitial Ad
                interstitialAd.a(new i() {
                    @Override
                    public void b(a_2 ad) {
                        // Interstitial dismissed callback
                        VpnUtility.logInfo("FaceBookHandler", "onInterstitialDismissed");
                        // Dismissing the interstitial finishes the host activity.
                        host.getActivity().finish();
                    }

                    @Override
                    public void onError(a_2 ad, com.facebook.ads.c adError) {
                        // Ad error callback
                        ready=false;
                        VpnUtility.logInfo("FaceBookHandler", "onError");
                    }

                    @Override
                    public void onAdLoaded(a_2 ad) {
                        ready=true;
                        VpnUtility.logInfo("FaceBookHandler", "onAdLoaded");
                    }

                    @Override
                    public void onAdClicked(a_2 ad) {
                        try {
                            // Ad clicked callback
                            VpnUtility.logInfo("FaceBookHandler", "onAdClicked");
                            host.onInterstitialClick();
                            host.getActivity().finish();
                        }catch (Exception ex){
                            VpnUtility.getExceptionMessage(ex);
                        }
                    }

                    @Override
                    public void a(a_2 ad) {
                        try {
                            // Display is reported through host.onAdClick(). Real clicks go through
                            // onAdClicked above, which also finishes the activity.
                            host.onAdClick();
                            VpnUtility.logInfo("FaceBookHandler", "onInterstitialDisplayed");
                        }catch (Exception ex){
                            VpnUtility.getExceptionMessage(ex);
                        }
                    }
                });
                interstitialAd.a(new com.facebook.ads.g() {
                    @Override
                    public void onLoggingImpression(a_2 ad) {
                        VpnUtility.logInfo("FaceBookHandler", "onLoggingImpression");
                    }
                });
                interstitialAd.a();
            }
        }
        catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }
    @Override
    public void show() {
        try {
            super.show();
            // All three checks must pass: the base isReady(), an interstitial that exists (null
            // before load() or after reset()), and its own c() result. Otherwise the call does
            // nothing.
            if (isReady() && interstitialAd!=null && interstitialAd.c()) {
                interstitialAd.d();
            }
        }
        catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }
    /**
     * Returns a filled view, or null when no ad is set or any step throws. Each field that is null
     * hides its view rather than failing.
     */
    private View buildNativeAdView(){
        View adView = null;
        try {
            if (nativeAd != null) {
                String headline = nativeAd.f();
                j.a adChoicesIcon = nativeAd.e();
                j.a icon = nativeAd.d();
                String socialContext = nativeAd.i();
                String callToAction = nativeAd.h();
                String bodyText = nativeAd.g();

                j.c starRating = nativeAd.j();

                // Pick one of three layouts at random
                int layoutId = (int) ((new Date()).getTime()%3);
                // The current epoch milliseconds modulo 3 give 0, 1 or 2. For example, 1000 gives
                // 1, which selects fb_native_ad_layout1 and later the below-description rule for
                // the media view.
                if (layoutId==0) {
                    // Passing the holder with attachToRoot false gives the root its layout params
                    // without adding it to the holder.
                    adView = LayoutInflater.from(context).inflate(R.layout.fb_native_ad_layout, host.scrollViewNativeAdHolder, false);
                }
                if (layoutId==1) {
                    adView = LayoutInflater.from(context).inflate(R.layout.fb_native_ad_layout1, host.scrollViewNativeAdHolder, false);
                }
                if (layoutId==2) {
                    adView = LayoutInflater.from(context).inflate(R.layout.fb_native_ad_layout2, host.scrollViewNativeAdHolder, false);
                }

                // All three layouts must define every one of these ids. A missing one yields null,
                // and the resulting exception makes the method return null.
                ImageView iconView = (ImageView)adView.findViewById(R.id.iconView);
                MediaView mainImageView = (MediaView)adView.findViewById(R.id.mainImageView);
                ShimmerTextView headlineView = (ShimmerTextView) adView.findViewById(R.id.headlineView);
                TextView descriptionView = (TextView) adView.findViewById(R.id.descriptionView);
                TextView callToActionView = (TextView) adView.findViewById(R.id.callToAction);
                TextView sponsoredView = (TextView) adView.findViewById(R.id.sponsoredView);
                RatingBar ratingBar = (RatingBar) adView.findViewById(R.id.ratingBar);
                TextView socialContextView = (TextView) adView.findViewById(R.id.socialContext);
                sponsoredView.setText(R.string.sponsored_text);

                if (adChoicesIcon != null) {
                    // The media view spans the screen width, scales its height as width /
                    // imageWidth * imageHeight, and is capped at a third of the screen height. On
                    // a 1080x1920 screen with values 100 and 50, the height is 540, under the 640
                    // cap.
                    int imageWidth = adChoicesIcon.b();
                    int imageHeight = adChoicesIcon.c();
                    Display display = ((WindowManager) context
                            .getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay();
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);
                    int width = dm.widthPixels;
                    int height = (int) (width / (double) imageWidth * imageHeight);
                    height = Math.min(height, dm.heightPixels/3);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            width, height);
                    if (layoutId==0) {
                        lp.addRule(RelativeLayout.BELOW, R.id.iconView);
                    }
                    if (layoutId==1) {
                        lp.addRule(RelativeLayout.BELOW, R.id.descriptionView);
                    }
                    if (layoutId==2) {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                    mainImageView.setLayoutParams(lp);
                    mainImageView.setNativeAd(nativeAd);
                   mainImageView.setAutoplay(true);
                }
                else {
                    // INVISIBLE keeps the slot's space, unlike the GONE used for the rating and
                    // social context.
                    mainImageView.setVisibility(View.INVISIBLE);
                }

                if (icon!=null) {
                    j.a(icon, iconView);
                }
                else {
                    iconView.setVisibility(View.INVISIBLE);
                }
                if (headline!=null) {
                    headlineView.setText(headline);
                }
                else {
                    headlineView.setVisibility(View.INVISIBLE);
                }
                if (bodyText!=null) {
                    descriptionView.setText(bodyText);
                }
                else {
                    descriptionView.setVisibility(View.INVISIBLE);
                }
                // The headline shimmer is tied to this branch, so an ad without a call-to-action
                // keeps a static headline.
                if (callToAction!=null) {
                    callToActionView.setText(callToAction);
                    callToActionView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.action_button_anim));
                    Shimmer shimmer = new Shimmer();
                    shimmer.setRepeatCount(5);
                    shimmer.setDuration(1500L);
                    shimmer.setStartDelay(1000L);
                    shimmer.start(headlineView);
                }
                else {
                    callToActionView.setVisibility(View.INVISIBLE);
                }
                if (starRating!=null) {
                    ratingBar.setRating((float)starRating.a());
                }
                else {
                    ratingBar.setVisibility(View.GONE);
                }
                if (socialContext!=null) {
                    socialContextView.setVisibility(View.VISIBLE);
                    socialContextView.setText(socialContext);
                }
                else {
                    socialContextView.setVisibility(View.GONE);
                }

                // The container must exist in all three layouts. It receives the view built from
                // the context and this ad.
                RelativeLayout adChoicesContainer = (RelativeLayout) adView.findViewById(R.id.adChoicesViewHolder);
                adChoicesContainer.addView(new com.facebook.ads.b(context, nativeAd, true));
                // Add the Ad link/choices icon
            }
        }
        catch (Exception ex){
            adView = null;
            VpnUtility.getExceptionMessage(ex);
        }
        return adView;
    }
    }

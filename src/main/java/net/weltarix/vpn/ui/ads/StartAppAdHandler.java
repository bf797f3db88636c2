/*
 * Shows a single StartApp native ad on the sponsors screen; load() and show() add nothing beyond
 * their base-class calls. initialize() starts the SDK with the app id and asks for one ad with
 * automatic 340x340 bitmap download. On receipt, the first ad goes to showNativeAd().
 * buildNativeAdView() fills a fixed layout and returns null unless the bitmap, image URL, title
 * and description are present and the title passes a keyword filter. layoutMainImage() sizes the
 * main image from the screen metrics.
 */
package net.weltarix.vpn.ui.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

public class StartAppAdHandler extends AdProviderHandler {
    private String startAppId = "YOUR_STARTAPP_APP_ID";
    /**
     * Kept as a field so the receive callback reads the ad list from the same object that loaded
     * it.
     */
    private StartAppNativeAd nativeAd=null;
    public StartAppAdHandler(Context context, GenericSponsorsFragment host, int priority) {
        super(context, host, priority);
        VpnUtility.logInfo("StartAppHandler", "constructor");
    }

    @Override
    public void reset() {
        try {
            super.reset();
        }catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }

    }
    @Override
    public void initialize() {
        try {
            super.initialize();
            // The SDK is started on every initialize() call, before the ad object is created.
            StartAppSDK.init(host.getActivity(), startAppId, false);
            nativeAd = new StartAppNativeAd(context);
            NativeAdPreferences nativeAdPrefs = new NativeAdPreferences();
            // Only one ad is asked for, so only the first list entry is used. Automatic download
            // lets buildNativeAdView() read the bitmap directly.
            nativeAdPrefs.setAdsNumber(1);
            nativeAdPrefs.setAutoBitmapDownload(true);
            nativeAdPrefs.setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE340X340);
            nativeAd.loadAd(nativeAdPrefs,new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    VpnUtility.logInfo("StartAppHandler", "onReceiveAd");
                    ArrayList<NativeAdDetails> adsList = nativeAd.getNativeAds();    // get NativeAds list
                    // With no ad, a null list or an empty list, nothing is shown and loaded keeps
                    // its previous value.
                    if (ad!=null && adsList!=null && adsList.size()!=0) {
                        NativeAdDetails nAd = adsList.get(0);
                        showNativeAd(nAd);
                    }
                }




                @Override
                public void onFailedToReceiveAd(Ad arg0) {
                    // Failure only logs. loaded is not cleared here.
                    VpnUtility.logInfo("StartAppHandler", "onFailedToReceiveAd");
                }
            });
        }
        catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showNativeAd(final NativeAdDetails nAd){
        try {
            // loaded is set before the view is built, so it stays true even when
            // buildNativeAdView() rejects the ad.
            loaded = true;
            VpnUtility.logInfo("StartAppHandler", "showNativeAd");
            View adView = buildNativeAdView(nAd);
            if (adView != null) {
                if (host.canShowAdAtPriority(priority))
                {
                    // The impression is sent only when the host accepts the view, just before it
                    // is shown.
                    nAd.sendImpression(context);
                    host.showAdView(adView, priority);
                }

            }
        }catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }
    /**
     * This handler has no interstitial, so load() only calls the base.
     */
    @Override
    public void load() {
        try {
            super.load();
        }catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }
    /**
     * Only the base show() has an effect here.
     */
    @Override
    public void show() {
        try {
            super.show();
            if (isReady()) {
            }
        }catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }
    /**
     * Returns null when the bitmap, image URL, title or description is missing, when the title
     * hits the filter, or on any exception. The one bitmap from getImageBitmap() fills both the
     * main image and the icon.
     */
    private View buildNativeAdView(final NativeAdDetails nativeAd){
        View adView = null;
        try {
            if (nativeAd != null) {
                String headline = nativeAd.getTitle();
                Bitmap icon = nativeAd.getImageBitmap();
                String mainImageUrl = nativeAd.getImageUrl();
                String description = nativeAd.getDescription();
                double rating = nativeAd.getRating();

                adView = LayoutInflater.from(context).inflate(R.layout.startapp_native_ad_layout, host.scrollViewNativeAdHolder, false);

                ImageView iconView = (ImageView)adView.findViewById(R.id.iconView);
                ImageView mainImageView = (ImageView)adView.findViewById(R.id.mainImageView);
                ShimmerTextView headlineView = (ShimmerTextView) adView.findViewById(R.id.headlineView);
                TextView descriptionView = (TextView) adView.findViewById(R.id.descriptionView);
                Button callToActionView = (Button) adView.findViewById(R.id.callToAction);
                TextView sponsoredView = (TextView) adView.findViewById(R.id.sponsoredView);
                RatingBar ratingBar = (RatingBar) adView.findViewById(R.id.ratingBar);
                sponsoredView.setText(R.string.sponsored_text);

                // The URL is checked only for presence and length; its content is never loaded. A
                // URL of length 0 rejects the ad.
                if (icon != null && mainImageUrl!=null && mainImageUrl.length()>0) {
                    layoutMainImage(mainImageView);
                    mainImageView.setImageBitmap(icon);
                }
                else {
                    return null;
                }
                if (icon!=null) {
                    iconView.setImageBitmap(icon);
                }
                else {
                    return null;
                }
                if (headline!=null) {
                    headlineView.setText(headline);
                    // The check ignores case. A title containing either listed word discards the
                    // whole view, even though the text was already set on it.
                    if (headline.toLowerCase().contains("amazon") || headline.toLowerCase().contains("twitter")){
                           return null;
                    }

                }
                else {
                    return null;
                }
                if (description !=null) {
                    descriptionView.setText(description);
                }
                else {
                    return null;
                }

                // The button text is fixed rather than read from the ad, so the call-to-action
                // animation and headline shimmer always run once this point is reached.
                String callToAction = "Install";
                if (callToAction!=null) {
                    callToActionView.setText(callToAction);
                    callToActionView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.action_button_anim));
                    Shimmer shimmer = new Shimmer();
                    shimmer.setRepeatCount(5);
                    shimmer.setDuration(1500L);
                    shimmer.setStartDelay(1000L);
                    shimmer.start(headlineView);
                }
                // A rating of 0 or less counts as absent. GONE then removes the bar's space as
                // well.
                if (rating > 0.0) {
                    ratingBar.setRating((float)rating);
                }
                else {
                    ratingBar.setVisibility(View.GONE);
                }
                // One listener serves the button, the icon and the main image. It reports the
                // click to the SDK first, then tells the host which provider was clicked.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nativeAd.sendClick(context);
                        VpnUtility.logInfo("StartAppHandler", "onAdClicked");
                        host.onNativeAdClick("startApp");
                    }
                };
                callToActionView.setOnClickListener(listener);
                iconView.setOnClickListener(listener);
                mainImageView.setOnClickListener(listener);
            }
        }
        catch (Exception ex){
            adView = null;
            VpnUtility.getExceptionMessage(ex);
        }
        return adView;
    }
    /**
     * Makes a square edge between 100 and 270 dp, limited by the height left after reserving 410
     * dp for the other views. At 480 dpi (factor 3.0) on a 1080x1920 screen: min 300, max 810,
     * reserved 1230, space 690, so the edge is min(810, 690) = 690 px. Space under 300 px hides
     * the image.
     */
    private void layoutMainImage(ImageView mainImageView){
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int deviceWidth = dm.widthPixels;
            int minImageEdge = 100;
            int maxImageEdge = 270;

            float densityFactor = (dm.densityDpi/160f);
            // Compound assignment truncates the float product back to int, for example 410 * 1.33
            // becomes 545.
            minImageEdge *= densityFactor;
            maxImageEdge *= densityFactor;
            int mainImageMaxEdge = deviceWidth/2;

            int heightForRemainingViews = 410;
            heightForRemainingViews *= densityFactor;
            int spaceAvailable = dm.heightPixels - heightForRemainingViews;
            if (spaceAvailable < minImageEdge) {
                mainImageView.setVisibility(View.GONE);
            }
            else {
                mainImageMaxEdge = Math.min(maxImageEdge, spaceAvailable);

                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(mainImageMaxEdge, mainImageMaxEdge);
                rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rl.addRule(RelativeLayout.BELOW, R.id.iconView);
                // FIT_CENTER with adjusted bounds scales the bitmap to fit inside the square
                // without cropping.
                mainImageView.setAdjustViewBounds(true);
                mainImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mainImageView.setLayoutParams(rl);
            }
        }catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }

    }

}

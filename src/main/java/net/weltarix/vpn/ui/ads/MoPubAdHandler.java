/*
 * Shows MoPub ads on the sponsors screen: initialize() requests one native ad rendered with a
 * randomly chosen layout, while load() and show() drive an interstitial. On the native path, the
 * network listener calls showNativeAd(), which renders through AdapterHelper with the same
 * ViewBinder built in initialize(). The view is handed to the host only if the host accepts this
 * handler's priority. Interstitial callbacks set ready, report shows and clicks to the host, and
 * finish the host activity on click or dismissal.
 */
package net.weltarix.vpn.ui.ads;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.util.Date;
import java.util.EnumSet;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

public class MoPubAdHandler extends AdProviderHandler {

    private String nativeAdUnitId = "YOUR_MOPUB_NATIVE_AD_UNIT_ID";
    private String interstitialAdUnitId = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
    private MoPubInterstitial interstitial;
    /**
     * Built in initialize() and reused by showNativeAd(), so rendering uses the same layout the
     * renderer was registered with.
     */
    private ViewBinder viewBinder;
    public MoPubAdHandler(Context context, GenericSponsorsFragment host, int priority) {
        super(context, host, priority);
        VpnUtility.logInfo("MoPubHandler", "constructor");
    }

    /**
     * Always clears loaded. When an interstitial exists, it also destroys it, clears ready and
     * nulls the field, so the next load() creates a new one.
     */
    @Override
    public void reset() {
        try {
            super.reset();
            loaded=false;
            if (interstitial!=null) {
                interstitial.destroy();
                ready=false;
                interstitial = null;
            }
        }catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }
    @Override
    public void initialize() {
        try {
            super.initialize();
            MoPubNative.MoPubNativeNetworkListener networkListener = new MoPubNative.MoPubNativeNetworkListener() {
                @Override
                public void onNativeLoad(final NativeAd nativeAd) {
                    // A null ad is handled like a failure and only clears loaded.
                    if(nativeAd != null)
                    {
                        showNativeAd(nativeAd);
                    }
                    else
                    {
                        loaded = false;
                    }
                }

                @Override
                public void onNativeFail(final NativeErrorCode errorCode) {
                    loaded=false;
                    VpnUtility.logInfo("MoPubHandler", "onNativeFail");
                }
            };
            // Built against the host activity rather than the stored context.
            MoPubNative mPubNative = new MoPubNative(host.getActivity(),nativeAdUnitId, networkListener);

            // Pick one of three layouts at random
            int id = (int) ((new Date()).getTime()%3);
            // The variable first holds the remainder, then the chosen layout resource. For
            // example, a remainder of 2 selects mopub_native_ad_layout2, and 0 selects the base
            // layout.
            if (id==2){
                id=R.layout.mopub_native_ad_layout2;
            }
            else if (id==1){
                id=R.layout.mopub_native_ad_layout1;
            }
            else {
                id=R.layout.mopub_native_ad_layout;
            }

            // Maps ids in the chosen layout to ad fields, so each of the three layouts must
            // contain them. showNativeAd() later finds headlineView and callToAction again to
            // animate them.
            viewBinder = (new ViewBinder.Builder(id))
                    .mainImageId(R.id.mainImageView)
                    .iconImageId(R.id.iconView)
                    .titleId(R.id.headlineView)
                    .textId(R.id.descriptionView)
                    .callToActionId(R.id.callToAction)
                    .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                    .build();

            // The renderer is registered before makeRequest() so that the returned ad can be
            // rendered with this binder.
            MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(viewBinder);
            mPubNative.registerAdRenderer(renderer);

            EnumSet<RequestParameters.NativeAdAsset> assets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.STAR_RATING,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

            RequestParameters mRequestParameters = new RequestParameters.Builder()
                    .desiredAssets(assets)
                    .build();
            mPubNative.makeRequest(mRequestParameters);
        }
        catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }

    }

    /**
     * The interstitial and its listener are created only once, but interstitial.load() runs on
     * every call.
     */
    @Override
    public void load() {
        try {
            super.load();
            // initialize an interstitial from MoPub
            if (interstitial == null) {
                interstitial = new MoPubInterstitial(host.getActivity(), interstitialAdUnitId);
                // set interstitial ad listener
                interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        // show() requires this flag as well as the SDK's own isReady().
                        // onInterstitialFailed clears it.
                        ready = true;
                        VpnUtility.logInfo("MoPubHandler", "onInterstitialLoaded");
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        ready = false;
                        VpnUtility.logInfo("MoPubHandler", "onInterstitialFailed");
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        try {
                            // Being shown is reported as host.onAdClick(). An actual click goes to
                            // onInterstitialClick() instead.
                            host.onAdClick();
                            VpnUtility.logInfo("MoPubHandler", "onInterstitialShown");
                        }catch (Exception ex){
                            VpnUtility.getExceptionMessage(ex);
                        }

                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        try {
                            VpnUtility.logInfo("MoPubHandler", "onInterstitialClicked");
                            host.onInterstitialClick();
                            host.getActivity().finish();
                        }catch (Exception ex){
                            VpnUtility.getExceptionMessage(ex);
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        VpnUtility.logInfo("MoPubHandler", "onInterstitialDismissed");
                        // Dismissal finishes the host activity, as a click does.
                        host.getActivity().finish();
                    }
                });
            }

            // load interstitial ad
            interstitial.load();
        }
        catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }

    }

    @Override
    public void show() {
        try {
            super.show();
            // The null check covers calls made before load() or after reset().
            if (interstitial != null && ready && interstitial.isReady()) {
                interstitial.show();
            }
        }catch (Exception ex){
            VpnUtility.getExceptionMessage(ex);
        }
    }
    /**
     * Sets up click reporting and marks loaded, then renders the ad. If the host accepts this
     * priority, it animates the call-to-action and headline before handing the view over. A null
     * ad is ignored here as well as in the caller.
     */
    private void showNativeAd(NativeAd nativeAd){
        if(nativeAd != null) {
            try {
                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View view) {
                    }

                    @Override
                    public void onClick(View view) {
                        VpnUtility.logInfo("MoPubHandler", "onClick");
                        host.onNativeAdClick("moPub");
                    }
                });
                loaded = true;
                VpnUtility.logInfo("MoPubHandler", "onNativeRequestSucceeded");
                AdapterHelper mAdapterHelper = new AdapterHelper(context, 0, 3);
                // Null for both the recycled view and the parent means a new view is created on
                // each call.
                View adView = mAdapterHelper.getAdView(null, null, nativeAd, viewBinder);
                if (adView != null) {
                    if (host.canShowAdAtPriority(priority))
                    {
                        // headlineView must be a ShimmerTextView in every layout. Otherwise the
                        // cast throws, and the view is dropped after loaded was already set.
                        ShimmerTextView headlineView = (ShimmerTextView) adView.findViewById(R.id.headlineView);
                        TextView callToActionView = (TextView) adView.findViewById(R.id.callToAction);
                        callToActionView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.action_button_anim));
                        Shimmer shimmer = new Shimmer();
                        shimmer.setRepeatCount(5);
                        shimmer.setDuration(1500L);
                        shimmer.setStartDelay(1000L);
                        shimmer.start(headlineView);
                        host.showAdView(adView, priority);
                    }

                }
            }catch (Exception ex){
                VpnUtility.getExceptionMessage(ex);
            }
        }
    }

        }

/*
 * Hosts the sponsor area of the main screen. onCreateView builds one handler for each ad network
 * and passes each one this fragment. Outside test mode, once launchCount exceeds three, it
 * initializes the networks that MainActivity's boolean settings allow, and while the VPN is
 * connected it also starts the AdColony video and preloads ads. Ads that arrive through showAdView
 * compete by a number where smaller wins: canShowAdAtPriority lets a new ad replace the current
 * one only until delayElapsed turns true, after which placeAdView leaves the holder alone.
 * adShowing, delayElapsed, currentAdPriority and appListVisible are the shared state these methods
 * read and write, and the priority check and placement run under adLock. When no ad is loaded,
 * toggleAppList and hideAppList switch between an app-list grid, a one-row strip and a "no ad"
 * label.
 */
package net.weltarix.vpn.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.ads.AdColonyHandler;
import net.weltarix.vpn.ui.ads.AdMobHandler;
import net.weltarix.vpn.ui.ads.AdMobNativeExpressHandler;
import net.weltarix.vpn.ui.ads.FacebookAdHandler;
import net.weltarix.vpn.ui.ads.MoPubAdHandler;
import net.weltarix.vpn.ui.ads.StartAppAdHandler;

public class GenericSponsorsFragment extends Fragment {

    private static final String TAG_FRAGMENT = "GenericSponsorsFragment";

    /**
     * Holder that placeAdView fills with one ad view at a time; placeAdView does nothing while
     * this is null.
     */
    public ScrollView scrollViewNativeAdHolder;

    private Button optionsButton;
    private TextView noAdLabel;
    private final Handler handler = new Handler();

    private AdMobHandler adMobAd = null;
    private FacebookAdHandler faceBookAd = null;
    private StartAppAdHandler startAppAd = null;
    private AdMobNativeExpressHandler adMobNativeAd = null;
    private AdColonyHandler adColonyAd = null;
    private MoPubAdHandler moPubAd = null;

    /**
     * True once an ad view has been placed; cleared when placement throws, in refreshAds and in
     * onDestroy.
     */
    private boolean adShowing = false;
    /**
     * While false, an ad with a smaller priority number may replace the one showing. It becomes
     * true after the five-second timer from onCreateView runs, or as soon as a Facebook ad is
     * placed, which freezes the current ad.
     */
    private boolean delayElapsed = false;
    /**
     * Monitor that showAdView and canShowAdAtPriority lock, so the priority check and the update
     * of currentAdPriority are not interleaved between callers.
     */
    private Object adLock = new Object();

    private RelativeLayout appListContainer = null;
    private GridView appListGrid = null;
    private GridLayout appListHorizontal = null;

    /**
     * Each value is passed to its handler's constructor and compared in canShowAdAtPriority, where
     * a smaller number is preferred, so Facebook at 1 outranks AdColony at 7.
     */
    private int typeFaceBook = 1;
    private int typeMoPub = 2;
    private int typeStartApp = 4;
    private int typeAdMobNative = 5;
    private int typeAdMob = 6;
    private int typeAdColony = 7;

    /**
     * True only while the full app grid is shown; canShowAdAtPriority refuses every ad in that
     * state.
     */
    boolean appListVisible = false;
    /**
     * Starts at 100, above every type value, so the first ad of any network passes the priority
     * test.
     */
    int currentAdPriority = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.generic_sponsors_fragment, container, false);

        // Everything runs inside one try, so a failure such as a host that is not MainActivity is
        // only handed to VpnUtility.getExceptionMessage, and the partly built view is still
        // returned.
        try {

            // Handlers are built before setupAppList and before any ad call, because the
            // availability checks and the callbacks they trigger read these fields.
            adMobAd = new AdMobHandler(getActivity(), this, typeAdMob);
            faceBookAd = new FacebookAdHandler(getActivity(), this, typeFaceBook);
            moPubAd = new MoPubAdHandler(getActivity(), this, typeMoPub);
            startAppAd = new StartAppAdHandler(getActivity(), this, typeStartApp);
            adMobNativeAd = new AdMobNativeExpressHandler(getActivity(), this, typeAdMobNative);
            adColonyAd = new AdColonyHandler(getActivity(), this, typeAdColony);

            noAdLabel = (TextView) v.findViewById(R.id.lbl_view_no_ad);
            optionsButton = (Button) v.findViewById(R.id.btn_view_options);
            scrollViewNativeAdHolder = (ScrollView) v.findViewById(R.id.native_ad_holder);
            setupAppList(v);

            /* Check whether to start the ads */
            if (((MainActivity) getActivity()).launchCount > 3) {
                // Ads start only on launch four or later (launchCount greater than 3) and never in
                // test mode; the cast means the host activity must be MainActivity.
                if (!VpnUtility.isTestMode()) {
                    initAds();

                    /* Launch the ad colony ad only if user is connected */
                    if (((MainActivity) getActivity()).isVpnConnected()) {
                        showAdColonyVideo();

                        /* Pre-load the ads only in background only if user is connected */
                        preloadAds();
                    }
                }
            }

            // The options button opens MainActivity's drawer; hideFieldsAfterAd hides it once an
            // ad is placed.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openDrawer();
                }
            });

            // A new Handler created on the UI thread posts to that thread. After 5000 ms
            // delayElapsed becomes true, which stops any later ad, even one with a better
            // priority, from replacing the one already shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDelayElapsed(true);
                }
            }, 5000); // 5 seconds

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }


        return v;
    }

    @Override
    public void onPause() {

        super.onPause();
        VpnUtility.logInfo(TAG_FRAGMENT, "onPause");

        // Only AdColony is told about pause and resume. The null check covers onCreateView failing
        // before construction, and onDestroy clearing the field.
        if (adColonyAd != null) {
            adColonyAd.pause();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        VpnUtility.logInfo(TAG_FRAGMENT, "onResume");

        if (adColonyAd != null) {
            adColonyAd.resume();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        VpnUtility.logInfo(TAG_FRAGMENT, "onDestroy");

        // Each handler is reset and then nulled, so later calls to the ready and available checks
        // see no network and return false.
        adShowing = false;

        if (adMobAd != null) {
            adMobAd.reset();
            adMobAd = null;
        }

        if (faceBookAd != null) {
            faceBookAd.reset();
            faceBookAd = null;
        }

        if (moPubAd != null) {
            moPubAd.reset();
            moPubAd = null;
        }

        if (startAppAd != null) {
            startAppAd.reset();
            startAppAd = null;
        }

        if (adMobNativeAd != null) {
            adMobNativeAd.reset();
            adMobNativeAd = null;
        }

        if (adColonyAd != null) {
            adColonyAd.reset();
            adColonyAd = null;
        }
    }

    /**
     * noAdLabel is set in onCreateView, so this must not be called before the view exists.
     */
    public void setNoAdText(int resourceId) {

        noAdLabel.setText(resourceId);
    }

    /**
     * The no-ad label reappears only when nothing is loaded (see showNoAdLabel). Hiding the
     * container also clears appListVisible, so ads can be placed again.
     */
    public void hideAppList() {

        showNoAdLabel();

        if (appListContainer != null) {
            appListVisible = false;
            appListContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Always shows the container. If any ad is loaded, it shows the compact strip and leaves
     * appListVisible false, so ads still get placed. Otherwise it shows the full grid and sets
     * appListVisible true, which blocks every ad.
     */
    public void toggleAppList() {

        hideNoAdLabel();

        if (appListContainer != null) {
            if (isAnyAdAvailable()) {
                appListVisible = false;
                appListGrid.setVisibility(View.GONE);
                appListHorizontal.setVisibility(View.VISIBLE);
            } else {
                appListHorizontal.setVisibility(View.GONE);
                appListGrid.setVisibility(View.VISIBLE);
                appListVisible = true;
            }

            appListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports adShowing, which turns false again after refreshAds, onDestroy or a failed
     * placement.
     */
    public boolean hasShownAd() {

        return adShowing;
    }

    public void setDelayElapsed(boolean delayElapsed) {

        this.delayElapsed = delayElapsed;
    }

    private void hideNoAdLabel() {

        animateVisibility(noAdLabel, View.GONE);
    }

    private void showNoAdLabel() {

        if (!isAnyAdAvailable())
            animateVisibility(noAdLabel, View.VISIBLE);
    }

    /**
     * One AppListAdapter feeds both views: the grid uses it as its adapter, and the strip gets one
     * button per item from createButton. The column count equals the item count, so the strip
     * stays a single row. The container starts GONE until toggleAppList shows it.
     */
    private void setupAppList(View v) {

        AppListAdapter mAdapter = new AppListAdapter(getActivity(), this);

        appListContainer = (RelativeLayout) v.findViewById(R.id.app_list_container);
        appListContainer.setVisibility(View.GONE);

        appListGrid = (GridView) v.findViewById(R.id.app_list_grid_holder);
        appListGrid.setNumColumns(calculateGridColumns());
        appListGrid.setAdapter(mAdapter);

        appListHorizontal = (GridLayout) v.findViewById(R.id.app_list_horizontal_holder);
        appListHorizontal.setColumnCount(mAdapter.getCount());

        for (int i = 0; i < mAdapter.getCount(); i++) {
            appListHorizontal.addView(mAdapter.createButton(i));
        }
    }

    /**
     * Fits 70 dp wide buttons across the screen width in dp. For example, 1080 px at density 3.0
     * gives 360 dp, 360 / 70 = 5 columns; 180 dp would give 2, raised to 3. The result is clamped
     * to 3..10 and falls back to 3 if reading the display throws.
     */
    private int calculateGridColumns() {

        int gridColumns = 3;

        try {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float dpWidth = outMetrics.widthPixels / density;

            // Minimum button width is 70 DP's used in grid view
            gridColumns = (int) (dpWidth) / 70;

            if (gridColumns < 3)
                gridColumns = 3;

            if (gridColumns > 10)
                gridColumns = 10;

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }

        return gridColumns;
    }

    /* Initialize all the ads */
    private void initAds() {

        // Default values: Facebook, AdMob and the "pre" MoPub key default to allowed, while AdMob
        // native defaults to off. StartApp and AdColony are not started here.
        try {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity.getBooleanSetting("FaceBookAllowed", true))
                if (faceBookAd != null)
                    faceBookAd.initialize();

            if (mainActivity.getBooleanSetting("AdMobAllowed", true))
                if (adMobAd != null)
                    adMobAd.initialize();

            if (mainActivity.getBooleanSetting("MoPubAllowedPre", true))
                if (moPubAd != null)
                    moPubAd.initialize();

            if (mainActivity.getBooleanSetting("AdMobNativeAllowed", false))
                if (adMobNativeAd != null)
                    adMobNativeAd.initialize();

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }

    /* Re-initialize the allowed ads */
    public void refreshAds() {

        try {
            // This path demands more launches than onCreateView (more than five), and does nothing
            // while a Facebook ad is the current one, so that ad is kept.
            if (((MainActivity) getActivity()).launchCount > 5) {
                if (!VpnUtility.isTestMode()) {

                    if (currentAdPriority != typeFaceBook) {

                        // Clearing both flags lets the next ad from any network take the holder.
                        // No timer is restarted here, so delayElapsed stays false until a Facebook
                        // ad is placed or setDelayElapsed is called.
                        setDelayElapsed(false);
                        adShowing = false;

                        MainActivity mainActivity = (MainActivity) getActivity();

                        if (mainActivity.getBooleanSetting("FaceBookAllowed", true))
                            if (faceBookAd != null)
                                faceBookAd.initialize();

                        // Reads the "MoPubAllowedPost" key, not the "Pre" key used by initAds.
                        // StartApp is only initialized on this path, and it defaults to off.
                        if (mainActivity.getBooleanSetting("MoPubAllowedPost", true))
                            if (moPubAd != null)
                                moPubAd.initialize();

                        if (mainActivity.getBooleanSetting("StartAppAllowed", false))
                            if (startAppAd != null)
                                startAppAd.initialize();
                    }
                }
            }

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }

    /* Initialize the AdColony video ad if allowed */
    private void showAdColonyVideo() {
        // AdColony defaults to off, unlike most other networks.
        if (((MainActivity) getActivity()).getBooleanSetting("AdColonyVideoAllowed", false))
            if (adColonyAd != null)
                adColonyAd.initialize();

    }

    /* Pre-load the ads */
    private void preloadAds() {

        // Loads MoPub, then Facebook, then AdMob. An exception from one skips the loads after it.
        try {
            if (moPubAd != null)
                moPubAd.load();

            if (faceBookAd != null)
                faceBookAd.load();

            if (adMobAd != null)
                adMobAd.load();

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }

    /* Check if any ad is ready to play */
    public boolean isAnyAdReady() {

        // The non-short-circuit | makes every handler's isReady run even after one returns true.
        // AdMob native and AdColony are not counted here.
        boolean result = false;

        if (adMobAd != null)
            result = adMobAd.isReady() | result;

        if (faceBookAd != null)
            result = faceBookAd.isReady() | result;

        if (moPubAd != null)
            result = moPubAd.isReady() | result;

        if (startAppAd != null)
            result = startAppAd.isReady() | result;

        return result;
    }

    /* Check whether an ad colony ad is ready */
    public boolean isAdColonyReady() {

        boolean result = false;

        // Uses isLoaded, while isAnyAdReady uses isReady.
        if (adColonyAd != null)
            result = adColonyAd.isLoaded();

        return result;
    }

    /* Check whether an ad is loaded */
    public boolean isAnyAdAvailable() {

        // Counts loaded ads, including AdMob native but not AdColony. toggleAppList and
        // showNoAdLabel use this result to choose what to display.
        boolean result = false;

        if (adMobAd != null)
            result = adMobAd.isLoaded() | result;

        if (faceBookAd != null)
            result = faceBookAd.isLoaded() | result;

        if (startAppAd != null)
            result = startAppAd.isLoaded() | result;

        if (moPubAd != null)
            result = moPubAd.isLoaded() | result;

        if (adMobNativeAd != null)
            result = adMobNativeAd.isLoaded() | result;

        return result;
    }

    /* Show the first ready ad */
    public void showAvailableAd() {

        // Shows at most one ad per call, in fixed order: Facebook, MoPub, AdMob, then StartApp.
        // This order does not follow the priority numbers, where MoPub is 2 and AdMob is 6.
        try {
            if (isAnyAdReady()) {

                if (faceBookAd != null && faceBookAd.isReady())
                    faceBookAd.show();

                else if (moPubAd != null && moPubAd.isReady())
                    moPubAd.show();

                else if (adMobAd != null && adMobAd.isReady())
                    adMobAd.show();

                else if (startAppAd != null && startAppAd.isReady())
                    startAppAd.show();
            }

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }

    /* Show the AdColony ad if it is ready */
    public void showAdColonyAd() {

        if (isAdColonyReady() && adColonyAd != null)
            adColonyAd.showVideo();
    }

    /* Interstitial ad has been clicked */
    public void onInterstitialClick() {

        try {
            // Records a screen view and then asks MainActivity for its interstitial; onAdClick
            // below does the same without recording.
            VpnUtility.sendScreenView(getActivity(), "InterstitialAd click");
            ((MainActivity) getActivity()).showInterstitial();

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }

    public void onAdClick() {

        try {
            ((MainActivity) getActivity()).showInterstitial();

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }

    /* Ad has been clicked, so lets show the interstitial */
    public void onNativeAdClick(String appName) {

        try {
            // The app name is embedded in the recorded screen name, giving one entry per name.
            VpnUtility.sendScreenView(getActivity(), "NativeAd click (" + appName + ")");
            ((MainActivity) getActivity()).showInterstitial();

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }

    /* Listener callback to show Ad View*/
    public void showAdView(View adTemplateView, int adTypePriority) {

        // canShowAdAtPriority locks adLock again; Java monitors are reentrant, so this thread does
        // not block itself. For example, with AdMob (6) showing inside the first five seconds, a
        // Facebook view (1) passes, becomes current, and sets delayElapsed so nothing replaces it.
        // A null view is ignored and the priority is left unchanged.
        synchronized (adLock) {
            if (canShowAdAtPriority(adTypePriority)) {

                if (adTemplateView != null) {

                    currentAdPriority = adTypePriority;
                    placeAdView(adTemplateView);

                    // Keep a FaceBook ad (highest priority) from being replaced
                    if (currentAdPriority == typeFaceBook)
                        setDelayElapsed(true);
                }
            }
        }
    }

    /**
     * Returns false whenever the full app grid is visible, and true when nothing is showing.
     * Otherwise it returns true only for a smaller number while the delay has not elapsed. For
     * example, with MoPub (2) showing, AdMob (6) is refused and Facebook (1) is accepted.
     */
    public boolean canShowAdAtPriority(int targetPriority) {

        boolean result = false;

        if (!appListVisible) {
            synchronized (adLock) {
                if (adShowing) {
                    if (targetPriority < currentAdPriority && !delayElapsed) {
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Locks the fragment itself, not adLock. currentAdPriority has already been updated by the
     * caller, and it is not restored if this method throws.
     */
    private synchronized void placeAdView(View adTemplateView) {

        if (scrollViewNativeAdHolder != null && getActivity() != null) {

            try {
                // A ScrollView may host only one direct child, so any previous ad is removed
                // before the new one is added.
                if (adShowing || scrollViewNativeAdHolder.getChildCount() > 0) {
                    scrollViewNativeAdHolder.setAnimation(AnimationUtils.makeOutAnimation(getActivity(), true));
                    scrollViewNativeAdHolder.setVisibility(View.INVISIBLE);
                    scrollViewNativeAdHolder.removeAllViews();
                }

                adShowing = true;

                scrollViewNativeAdHolder.setVisibility(View.VISIBLE);
                scrollViewNativeAdHolder.addView(adTemplateView);
                scrollViewNativeAdHolder.setAnimation(AnimationUtils.makeInChildBottomAnimation(getActivity()));

                hideFieldsAfterAd();

            } catch (Exception e) {
                adShowing = false;
                VpnUtility.getExceptionMessage(e);
            }
        }
    }

    /**
     * Once an ad is on screen, the no-ad label and the options button are slid away.
     */
    private void hideFieldsAfterAd() {

        animateVisibility(noAdLabel, View.GONE);
        animateVisibility(optionsButton, View.GONE);
    }

    /**
     * Does nothing when the view already has the requested visibility. The same 500 ms slide down
     * by the view's height runs for showing and for hiding, and any exception, such as a null
     * view, is only logged.
     */
    private void animateVisibility(View v, int visibility) {

        try {
            if (v.getVisibility() != visibility) {

                TranslateAnimation mSlideOut = new TranslateAnimation(0, 0, 0, v.getHeight());
                mSlideOut.setDuration(500);
                v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                v.startAnimation(mSlideOut);
                v.setVisibility(visibility);
            }

        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }
}

/*
 * Drives two AdMob formats for the sponsors fragment. load() builds one interstitial and requests
 * it, and its listener sets ready when the ad arrives. show() displays the interstitial once, and
 * the listener reports opens and leave-application clicks to the host and finishes the host
 * activity on close or leave. initialize() instead loads a medium-rectangle banner and sets loaded
 * when it arrives. If the host accepts this handler's priority, the banner is wrapped in an
 * animated template and handed to the host. Every entry point catches and logs its own exceptions.
 */
package net.weltarix.vpn.ui.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

public class AdMobHandler extends AdProviderHandler
{
	/**
	 * Created by the first load() and kept afterwards, so later load() calls neither rebuild nor
	 * reload it.
	 */
	private InterstitialAd interstitial;
	private String         interstitialUnitId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
	private String         bannerUnitId       = "YOUR_ADMOB_BANNER_UNIT_ID";

	public AdMobHandler(Context context, GenericSponsorsFragment host, int priority)
	{
		super(context, host, priority);

		VpnUtility.logInfo("AdMobHandler", "constructor");
	}

	@Override
	public void reset()
	{
		try
		{
			// Reset all important load values.
			super.reset();
		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}

	@Override
	public void load()
	{
		try
		{
			super.load();

			if (interstitial == null)
			{
				interstitial = new InterstitialAd(context);
				interstitial.setAdUnitId(interstitialUnitId);
				AdRequest request = new AdRequest.Builder().build();

				interstitial.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded()
					{
						// ready is set only when the SDK also reports the ad as loaded; isReady()
						// then gates show().
						if (interstitial != null && interstitial.isLoaded()) ready = true;

						VpnUtility.logInfo("AdMobHandler", "onAdLoaded");
					}

					@Override
					public void onAdFailedToLoad(int errorMessage)
					{
						// A failed load clears ready; because interstitial stays non-null, a later
						// load() does not request it again.
						ready = false;

						VpnUtility.logInfo("AdMobHandler", "onAdFailedToLoad");
					}

					@Override
					public void onAdOpened()
					{
						try
						{
							VpnUtility.logInfo("AdMobHandler", "onAdOpened");

							if (host != null)
							{
								host.onAdClick();
							}
						}
						catch (Exception ex)
						{
							VpnUtility.logException(ex);
						}
					}

					@Override
					public void onAdClosed()
					{
						// Exit program when the ad is closed.
						try
						{
							VpnUtility.logInfo("AdMobHandler", "onAdClosed");

							if (host != null)
							{
								// Closing the interstitial ends the host activity; if the fragment
								// is detached, getActivity() is null and the catch below logs the
								// failure.
								host.getActivity().finish();
							}
						}
						catch (Exception ex)
						{
							VpnUtility.logException(ex);
						}
					}

					@Override
					public void onAdLeftApplication()
					{
						// Exit program when the user leaves the app.
						try
						{
							VpnUtility.logInfo("AdMobHandler", "onAdLeftApplication");

							if (host != null)
							{
								// The host is told of the click before its activity is finished.
								host.onInterstitialClick();
							}

							if (host != null)
							{
								host.getActivity().finish();
							}
						}
						catch (Exception ex)
						{
							VpnUtility.logException(ex);
						}
					}
				});

				interstitial.loadAd(request);
			}
		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}

	@Override
	public void show()
	{
		try
		{
			super.show();

			if (isReady() && interstitial != null && interstitial.isLoaded())
			{
				// ready is cleared before showing, so a second show() call cannot display the same
				// ad again.
				ready = false;
				interstitial.show();
			}
		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}

	@Override
	public void initialize()
	{
		try
		{
			super.initialize();

			// Try to load a banner.
			loadBanner();
		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}

	private void loadBanner()
	{
		try
		{
			// A new banner view is made on every initialize(), and the listener keeps its own
			// final reference to it.
			final AdView bannerView = new AdView(context);

			// Use Medium rectangle size. 
			bannerView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			bannerView.setAdUnitId(bannerUnitId);
			bannerView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					// loaded marks the banner as available even when the host later declines to
					// show it.
					loaded = true;
					VpnUtility.logInfo("AdMobHandler", "onNativeRequestSucceeded");

					LayoutInflater li = LayoutInflater.from(context);
					// Inflated against the holder only for layout parameters. The view reaches the
					// screen solely through showAdView, and only if canShowAdAtPriority(priority)
					// passes.
					View           view     = li.inflate(R.layout.admob_banner_ad_layout, host.scrollViewNativeAdHolder, false);
					// The container inside the template that will hold the banner.
					LinearLayout   adHolder = (LinearLayout)view.findViewById(R.id.bannerContainer);

					// Add the view to the fragment.
					if (host.canShowAdAtPriority(priority))
					{
						// Add the ad, moving it out of the view a refresh replaces.
						if (bannerView.getParent() != null)
							((ViewGroup)bannerView.getParent()).removeView(bannerView);
						adHolder.addView(bannerView);

						// Add some animation to the headline and button.
						ShimmerTextView headlineView = (ShimmerTextView)view.findViewById(R.id.headlineView);
						TextView    callToAction = (TextView)view.findViewById(R.id.callToAction);
						ImageView   iconView     = (ImageView)view.findViewById(R.id.iconView);

						// Apply animations to the template.                                     
						Animation ctaAnimation  = AnimationUtils.loadAnimation(context, R.anim.action_button_anim);
						Animation iconAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_anim_short);
						callToAction.startAnimation(ctaAnimation);
						iconView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
						iconView.startAnimation(iconAnimation);

						// Start some shimmer effect.
						Shimmer shimmer = new Shimmer();
						// The headline shimmer repeats five times, each pass taking 1500 ms, and
						// starts after a 1000 ms delay.
						shimmer.setRepeatCount(5);
						shimmer.setDuration(1500L);
						shimmer.setStartDelay(1000L);
						shimmer.start(headlineView);						
						
						// only if request succeeded.
						host.showAdView(view, priority);
					}
				}

				@Override
				public void onAdOpened()
				{
					// Track Click.
					VpnUtility.logInfo("AdMobHandler", "onAdClicked");
					// Reported under the adMob tag, which keeps it apart from the interstitial's
					// onAdClick path.
					host.onNativeAdClick("adMob");					
				}

				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					// Only loaded is cleared; any view already handed to the host stays in place.
					loaded = false;
					VpnUtility.logInfo("AdMobHandler", "onError");
				}
			});

			// Load the ad.
			AdRequest adRequest = new AdRequest.Builder().build();
			bannerView.loadAd(adRequest);

		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}
}

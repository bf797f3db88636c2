/*
 * Loads an AdMob native express ad when initialize() runs. Once the ad arrives, it is placed in a
 * template and passed to the host fragment if the host accepts this handler's priority. load() and
 * show() only call the base methods, so initialize() alone drives this handler. The ad is square:
 * a medium rectangle on low-density screens, otherwise sized from the screen width in dp.
 */
package net.weltarix.vpn.ui.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

public class AdMobNativeExpressHandler extends AdProviderHandler
{
	private String nativeUnitId = "YOUR_ADMOB_NATIVE_EXPRESS_UNIT_ID";

	public AdMobNativeExpressHandler(Context context, GenericSponsorsFragment host, int priority)
	{
		super(context, host, priority);

		VpnUtility.logInfo("AdMobNativeExpressHandler", "constructor");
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
			// Dont load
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
			// Dont show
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

			// Try to load a native express ad.
			loadNativeExpress();
		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}

	private void loadNativeExpress()
	{
		try
		{
			final NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(context);
			nativeExpressAdView.setAdUnitId(nativeUnitId);

			// Use the biggest square possible.
			if (VpnUtility.isLowDensity(context))
				nativeExpressAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			else
			{
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				Display       display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				// widthPixels / density gives the width in dp, and density * 10 is then
				// subtracted. A 1080-pixel-wide screen at density 3.0 gives 360 - 30 = 330, so the
				// ad is 330 by 330; the float result is truncated to int.
				int size = (int)((metrics.widthPixels / metrics.density) - (metrics.density * 10));
				nativeExpressAdView.setAdSize(new AdSize(size, size)); // Make a square.
			}

			nativeExpressAdView.setAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(int arg0)
				{
					super.onAdFailedToLoad(arg0);

					// A failed request only clears loaded; nothing here retries.
					loaded = false;
					VpnUtility.logInfo("AdMobNativeExpressHandler", "onError");
				}

				@Override
				public void onAdOpened()
				{
					super.onAdOpened();

					VpnUtility.logInfo("AdMobNativeExpressHandler", "onAdClicked");
					host.onNativeAdClick("adMobNativeExpress");
				}

				@Override
				public void onAdLoaded()
				{
					try
					{
						super.onAdLoaded();

						loaded = true;
						VpnUtility.logInfo("AdMobNativeExpressHandler", "onNativeRequestSucceeded");

						LayoutInflater li     = LayoutInflater.from(context);
						// The template is inflated against the host holder only for layout
						// parameters; it reaches the screen only through showAdView.
						View           view   = li.inflate(R.layout.admob_express_native_ad_layout, host.scrollViewNativeAdHolder, false);
						LinearLayout   adView = (LinearLayout)view.findViewById(R.id.adContainer);

						if (host.canShowAdAtPriority(priority))
						{
							// The ad view goes into the template's container, and the host
							// receives the whole template.
							adView.addView(nativeExpressAdView);

							// only if request succeeded.
							host.showAdView(view, priority);
						}
					}
					catch (Exception e)
					{
						// Any failure while building or placing the template leaves loaded false,
						// even if it was set a few lines earlier.
						loaded = false;
						VpnUtility.logException(e);
					}
				}
			});

			// Load the ad.
			AdRequest adRequest = new AdRequest.Builder().build();
			nativeExpressAdView.loadAd(adRequest);

		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}
}

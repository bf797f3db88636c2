package net.weltarix.vpn.ui.ads;

import android.content.Context;

import com.jirbo.adcolony.g;
import com.jirbo.adcolony.h;
import com.jirbo.adcolony.i;
import com.jirbo.adcolony.s;

import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

/**
 * Every override wraps its work in try/catch and only logs, so provider failures never reach the
 * caller.
 */
public class AdColonyHandler extends VideoAdProviderHandler
{
	private String  appId = "YOUR_ADCOLONY_APP_ID";
	private String[]zoneIds = {"YOUR_ADCOLONY_ZONE_ID"};
	private s       adSession;

	public AdColonyHandler(Context context, GenericSponsorsFragment host, int priority)
	{
		super(context, host, priority);

		VpnUtility.logInfo("AdColonyHandler", "constructor");

		String versionData = "version:" + VpnUtility.getVersionName(context) + ",store:google";
		com.jirbo.adcolony.f.a(host.getActivity(), versionData, appId, zoneIds);
		// Availability is recorded only while a session object exists. After a session callback
		// clears it, reports are ignored until initialize() runs again.
		com.jirbo.adcolony.f.a(new h()
		{
			@Override
			public void a(boolean adAvailable, String zoneId)
			{
				if (adSession != null)
				{
					VpnUtility.logInfo("AdColonyHandler", "onAdColonyAdAvailabilityChange-> " + String.valueOf(adAvailable));
					loaded = adAvailable;
				}
			}
		});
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
	public void pause()
	{
		try
		{
			super.pause();

			com.jirbo.adcolony.f.c();
		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}

	@Override
	public void resume()
	{
		try
		{
			super.resume();

			com.jirbo.adcolony.f.a(this.host.getActivity());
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

			adSession = new s();
			adSession.a(new i()
			{
				@Override
				public void a(g ad)
				{
					VpnUtility.logInfo("AdColonyHandler", "onAdColonyAdAttemptFinished");
					// Clearing the session turns later showVideo() calls and availability reports
					// into no-ops until initialize() builds a new one.
					adSession = null;
					loaded = false;

					if (host != null)
					{
						host.onInterstitialClick();
					}

					if (host != null && host.getActivity() != null)
					{
						// The host activity, if still attached, is finished once this callback fires.
						host.getActivity().finish();
					}
				}

				@Override
				public void b(g ad)
				{
					VpnUtility.logInfo("AdColonyHandler", "onAdColonyAdAttemptFinished");
					loaded = false;

					if (host != null)
					{
						host.onAdClick();
					}
				}
			});
		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}

	@Override
	public void showVideo()
	{
		try
		{
			super.showVideo();

			if (adSession != null)
			{
				// loaded is cleared right after the call below, so each true result is used once
				// and the next showVideo() must query again.
				loaded = adSession.b();

				if (loaded)
				{
					adSession.f();

					// Reset loaded
					loaded = false;
				}
			}
		}
		catch (Exception ex)
		{
			VpnUtility.logException(ex);
		}
	}
}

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
public class AdColonyHandler extends AdProviderHandler2
{
	private String  appId = "YOUR_ADCOLONY_APP_ID";
	private String[]zoneIds = {"YOUR_ADCOLONY_ZONE_ID"};
	private s       adSession;

	public AdColonyHandler(Context context, GenericSponsorsFragment host2, int position)
	{
		super(context, host2, position);

		VpnUtility.logInfo("AdColonyHandler", "constructor");

		String versionData = "version:" + VpnUtility.getVersionName(context) + ",store:google";
		com.jirbo.adcolony.f.a(host2.getActivity(), versionData, appId, zoneIds);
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
	public void load()
	{
		try
		{
			super.load();

			com.jirbo.adcolony.f.c();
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

			com.jirbo.adcolony.f.a(this.host2.getActivity());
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
					// Clearing the session turns later isReady() calls and availability reports
					// into no-ops until initialize() builds a new one.
					adSession = null;
					loaded = false;

					if (host2 != null)
					{
						host2.onInterstitialClick();
					}

					if (host2 != null && host2.getActivity() != null)
					{
						// The host activity, if still attached, is finished once this callback fires.
						host2.getActivity().finish();
					}
				}

				@Override
				public void b(g ad)
				{
					VpnUtility.logInfo("AdColonyHandler", "onAdColonyAdAttemptFinished");
					loaded = false;

					if (host2 != null)
					{
						host2.onAdClick();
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
	public void isReady()
	{
		try
		{
			super.isReady();

			if (adSession != null)
			{
				// loaded is cleared right after the call below, so each true result is used once
				// and the next isReady() must query again.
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

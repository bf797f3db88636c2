package net.weltarix.vpn.ui.ads;

import android.content.Context;

import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

// This class holds the main template the ad providers need. This is a template for ad providers 
// to use incase their properties differs.
public abstract class AdProviderHandler
{
	Context context  = null;
	GenericSponsorsFragment host   = null;
	/**
	 * Overwritten by the constructor. Subclasses pass it to the host's priority check and
	 * showAdView.
	 */
	int     priority = 100;
	boolean loaded   = false;
	/**
	 * Package-private so subclass listeners can set them. loaded marks an ad that arrived; ready
	 * marks an interstitial that can be shown.
	 */
	boolean ready    = false;

	public AdProviderHandler(Context context, GenericSponsorsFragment host, int priority)
	{
		VpnUtility.logInfo("AdProviderHandler", "constructor");

		this.priority = priority;
		this.context = context;
		this.host = host;
	}

	// When this is set to true, it means the ad is ready to go.
	public boolean isReady()
	{
		return ready;
	}

	// When this is set to true, it means the ad is loaded in memory.
	public boolean isLoaded()
	{
		return loaded;
	}

	public void reset()
	{
		// Reset all important load values.
		loaded = false;
		ready = false;
	}

	/**
	 * The base hooks do nothing. Subclasses call super first, then add provider work.
	 */
	public void initialize()
	{

	}

	public void load()
	{

	}

	public void show()
	{

	}
}

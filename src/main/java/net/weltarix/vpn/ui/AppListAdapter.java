/*
 * Lists launch shortcuts for a fixed set of apps, each shown as a button. loadItems creates one
 * AppListItem per app from one or more candidate package names. It keeps an item only when its
 * installed flag is set, which for a package item means an icon was found for one of the candidate
 * packages. A final "My Apps" item is built with a drawable and the sponsors fragment callback and
 * is marked installed by its constructor, so it ends the list whenever loading completes without
 * an exception. getView and getItem both create a new button from the stored item, and no view is
 * recycled.
 */
package net.weltarix.vpn.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;

public class AppListAdapter extends BaseAdapter 
{
	/**
	 * These fields are package-private, so other classes in this package can read or replace them
	 * directly.
	 */
	Context context = null;
	/**
	 * Holds only the installed items, in the order of the checks in loadItems. That order is the
	 * display order.
	 */
	ArrayList<AppListItem> items = null;
	GenericSponsorsFragment callback = null;
	
	public AppListAdapter(Context context, GenericSponsorsFragment callback)
	{
		this.context = context;
		this.callback = callback;
		this.loadItems();
	}

	/**
	 * Returns a newly inflated Button rather than the stored AppListItem, so each call builds a
	 * new view and click listener.
	 */
	@Override
	public Object getItem(int position) 
	{
		return this.createButton(position);
	}
	
	/**
	 * items is created as the first step inside loadItems, so it is already set by the time the
	 * constructor returns.
	 */
	@Override
	public int getCount() 
	{
		return this.items.size();
	}
	
	public Button createButton(int position)
	{
		return this.items.get(position).createButton(this.context);
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	/**
	 * convertView is ignored. Every bind inflates a new button, so scrolling creates a view per
	 * row each time.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return this.createButton(position);
	}
	
	/**
	 * Each AppListItem constructor queries the package manager at once, so building this list
	 * costs one lookup per candidate package on the calling thread.
	 */
	private void loadItems()
	{
		try
		{
			this.items = new ArrayList<AppListItem>();
			
			// Each array lists candidate packages for one label. The first package whose icon
			// loads supplies the icon and the launch target.
			AppListItem chromeShortcut = new AppListItem(this.context,"Chrome", new String[]{"com.android.chrome"});
			AppListItem facebookShortcut = new AppListItem(this.context, "Facebook", new String[]{"com.facebook.katana"});
			AppListItem messengerShortcut = new AppListItem(this.context, "Messenger", new String[]{"com.facebook.orca"});
			AppListItem youtubeShortcut = new AppListItem(this.context, "YouTube", new String[]{"com.google.android.youtube"});
			// Two candidates: the first that is installed is used, and if neither is, the item is
			// dropped.
			AppListItem androidBrowserShortcut = new AppListItem(this.context, "Browser", new String[]{"com.android.browser", "com.sec.android.app.sbrowser"});
			AppListItem firefoxShortcut = new AppListItem(this.context, "Firefox", new String[]{"org.mozilla.firefox"});
			AppListItem operaShortcut = new AppListItem(this.context, "Opera", new String[]{"com.opera.browser"});
			AppListItem ucbrowserShortcut = new AppListItem(this.context, "UC Browser", new String[]{"com.UCMobile.intl"});
			AppListItem twitterShortcut = new AppListItem(this.context, "Twitter", new String[]{"com.twitter.android"});
			AppListItem playStoreShortcut = new AppListItem(this.context, "Play Store", new String[]{"com.android.vending"});
			AppListItem instagramShortcut = new AppListItem(this.context, "Instagram", new String[]{"com.instagram.android"});
			AppListItem googlePlusShortcut = new AppListItem(this.context, "Google+", new String[]{"com.google.android.apps.plus"});
			AppListItem linkedInShortcut = new AppListItem(this.context, "LinkedIn", new String[]{"com.linkedin.android"});
			AppListItem netflixShortcut = new AppListItem(this.context, "Netflix", new String[]{"com.netflix.mediaclient"});
			AppListItem telegramShortcut = new AppListItem(this.context, "Telegram", new String[]{"org.telegram.messenger"});
			AppListItem whatsAppShortcut = new AppListItem(this.context, "WhatsApp", new String[]{"com.whatsapp"});
			AppListItem viberShortcut = new AppListItem(this.context, "Viber", new String[]{"com.viber.voip"});
			AppListItem imoShortcut = new AppListItem(this.context, "imo", new String[]{"com.imo.android.imoim"});
			AppListItem snapchatShortcut = new AppListItem(this.context, "Snapchat", new String[]{"com.snapchat.android"});
			AppListItem ipayerShortcut = new AppListItem(this.context, "BBC iPlayer", new String[]{"bbc.iplayer.android"});
			AppListItem spotifyShortcut = new AppListItem(this.context, "Spotify", new String[]{"com.spotify.music"});
			AppListItem manotoShortcut = new AppListItem(this.context, "Manoto", new String[]{"com.mtn.manoto"});
			AppListItem skypeShortcut = new AppListItem(this.context, "Skype", new String[]{"com.skype.raider"});
			// This constructor takes a drawable id instead of package names. Passing true marks
			// the item installed without any package lookup, and a click goes to the home screen.
			AppListItem homeShortcut = new AppListItem(this.context, "My Apps", R.drawable.other_apps, true, this.callback);
			
			// Each check below keeps an item only if one of its packages was found. Reordering
			// these blocks reorders the buttons.
			if(chromeShortcut.installed == true)
			{
				this.items.add(chromeShortcut);
			}
			
			if(facebookShortcut.installed == true)
			{
				this.items.add(facebookShortcut);
			}
			
			if(messengerShortcut.installed == true)
			{
				this.items.add(messengerShortcut);
			}
			
			if(youtubeShortcut.installed == true)
			{
				this.items.add(youtubeShortcut);
			}
			
			if(androidBrowserShortcut.installed == true)
			{
				this.items.add(androidBrowserShortcut);
			}
			
			if(firefoxShortcut.installed == true)
			{
				this.items.add(firefoxShortcut);
			}
			
			if(operaShortcut.installed == true)
			{
				this.items.add(operaShortcut);
			}
			
			if(ucbrowserShortcut.installed == true)
			{
				this.items.add(ucbrowserShortcut);
			}
			
			if(twitterShortcut.installed == true)
			{
				this.items.add(twitterShortcut);
			}
			
			if(playStoreShortcut.installed == true)
			{
				this.items.add(playStoreShortcut);
			}
			
			if(instagramShortcut.installed == true)
			{
				this.items.add(instagramShortcut);
			}
			
			if(googlePlusShortcut.installed == true)
			{
				this.items.add(googlePlusShortcut);
			}
			
			if(linkedInShortcut.installed == true)
			{
				this.items.add(linkedInShortcut);
			}
			
			if(netflixShortcut.installed == true)
			{
				this.items.add(netflixShortcut);
			}
			
			if(telegramShortcut.installed == true)
			{
				this.items.add(telegramShortcut);
			}
			
			if(whatsAppShortcut.installed == true)
			{
				this.items.add(whatsAppShortcut);
			}
			
			if(viberShortcut.installed == true)
			{
				this.items.add(viberShortcut);
			}
			
			if(imoShortcut.installed == true)
			{
				this.items.add(imoShortcut);
			}
			
			if(snapchatShortcut.installed == true)
			{
				this.items.add(snapchatShortcut);
			}
			
			if(ipayerShortcut.installed == true)
			{
				this.items.add(ipayerShortcut);
			}
			
			if(spotifyShortcut.installed == true)
			{
				this.items.add(spotifyShortcut);
			}

			if(manotoShortcut.installed == true)
			{
				this.items.add(manotoShortcut);
			}
			
			if(skypeShortcut.installed == true)
			{
				this.items.add(skypeShortcut);
			}
			
			// This check always passes for the home item, because its constructor set installed to
			// true.
			if(homeShortcut.installed == true)
			{
				this.items.add(homeShortcut);
			}
		}
		catch(Exception ex)
		{
			// The exception is swallowed. The adapter then shows whatever items were added before
			// the failure.
			VpnUtility.getExceptionMessage(ex);
		}
	}
}

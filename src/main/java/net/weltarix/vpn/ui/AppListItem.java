/*
 * Models one shortcut button, either a launcher for an installed app or a shortcut to the home
 * screen. The package constructor tries each candidate package in order and keeps the first one
 * whose icon loads, setting the label, package and installed flag together. If none loads, the
 * item stays uninstalled with an empty label. createButton inflates a button only for installed
 * items, puts the icon above the label, and on click either launches the package or starts the
 * home activity.
 */
package net.weltarix.vpn.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.ads.AdMobHandler;

public class AppListItem 
{
	String label = "";
	String packageName = "";
	boolean installed = false;
	boolean homeShortcut = false;
	Drawable icon = null;
	AdMobHandler itemListener = null;
	
	/**
	 * If homeShortcut is false, every field keeps its default, so the item is not installed and
	 * createButton returns null.
	 */
	public AppListItem(Context context, String label, int iconId, boolean homeShortcut, GenericSponsorsFragment callback)
	{
		if(homeShortcut == true)
		{
			this.label = label;
			this.installed = true;
			this.homeShortcut = homeShortcut;
			this.icon = context.getResources().getDrawable(iconId);
		}
	}
	
	public AppListItem(Context context, String label, String[] packageNames)
	{
		this.findInstalledPackage(context, label, packageNames);
	}
	
	private void findInstalledPackage(Context context, String label, String[] packageNames)
	{
		try
		{
			// icon is overwritten on each try, so when no package matches it ends as null and
			// installed stays false.
			for(String str:packageNames)
			{
				this.icon = this.loadAppIcon(str, context);
				
				if(this.icon != null)
				{
					this.label = label;
					this.packageName = str;
					this.installed = true;
					break;
				}
			}
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}

	}
	
	@SuppressLint("InflateParams")
	public Button createButton(Context context)
	{
		Button button = null;
		
		try
		{
			// An uninstalled item gives a null button, and callers must handle that.
			if(this.installed == true)
			{
				button = (Button)LayoutInflater.from(context).inflate(R.layout.app_shortcut_button, null);
				
				button.setText(this.label);
				
				button.setCompoundDrawablesWithIntrinsicBounds(null, this.icon, null, null);
				
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The listener reads the item's fields when the click happens, not when
						// the button was created.
						if(homeShortcut == false)
						{
							if(launchApp(packageName, context) == false)
							{
								VpnUtility.logInfo("AppListItem", "onShortcutButtonClicked fail: "+packageName);
							}
						}
						else
						{
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							// NEW_TASK lets the home activity start even when the button's context
							// is not an Activity.
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							context.startActivity(startMain);
						}
					};
				});
			}
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
		
		return button;
	}
	
	/**
	 * Tries the package's own resources at the screen density and then at the default density. If
	 * both fail, it falls back to PackageManager.loadIcon. The result is null when the package
	 * can't be found.
	 */
	private Drawable loadAppIcon(String packageName, Context context) 
	{
		Drawable drawable = null;
		PackageManager pm = context.getPackageManager();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
		{
			try 
			{
				final PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
				final Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
				Resources resources = packageContext.getResources();
					
				final DisplayMetrics metrics = context.getResources().getDisplayMetrics();	
				// Example: on a 480 dpi screen the icon is requested at 480, then at
				// DENSITY_DEFAULT (160).
				final int[] densities = new int[] { metrics.densityDpi, DisplayMetrics.DENSITY_DEFAULT };
				
				for (final int density : densities) 
				{
					try 
					{
						drawable = resources.getDrawableForDensity(pkgInfo.applicationInfo.icon, density);
	
				        if (drawable != null) 
				        {
				            break;
				        }
				    } 
					catch (Resources.NotFoundException ignored) 
					{
						//do nothing
					}
				}
			} 
			catch(Exception ignored) 
			{
	            drawable = null;
	        }
	    }
	 
	    if (drawable == null) 
	    {
	        try 
	        {
	            drawable = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadIcon(pm);
	        } 
	        catch (PackageManager.NameNotFoundException ignored) 
	        {
	        	//do nothing
	        }
	    }
	 
	    return drawable;
	}
	
	/**
	 * Returns false when the package has no launch intent or when starting the activity throws.
	 * Otherwise it returns true.
	 */
	private boolean launchApp(String packageName, Context context)
	{
		boolean isLaunched = false;
		PackageManager pm = context.getPackageManager();
		Intent launcher;
		
		try
		{
			launcher = pm.getLaunchIntentForPackage(packageName);
			
			if(launcher != null)
			{
				launcher.addCategory(Intent.CATEGORY_LAUNCHER);
				launcher.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				context.startActivity(launcher);
				isLaunched = true;
			}
		}
		catch(Exception ex) 
		{
			isLaunched = false;
		}
		
		return isLaunched;
	}
}

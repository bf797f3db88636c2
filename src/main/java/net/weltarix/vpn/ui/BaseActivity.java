/*
 * Base activity for this app. It picks the theme from test mode, may set the locale for one
 * country, and, while resumed, listens for an app broadcast that can show an upgrade dialog or a
 * message dialog. onCreate creates the receiver and filter, onResume registers them, and onPause
 * unregisters them, so broadcasts arrive only while the activity is in the foreground.
 * handleIntent reads the "Type" extra and sends the intent to showUpgradeDialog or
 * showMessageDialog.
 */
package net.weltarix.vpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.UpgradeManager;
import net.weltarix.vpn.service2.VpnUtility;

public class BaseActivity extends Activity 
{
	/**
	 * This field is static and is rewritten in onCreate with the package name as prefix. Senders
	 * therefore need the value read after some BaseActivity has been created.
	 */
	public static String broadcastAction="BroadcastAction";
	public static String upgradeType="AppUpgrade";
	public static String messageType="ShowMessage";
	private BroadcastReceiver receiver;
    private IntentFilter filter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if(VpnUtility.isTestMode())
		{
			setTheme(R.style.AppBaseTheme_pro);
		}
		else
		{
			setTheme(R.style.AppBaseTheme);
		}
		
		// The filter holds only this package-prefixed action, so intents sent with any other
		// action are not received here.
		broadcastAction= this.getPackageName()+".BroadcastAction";
		this.filter = new IntentFilter();
		this.filter.addAction(broadcastAction);
		
        this.receiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
            	BaseActivity.this.handleIntent(context, intent);
            }
        };
        
        // Runs after the theme is set and the receiver is built. It changes the locale only for
        // one country code.
        this.applyLocale();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	/**
	 * This method is public, so callers can pass an intent to it directly as well as through the
	 * receiver.
	 */
	public void handleIntent(Context context, Intent intent)
	{
		String upgradeLink="NA";
		String messageText= "NA";
		SettingManager settings;
		
		// Type is matched without regard to case. An intent with an empty link or message, or a
		// missing link or message, does nothing.
		if(intent !=null & intent.hasExtra("Type"))
		{
			if(intent.getStringExtra("Type").equalsIgnoreCase(upgradeType))
			{
				if(intent.hasExtra("clientUpgradeLink"))
				{
					upgradeLink = intent.getStringExtra("clientUpgradeLink");
					
					if(upgradeLink.length() > 0)
					{
						// requestUpgrade is stored as "false" before the dialog is shown. show()
						// does not block, so the settings are released while the dialog is still
						// open.
						settings = new SettingManager(this);
						settings.putString("requestUpgrade", "false");
						this.showUpgradeDialog(upgradeLink);
						settings.release();
					}
				}
			}
			else if(intent.getStringExtra("Type").equalsIgnoreCase(messageType))
			{
				if(intent.hasExtra("messageContent"))
				{
					messageText = intent.getStringExtra("messageContent");
					
					if(messageText.length() > 0)
					{
						this.showMessageDialog(messageText);
					}
				}
			}
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();

        // This call pairs with the registration in onResume. Both run on every pause and resume
        // cycle.
        if (this.receiver != null) 
        {
            this.unregisterReceiver(this.receiver);
        }
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
        if((this.receiver !=null)&&(this.filter !=null))
        {
        	// From TIRAMISU an export flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts
        	// from other apps away from this receiver; before it, a signature permission does.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        	{
        		this.registerReceiver(this.receiver, this.filter, Context.RECEIVER_NOT_EXPORTED);
        	}
        	else
        	{
        		this.registerReceiver(this.receiver, this.filter, this.getPackageName() + ".permission.CONFIG_BROADCAST", null);
        	}
        }
	}
	
	/**
	 * Builds a cancelable dialog from string resources. If the user accepts, a link ending in
	 * ".apk" is downloaded through UpgradeManager, and any other link opens with ACTION_VIEW. The
	 * suffix test is case-sensitive, so ".APK" is opened for viewing.
	 */
	private void showUpgradeDialog(String upgradeLink)
	{
		String title = "NA";
		String message ="NA";
		String okButton = "NA";
		String cancelButton="NA";
		
		try
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
			title = this.getResources().getString(R.string.AppUpgardeDialogTitle);
			message = this.getResources().getString(R.string.AppUpgardeDialogMessage);
			okButton = this.getResources().getString(R.string.AppUpgardeDialogPositiveButton);
			cancelButton = this.getResources().getString(R.string.AppUpgardeDialogNegativeButton);
		
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(message);
			dialogBuilder.setIcon(R.drawable.gray_cloud_gray_sheild_green_lock);
		
			dialogBuilder.setCancelable(true);
		
			dialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() 
			{	
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
						try
						{
							if(upgradeLink.endsWith(".apk")==false)
							{
								Intent viewIntent = new Intent(Intent.ACTION_VIEW);
								viewIntent.setData(Uri.parse(upgradeLink));
								BaseActivity.this.startActivity(viewIntent);
							}
							else
							{
								UpgradeManager upgradeManager = new UpgradeManager(BaseActivity.this);
								upgradeManager.startDownload(upgradeLink);
							}
							
							// The acceptance event is sent only after the view or download step
							// returns without throwing.
							VpnUtility.sendScreenView(BaseActivity.this, "AppUpgrade Accepted");
						}
						catch(Exception ex)
						{
							VpnUtility.getExceptionMessage(ex);
						}
						
						dialog.dismiss();
					}
				});
			
				dialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						VpnUtility.sendScreenView(BaseActivity.this, "AppUpgrade Rejected");
					}
				});

			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
	}
	
	/**
	 * Shows the broadcast text with a fixed title and a single OK button that only dismisses the
	 * dialog.
	 */
	private void showMessageDialog(String messageText)
	{
		String title = "NA";
		String okButton = "NA";
	
		try
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
			title = this.getResources().getString(R.string.unapproved_source_notification_title);
			okButton = this.getResources().getString(R.string.ok_text);
		
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(messageText);
			dialogBuilder.setIcon(R.drawable.gray_cloud_gray_sheild_green_lock);
		
			dialogBuilder.setCancelable(true);
		
			dialogBuilder.setNeutralButton(okButton, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}
		catch(Exception ex)
		{
		
			VpnUtility.getExceptionMessage(ex);
		}
	}
	
	/**
	 * Acts only when VpnUtility reports the country code "IR". A stored firstInstallBuildNo of 7
	 * selects "fa", and any other value selects "en". When nothing is stored, the current version
	 * code is used, so "fa" then applies only if that code is 7.
	 */
	private void applyLocale()
	{
		try
		{
			if(VpnUtility.getCountryCode(this).equalsIgnoreCase("IR"))
			{
				SettingManager settings = new SettingManager(this);
				int firstInstallBuild = settings.getInt("firstInstallBuildNo", VpnUtility.getVersionCode(this));
				
				if(firstInstallBuild == 7)
				{
					VpnUtility.setLocale(this, "fa"); 
				}
				else 
				{
					VpnUtility.setLocale(this, "en"); 
				}
				
				settings.release();
			}
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
	}
}

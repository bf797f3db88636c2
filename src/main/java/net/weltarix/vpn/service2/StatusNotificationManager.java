/*
 * Shows and removes the VPN service's notifications, all under id 10001. The live traffic status
 * is posted through startForeground, so the service runs in the foreground while it is shown. The
 * idle-reconnect, failed-reconnect and max-download alerts are dismissible notifications posted
 * through NotificationManager after the foreground state is dropped, so each replaces the status.
 * Construction clears anything left under that id, and dispose clears again and drops the
 * NotificationManager. Every notification opens MainActivity, and the not-approved-source case
 * starts that activity directly instead.
 */
package net.weltarix.vpn.service2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.support.v4.app.NotificationCompat;

import net.weltarix.vpn.ui.MainActivity;

public class StatusNotificationManager 
{
	   private Context context = null;
	   /**
	    * Cleared by dispose; every show method cancels or notifies through it, so none can run
	    * after dispose.
	    */
	   private NotificationManager notificationManager = null;
	   private VpnService vpnService = null;
	   /**
	    * Used as the large icon of every notification built here; the other icons are the small
	    * icons of individual notifications.
	    */
	   private int cloudIcon = net.weltarix.vpn.R.drawable.cloud_sheild_lock;
	   private int snoozeIcon = net.weltarix.vpn.R.drawable.green_snooz;
	   private int crossIcon = net.weltarix.vpn.R.drawable.green_circle_cross;
	   private int refreshIcon = net.weltarix.vpn.R.drawable.green_circle_refresh;
	   private int largeLockIcon = net.weltarix.vpn.R.drawable.green_sheild_large_lock;
	   
    public StatusNotificationManager(Context ctx, VpnService service) 
    {
		this.context = ctx;
		this.vpnService = service;
		this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any notification an earlier instance left under id 10001.
		initialize();
	}
    
    public void dispose() 
    {
    	try
    	{
    		VpnUtility.logInfo("StatusNotificationManager", "Dispose");
        	this.hideAllStatusNotifications();
        	this.notificationManager = null;
    	}
    	catch(Exception ex)
    	{
    		VpnUtility.getExceptionMessage(ex);
    	}
    }
    
    
    public void showIdleReconnectNotification()
    {
    	if(this.context != null)
    	{
    		  // stopForeground(true) removes the ongoing status notification before this alert
    		  // reuses id 10001.
    		  this.hideServiceStatusNotifications();
    		  VpnUtility.logInfo("StatusNotificationManager", "showIdleReconnectNotification");
    		  String notificationMessage = this.context.getResources().getString(net.weltarix.vpn.R.string.idle_reconnect_notification_message);
    		  String notificationTitle = this.context.getResources().getString(net.weltarix.vpn.R.string.idle_reconnect_notification_title);
    		  
    		  NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
    		  builder.setSmallIcon(this.snoozeIcon);
    		  builder.setContentTitle(notificationTitle);
    		  builder.setOnlyAlertOnce(false);
    		  builder.setOngoing(false);
    		  // High priority sets this alert apart from the failed-reconnect and max-download
    		  // alerts, which use the default priority.
    		  builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    		  // Not ongoing and auto-cancel, so the user can swipe it away and a tap removes it.
    		  builder.setAutoCancel(true);
    		  builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),  this.cloudIcon));
    		  builder.setContentText(notificationMessage);
    		  
    		  Intent notIntent = new Intent(this.context, MainActivity.class);
    		  notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		  // PendingIntent matching compares the action but not the extras, so a random action
    		  // gives each notification its own PendingIntent; FLAG_CANCEL_CURRENT drops any one
    		  // that still matches.
    		  notIntent.setAction("" + Math.random());
    		  builder.setContentIntent(PendingIntent.getActivity(this.context, 0, notIntent, PendingIntent.FLAG_CANCEL_CURRENT )); 
    		  
    		  Notification notification = builder.build();
    		  // Posting under the status id replaces whatever is shown there.
    		  this.notificationManager.notify(10001, notification);
    	}
    }
    
	public void showFailedReconnectNotification()
	{
		if(this.context != null)
    	{
    		  this.hideServiceStatusNotifications();
    		  VpnUtility.logInfo("StatusNotificationManager", "showFailedReconnectNotification");
    		  String notificationMessage = this.context.getResources().getString(net.weltarix.vpn.R.string.failed_reconnect_notification_message);
    		  String notificationTitle = this.context.getResources().getString(net.weltarix.vpn.R.string.failed_reconnect_notification_title);
    		  
    		  NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
    		  // Cross icon and default priority distinguish this alert from the idle-reconnect
    		  // one.
    		  builder.setSmallIcon(this.crossIcon);
    		  builder.setContentTitle(notificationTitle);
    		  builder.setOnlyAlertOnce(false);
    		  builder.setOngoing(false);
    		  builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    		  builder.setAutoCancel(true);
    		  builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),  this.cloudIcon));
    		  builder.setContentText(notificationMessage);
    		  
    		  Intent notIntent = new Intent(this.context, MainActivity.class);
    		  notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		  notIntent.setAction("" + Math.random());
    		  builder.setContentIntent(PendingIntent.getActivity(this.context, 0, notIntent, PendingIntent.FLAG_CANCEL_CURRENT )); 
    		  
    		  Notification notification = builder.build();
    		  this.notificationManager.notify(10001, notification);
    	}
	}
	
	public void showNotApprovedSourceNotification(String notaprovedSource) {
		if (this.context != null) {
			VpnUtility.logInfo("StatusNotificationManager", "showNotApprovedSourceNotification");
			// Clears both the foreground status and any posted alert before bringing the app to
			// the front.
			this.hideAllStatusNotifications();

			// showing application in front screen
			Intent launchIntent = new Intent(this.context, MainActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchIntent.setAction("" + Math.random());
			launchIntent.putExtra("NOTIFICATION", "NotApprovedSource");
			// The source string reaches the activity as an extra next to the "NotApprovedSource"
			// tag.
			launchIntent.putExtra("NOTAPPROVEDSOURCE", notaprovedSource);
			// FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context that
			// is not an Activity, such as a service.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.context.startActivity(launchIntent);
		}
	}
	
	public void showMaxDownloadNotification()
	{
		if(this.context != null)
    	{
    		  this.hideServiceStatusNotifications();
    		  VpnUtility.logInfo("StatusNotificationManager", "showMaxDownloadNotification");
    		  String notificationMessage = this.context.getResources().getString(net.weltarix.vpn.R.string.max_download_reached_notification_message);
    		  String notificationTitle = this.context.getResources().getString(net.weltarix.vpn.R.string.max_download_reached_notification_title);
    		  
    		  NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
    		  builder.setSmallIcon(this.largeLockIcon);
    		  builder.setContentTitle(notificationTitle);
    		  builder.setOnlyAlertOnce(false);
    		  builder.setOngoing(false);
    		  builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    		  builder.setAutoCancel(true);
    		  builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),  this.cloudIcon));
    		  builder.setContentText(notificationMessage);
    		  
    		  Intent notIntent = new Intent(this.context, MainActivity.class);
    		  notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		  notIntent.setAction("" + Math.random());
    		  // Tags the tap intent with "MaxDownload" under NOTIFICATION; the status notification
    		  // uses "Status" under the same extra.
    		  notIntent.putExtra("NOTIFICATION", "MaxDownload");
    		  builder.setContentIntent(PendingIntent.getActivity(this.context, 0, notIntent, PendingIntent.FLAG_CANCEL_CURRENT )); 
    		  
    		  Notification notification = builder.build();
    		  this.notificationManager.notify(10001, notification);
    	}
	}
	
	public void showStatusNotification(long nSent, long nReceived)
	{
		if(this.context != null)
		{
			// Cancels any alert posted under 10001 before the status takes that id through
			// startForeground.
			this.clearStatusNotification();
			
			String statusTitle = this.context.getResources().getString(net.weltarix.vpn.R.string.status_notification_title);
			String statusMessage = this.context.getResources().getString(net.weltarix.vpn.R.string.status_notification_message);
			
			String sentStr = "";
			// 1073741824 is 1024*1024*1024 bytes. Smaller counts show in MB with two decimals, for
			// example 5242880 gives "5.00MB", and larger ones in GB, for example 2147483648 gives
			// "2.00GB". String.format uses the default locale, so the decimal separator may be a
			// comma.
			if(nSent < 1073741824)
			{
				float sentMB = (float)(nSent)/(1024*1024);
				sentStr = (String.format("%.2f", sentMB) + "MB");
			}
			else
			{
				// 1024*1024*1024 still fits in an int (below 2147483647) before the float cast.
				float sentGB = (float)(nSent)/((float)(1024*1024*1024));
				sentStr = (String.format("%.2f", sentGB) + "GB");
			}
			
			String receivedStr = "";
			if(nReceived < 1073741824)
			{
				float receivedMB = (float)(nReceived)/(1024*1024);
				receivedStr = (String.format("%.2f", receivedMB) + "MB");
			}
			else
			{
				float receivedGB = (float)(nReceived)/((float)(1024*1024*1024));
				receivedStr = String.format("%.2f", receivedGB) + "GB";
			}
			
			// The message resource has to contain the tokens xbSent and xbReceived; a missing
			// token leaves the text unchanged.
			statusMessage = statusMessage.replace("xbSent", sentStr);
			statusMessage = statusMessage.replace("xbReceived", receivedStr);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
			builder.setSmallIcon(this.refreshIcon);
			builder.setContentTitle(statusTitle);
			builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),  this.cloudIcon));
			builder.setOnlyAlertOnce(false);
			// Ongoing, not auto-cancel and highest priority, so the user cannot dismiss the status
			// while it is shown.
			builder.setOngoing(true);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			builder.setAutoCancel(false);
			builder.setContentText(statusMessage);
			
			Intent notIntent = new Intent(this.context, MainActivity.class);
  		    notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		    notIntent.setAction("" + Math.random());
  		    notIntent.putExtra("NOTIFICATION", "Status");
  		    builder.setContentIntent(PendingIntent.getActivity(this.context, 0, notIntent, PendingIntent.FLAG_CANCEL_CURRENT )); 
  		    
  		    Notification notification = builder.build();
  		    // startForeground posts or updates the notification under 10001 and puts the service
  		    // in the foreground; each call refreshes the traffic figures.
  		    this.vpnService.startForeground(10001, notification);
		}
	}
	
	private void hideAllStatusNotifications()
	{
		VpnUtility.logInfo("StatusNotificationManager", "hideAllStatusNotifications");
		this.hideServiceStatusNotifications();
		this.clearStatusNotification();
    }
	
	private void hideServiceStatusNotifications()
	{
		VpnUtility.logInfo("StatusNotificationManager", "hideServiceStatusNotifications");
    	// The true argument also removes the notification that startForeground posted.
    	this.vpnService.stopForeground(true);
	}
	
	
	private void clearStatusNotification()
	{
		// Cancels only id 10001, the single id used in this class.
		this.notificationManager.cancel(10001);
	}
	
	private void initialize()
	{
		try
		{
			VpnUtility.logInfo("StatusNotificationManager", "init");
			// Any exception from clearing is caught here, so construction still completes.
			this.resetState();
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
	}
	
	private void resetState() {
		this.hideAllStatusNotifications();
	}
	
}

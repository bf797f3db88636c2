/*
 * Downloads an APK from a URL with DownloadManager into the public Downloads directory, then opens
 * the package installer once the download completes. startDownload does nothing while the
 * downloading flag is set. Before it queues a new request, it removes earlier downloads that have
 * the same title and description and deletes their files. It also registers a receiver that
 * compares each completion broadcast's id with downloadId, checks the status, starts the install,
 * clears the flag and unregisters itself. downloadId and downloading are shared between
 * startDownload and that receiver.
 */
package net.weltarix.vpn.service2;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class UpgradeManager {
	/**
	 * -1 means no download is tracked; enqueue sets it and the receiver resets it once its
	 * download finishes.
	 */
	private long downloadId = -1;
	/**
	 * Set while a request is outstanding, and cleared on IllegalStateException, on a failed or
	 * missing download, and after the install attempt.
	 */
	private boolean downloading = false;
	private Context context = null;
	private DownloadManager downloadManager = null;
	
	public UpgradeManager(Context context) {
		this.context = context;
	}
	
	public void startDownload(String url) {
		// A call made while a download is outstanding is ignored.
		if(!this.downloading) {
			downloading = true;
			try
			{
				DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));
				String appName = this.context.getResources().getString(net.weltarix.vpn.R.string.app_name);
				String apkName = this.context.getResources().getString(net.weltarix.vpn.R.string.apk_name);
				String appDescription = this.context.getResources().getString(net.weltarix.vpn.R.string.AppUpgardeDialogDescription);
				request.setTitle(appName);
				request.setVisibleInDownloadsUi(false);
				request.setDescription(appDescription);
				// The file is saved as apk_name in public Downloads; DownloadManager throws
				// IllegalStateException here if that directory cannot be used.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName); 
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				
				IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE); 
				BroadcastReceiver broadcastReceiver = this.createDownloadReceiver();
				// Registered before enqueue so the completion broadcast cannot arrive before
				// anyone is listening.
				this.context.registerReceiver(broadcastReceiver, filter);
				
				downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				
	            DownloadManager.Query query = new DownloadManager.Query();
	            if (query != null) 
	            {
	                // The filter covers pending, running, paused, successful and failed, so
	                // earlier downloads in any of these states are listed.
	                query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED
	                		| DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
	                Cursor cursor = downloadManager.query(query);
	                while (cursor.moveToNext()) 
	                {
	                	int localId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	                	String localTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
	                	String locaDesc = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
	                	String localFileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
	                	// A download with this app's title and description is treated as an
	                	// earlier upgrade: its DownloadManager entry is removed and its file
	                	// deleted before the new request is queued.
	                	if(localTitle.equalsIgnoreCase(appName) && locaDesc.equalsIgnoreCase(appDescription)) {
	                		downloadManager.remove(localId);
	                		File localFile = new File(localFileName);
	                		if(localFile.exists()) {
	                			localFile.delete();
	                		}
	                	}
	                }
	                cursor.close();
	            }
				
				
				
				// The returned id is what the receiver compares each broadcast against.
				downloadId = downloadManager.enqueue(request);
				Toast.makeText(this.context, "Downloading ..", Toast.LENGTH_LONG).show();
			}
			catch (IllegalStateException e) {
				this.logMessage("Unexpected error");
				downloading = false;
			}
		}
	}
	
	
	private BroadcastReceiver createDownloadReceiver()
	{
	  return new BroadcastReceiver()
	  {
		public void onReceive(Context context, Intent intent)
		{
		  long downloadIdLocal = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		  // Broadcasts for any other download are ignored, and the receiver stays registered for
		  // its own.
		  if (downloadIdLocal ==  downloadId) {
			// Reset first, so a repeated broadcast for the same id is ignored.
			downloadId = -1;
			DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	        DownloadManager.Query query = new DownloadManager.Query();
	        query.setFilterById(downloadIdLocal);
	        Cursor c = downloadManager.query(query);
            // No row means the download entry no longer exists.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL != c.getInt(columnIndex)) {
                	logMessage("Download failed");
  		        	downloading = false;
                } else {
                	// COLUMN_LOCAL_URI holds a file URI as a string, which installApk turns back
                	// into a path.
                	String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                	VpnUtility.logDebug("UpgradeManager", "Download completed");
                	try
                	{
                		installApk(localUri);
                	}
                	catch(Exception ex){
                		logMessage("Failed to update the app ..");
                	}
                	// The flag is cleared whether or not the install succeeded, allowing a new
                	// download.
                	downloading = false;
                }
            } else {
            	logMessage("Failed to locate the downloded file ..");
            	downloading = false;
            }
            c.close();
            // Unregistered only after its own download has been handled.
            UpgradeManager.this.context.unregisterReceiver(this);
		  }
		}
	  };
	}
	
	
	private void installApk(String apkPath) throws Exception{
        // the download manager reports the file as a URI string
        File recoveryFile = new File(Uri.parse(apkPath).getPath());
        if (recoveryFile.exists()) {
            // The file is made readable by everyone, not just the owner, so the installer activity
            // can open it.
            recoveryFile.setReadable(true, false);
        } else {
            // If the file is missing, nothing is launched; the caller still clears the downloading
            // flag.
            return;
        }
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setDataAndType(Uri.fromFile(recoveryFile),
                "application/vnd.android.package-archive");
        this.context.startActivity(mIntent);
	}
	
	private void logMessage(final String message) {
		VpnUtility.logDebug("UpgradeManager", message);
	}
}

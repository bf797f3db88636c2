/*
 * Runs one VPN session at a time on a background thread. connect() tears down any earlier session
 * and starts runVpnThread. That thread probes the config server through SupportService, then tries
 * servers from ConnectionManager until a VpnTunnel answers its zero-prefixed JSON login with a
 * CONFIG message that builds the TUN interface. handleTunnel then pumps packets between the TUN
 * descriptor and the tunnel until an exception ends the session; establishTunnel records usage and
 * calls itself to reconnect. The volatile flags stopped and runState are checked at every loop and
 * step, so disconnect() or stop() on another thread unwinds the worker; state changes reach
 * listeners and the widget on fresh threads.
 */
package net.weltarix.vpn.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.StatusNotificationManager;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.client.ConnectionManager;
import net.weltarix.vpn.client.DeviceInfo;
import net.weltarix.vpn.client.ServerEntry;
import net.weltarix.vpn.client.SupportService;
import net.weltarix.vpn.ui.MainActivity;

import org.json.JSONObject;

public class VpnManager
{
	// Member Variables
	private volatile boolean stopped = false;

	private Context context = null;
	private SettingManager settings;
	private ConnectionManager serverList = null;

	private StatusNotificationManager notifications = null;
	
	private SupportService serverConnector = null;
	private VpnService vpnService = null;
	private TrafficMonitor sessionMonitor = null;
	
	// 0: disconnected, 1: connected, 2: connecting, 3: reconnecting, 4: disconnecting
	private int state = 0;
	/**
	 * 1 while the worker should keep connecting and forwarding, 0 to make every loop exit. It is
	 * volatile because disconnect() writes it from the caller's thread while the VPN thread polls
	 * it.
	 */
	private volatile int runState = 0;
	/**
	 * The only worker thread; startVpnThread joins any previous one before replacing it, and
	 * stopVpnThread clears it.
	 */
	private Thread vpnThread = null;
	/**
	 * Per-session counters written by the VPN thread; bytesSent also counts every repeated
	 * control-message write made by sendBytes.
	 */
	private long bytesSent = 0;
	private long bytesReceived = 0;
	/**
	 * Written asynchronously by checkInternetAccess, so runVpnThread may read the result of an
	 * earlier check when it builds the connection tag.
	 */
	private boolean hasInternet = false;

	/**
	 * Vector gives synchronized add, remove and elementAt; addListener ignores a listener that is
	 * already registered.
	 */
	private Vector<PacketListener> listeners = new Vector<PacketListener>();

	/**
	 * Built once in the constructor and passed to every VpnService.Builder so the system's VPN
	 * entry can open MainActivity.
	 */
	private PendingIntent configIntent = null;
	private String sessionName = "eSpar";
	
	/**
	 * Time of the previous connect attempt; runVpnThread flips the saved protocol when a new
	 * attempt comes within 100 s of it.
	 */
	long lastConnectTime = 0;
	/**
	 * Refreshed on connect and on each handleTunnel iteration while the screen is on; the idle and
	 * screen-off disconnect rules measure from it.
	 */
	long lastScreenOnTime = new Date().getTime();
	/**
	 * Random name/value pair made once per instance and added to every outgoing control JSON.
	 */
	String keyName = VpnUtility.randomLetters(3) + "x";
	String keyValue = VpnUtility.randomAlphanumericUpTo(3);
	/**
	 * When non-empty, sendBytes encrypts outgoing control messages with it and
	 * handleControlMessage tries to decrypt incoming ones.
	 */
	String encryptKey = VpnUtility.randomAlphanumeric(5);
	
	// =============================================================================================
	// Constructor:
	// =============================================================================================
	public VpnManager(Context context, SettingManager settings, ConnectionManager serverList, StatusNotificationManager notifications, VpnService vpnService)
	{
		this.stopped = false;

		this.context = context;
		this.settings = settings;
		this.serverList = serverList;
		this.notifications = notifications;

		this.vpnService = vpnService;
		
		state = 0;
		runState = 0;
		bytesSent = 0;
		bytesReceived = 0;

		// The app name becomes the session label passed to Builder.setSession for each interface.
		sessionName = "" + this.context.getResources().getString(R.string.app_name);

		Intent intent = new Intent(this.context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A random action makes this Intent differ from others for the same activity, so the
		// PendingIntent below is not matched to an existing one.
		intent.setAction("" + Math.random());
		intent.putExtra("NOTIFICATION", "Configure");

		// FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and creates a new one.
		configIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Sends the initial disconnected state straight to the widget; listeners are not called
		// because none can be registered yet.
		broadcastState(state, "", null);
								
		// Starts the first reachability check in the background so hasInternet has a value before
		// the first connect.
		checkInternetAccess();
	}

	// =============================================================================================
	// Public Methods:
	// =============================================================================================
	public void stop()
	{
		try
		{
			// Set before disconnect() so the worker's checks see it at once; only the constructor
			// sets it false, so after stop() probeServer and establishTunnel do nothing for this
			// instance.
			this.stopped = true;
			
			disconnect();
			
			this.bytesSent = 0;
			this.bytesReceived = 0;
			
		}
		catch(Exception ex)
		{
			// Any failure during shutdown is swallowed; the returned message is not used.
			VpnUtility.getExceptionMessage(ex);
		}
	}

	public void addListener(PacketListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.addElement(listener);
		}
	}

	public void removeListener(PacketListener listener)
	{
		if (listeners.contains(listener))
		{
			listeners.removeElement(listener);
		}
	}

	/**
	 * setState assigns the field before it spawns the notifier thread, so this shows the latest
	 * state even before listeners hear of it.
	 */
	public int getState()
	{
		return state;
	}

	// =============================================================================================
	// Private Methods:
	// =============================================================================================
	private void setState(final int newState, final String message, final ServerEntry server)
	{
		// Assigned on the caller's thread; the listeners are called from a new thread, so the VPN
		// thread never waits on listener code.
		this.state = newState;
		
		// Each call starts its own thread, so two quick calls are not guaranteed to reach
		// listeners in the order they were made.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					for (int i = 0; i < listeners.size(); i++)
					{
						listeners.elementAt(i).onEvent(newState, message, server);
					}
																						
					// The widget is updated only after every listener has run; an exception in a
					// listener skips it for this event.
					broadcastState(newState, message, server);
				}
				catch (Exception ex)
				{
					VpnUtility.getExceptionMessage(ex);
				}
				
			}
		}.start();
	}

	private void broadcastState(int state, String message, ServerEntry server)
	{

		try
		{
			// Need to Send Broadcast to Widget:
			if (VpnUtility.isTestMode() && VpnWidgetProvider.isWidgetAdded(this.context))
			{
				// An explicit Intent aimed at the widget provider, carrying the state code, the
				// message and the server location and address.
				Intent stateIntent = new Intent(this.context, VpnWidgetProvider.class);
				stateIntent.setAction(VpnWidgetProvider.STATE_CHANGED_ACTION);
				
				stateIntent.putExtra("StateId", state);
				stateIntent.putExtra("Msg", message);
				// A null server is sent as empty strings so the receiver always finds both extras.
				stateIntent.putExtra("server_location", (server == null ? "" : server.location));
				stateIntent.putExtra("server_address", (server == null ? "" : server.address));

				PendingIntent stateChangedIntent = PendingIntent.getBroadcast(this.context, (int)Math.random(), stateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// send() on a broadcast PendingIntent delivers stateIntent to VpnWidgetProvider.
				stateChangedIntent.send();

			}// Need to Send Broadcast to Widget.
		}
		catch (Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
	}

	// =============================================================================================
	// Vpn Methods:
	// =============================================================================================
	public synchronized void connect(String country)
	{
		// Synchronized together with disconnect(), so a connect and a disconnect never run their
		// setup and teardown at the same time.
		VpnUtility.clearDiagnostics();

		// Resets the screen-on clock so the screen-off rules in handleTunnel count from this
		// connect.
		lastScreenOnTime = new Date().getTime();
        
		// A call while connected (state 1) is ignored; in any other state, including connecting or
		// reconnecting, the old session is torn down first.
		if (state != 1)
		{

			this.disconnect();

			// Set after disconnect(), which sets runState to 0; in the other order the new worker
			// would exit at once.
			runState = 1;

			// Runs alongside the worker; runVpnThread may read hasInternet before this check
			// finishes.
			this.checkInternetAccess();
            
			startVpnThread(country);
		}
	}

	public synchronized void disconnect()
	{
		// A second call while already disconnecting (state 4) does nothing.
		if (state != 4)
		{
			if(state != 0)
				setState(4, "", null);

			// Clearing runState before the join is what lets the worker leave its loops within the
			// join timeout.
			runState = 0;

			if(this.serverConnector != null)
			{
				// Cancels any probe still in progress; probeServer creates a new SupportService on
				// the next connect.
				this.serverConnector.cancel();
				this.serverConnector = null;
			}
				
			// Blocks the caller for up to 2 s while the worker winds down.
			stopVpnThread();

            if(state != 0)
                setState(0, "", null);
		}
	}

	// =============================================================================================
	// Private Methods:
	// =============================================================================================
	private void startVpnThread(final String country)
	{
		// Joins and interrupts any earlier worker so that only one thread drives the tunnel.
		if(vpnThread != null)
			stopVpnThread();

		vpnThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					runVpnThread(country);
				}
			}, "VpnThread");
		 
		vpnThread.start();
	}

	private void stopVpnThread()
	{
		if(vpnThread != null)
		{
			try
			{
				// Waits up to 2000 ms for the worker to see runState == 0 and return.
				vpnThread.join(2000);
			}
			catch(InterruptedException e)
			{
				// If the calling thread is interrupted it returns early, but the finally block
				// still interrupts the worker and clears the field.
				return;
			}
			finally
			{
				// Interrupting after the wait, finished or not, makes any Thread.sleep in the
				// worker throw InterruptedException.
				vpnThread.interrupt();
				vpnThread = null;
			}
		}
	}

	private boolean isNetworkConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// False when there is no active network or the active one is not connected.
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	private void checkInternetAccess()
	{

		// Runs on its own thread so the DNS lookup never blocks connect() or the constructor.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					InetAddress address;
					if (isNetworkConnected())
					{
						ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
						
						// Checks the active network a second time, since it can change between
						// this point and the isNetworkConnected call above.
						if(networkInfo == null || !networkInfo.isConnected())
						{
							hasInternet = false;
						}
						else
						{
							// A failed lookup throws into the catch below and leaves hasInternet
							// at its previous value; a successful lookup sets it true.
							address = InetAddress.getByName("google.com");
							
							hasInternet = (address.equals(""))? false : true;
							
						}
							
					}
					else
					{
						hasInternet = false;
					}
						
					if(!hasInternet)
						VpnUtility.logInfo("VpnManager", "doInternetAccessTest -> No Internet Access! ");

				}
				catch (Exception ex)
				{
					VpnUtility.getExceptionMessage(ex);
				}

			}
		}.start();

	}
	
	private void runVpnThread(String country)
	{
		String protocol = "UDP";
		
		try
		{
			
			// The saved protocol, UDP by default; runVpnThread and tryTunnels flip it and
			// recordUsage may overwrite it.
			protocol = settings.getString("defaultVpnProtocol", "UDP");

            setState(2, "", null);

			// Codes 3 and 4 from updateConfig allow connecting; 1 is also returned when the
			// session was cancelled before probing.
			int errorId = this.probeServer("ALL");
			
			if (errorId != 3 && errorId != 4)
			{
				String err = "Internal error when connecting";
				if(errorId == 0)
					err = "No Internet access";
				else if(errorId == 2)
					err = "Error in server's response";
				else if(errorId == 5)
					err = "Server doesn't want us to connect anymore!";
				
				// Every other code ends the attempt with a message: 0 becomes "No Internet
				// access", 2 a response error, 5 a refusal, and anything else, including 1, a
				// generic internal error.
				setState(0, err, null);

			} // Not able to access our servers!
			else
			{
				// A reconnect within 100 s (100000 ms) of the last attempt flips and saves the
				// protocol: a retry 30 s after a UDP attempt saves TCP. On the first connect
				// lastConnectTime is 0, so no flip happens.
				if((new Date().getTime()) - lastConnectTime < 1000 * 100)
				{
					// Try another protocol:
					protocol = (protocol.equalsIgnoreCase("UDP")) ? "TCP" : "UDP";

					settings.putString("defaultVpnProtocol", protocol);

					VpnUtility.sendEvent(context, "SwitchProtocol_doVpnThread", protocol);
				}

				lastConnectTime = new Date().getTime();
				
				// For example "Data-U-12" for UDP, 12 recorded connections and a successful
				// reachability check, or "Data!-T-3" for TCP with no confirmed Internet access.
				VpnUtility.connectionTag = ((this.hasInternet) ? "Data":"Data!") + "-" + protocol.substring(0,1) + "-" + settings.getString("totalConnectionCount", "0");
						
				// Blocks the worker for the whole session, including every reconnect.
				establishTunnel(country, protocol);

			} // 00. Client is allowed to establish VPN connections.
			
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}

	}

	private int probeServer(String country)
	{
		int errId = 1;
		
		// Without a live session it returns 1 and contacts nothing, which runVpnThread reports as
		// an internal error.
		if (!this.stopped && runState == 1)
		{
			if (serverConnector == null)
			{
				serverConnector = new SupportService(context, settings, serverList);
			}
			
			errId = serverConnector.updateConfig(country);
		}

		return errId;
	}

	private void establishTunnel(String country, String protocol)
	{
		VpnTunnel tunnel = null;
		
		// Checked on entry because establishTunnel calls itself to reconnect after each session.
		if (this.stopped || runState != 1)
		{
			return;
		}
		
		if (isNetworkConnected())
		{
			// tryTunnels always returns a tunnel; on failure its status message explains why.
			tunnel = tryTunnels(country, protocol);
			
			if (tunnel.hasFailed())
			{
				setState(0, tunnel.getStatusMessage(), null);
				return;
	
			} // Cannot find a working tunnel!
			else
			{
				// Counters restart for each session so recordUsage and the notification show this
				// session only.
				bytesSent = 0;
				bytesReceived = 0;
				
				long tunnelStart = new Date().getTime();
				
				// When tunnel is ready to forward traffic, set state to connected.
				setState(1, "", tunnel.getServerInfo());
				
				notifications.showStatusNotification(bytesSent, bytesReceived);

				// disconnect() may have set serverConnector to null, so the monitor gets a new one
				// if needed.
				if(serverConnector == null)
					serverConnector = new SupportService(context, settings, serverList);

				// A new TrafficMonitor for each session; it inspects packets in readTunnel and
				// writePacket.
				sessionMonitor = new TrafficMonitor(context, settings, serverConnector);
				
				// Returns only when the forwarding loop ends; the reason is left in the tunnel's
				// status message.
				handleTunnel(tunnel);
				
				// The notification is chosen by matching substrings of the status message that
				// handleTunnel or handleControlMessage set.
				if(tunnel.hasFailed() && (tunnel.getStatusMessage().indexOf("Server wants us to disconnect!") > -1 
						|| tunnel.getStatusMessage().indexOf("Connection timed out") > -1))
				{
					notifications.showFailedReconnectNotification();
				}
				else if(tunnel.getStatusMessage().indexOf("Use of this application is not allowed!") > -1)
				{
					

					// For a blocked app the message is its process name, else its app name, and
					// for an unknown source the flow's source address.
					String msg = "";
					if(sessionMonitor != null)
					{
						FlowRecord flow = sessionMonitor.getCurrent();
						if(flow != null)
						{
							if(flow.appInfo != null)
							{
								msg = flow.appInfo.processName;
								if(msg == null || msg.length() == 0)
									msg = flow.appInfo.name;
							}
							else
							{
								//Notify about UnknownSource
								msg = flow.sourceAddress;
							}
						}
					}

					notifications.showNotApprovedSourceNotification(msg);
				}
				else if(tunnel.getStatusMessage().indexOf("Max download limit per application is reached!") > -1)
				{
					notifications.showMaxDownloadNotification();

				}
				else
					notifications.showIdleReconnectNotification();
	
				// The monitor is cleared before the next reconnect builds a new one.
				sessionMonitor.reset();
				
				// The status message is kept only for failed tunnels; recordUsage uses it for its
				// details event and the protocol switch below checks it.
				String statusMsg = "";
				if(tunnel.hasFailed())
					statusMsg = tunnel.getStatusMessage();
				
				// Session length in milliseconds, measured from just before the connected state
				// was set.
				recordUsage(bytesSent, bytesReceived, ((new Date().getTime()) - tunnelStart), protocol, statusMsg);
				
				bytesSent = 0;
				bytesReceived = 0;
				
				// handleTunnel clears runState for blocked apps, the download limit and long idle
				// periods, so those sessions end here and are not reconnected.
				if (this.stopped || runState != 1)
				{
					setState(0, tunnel.getStatusMessage(), null);
					return;
				}

				// State 3 tells listeners a reconnect is on the way.
				setState(3, tunnel.getStatusMessage(), null);
	
				tunnel.disconnect();
	
				// Wait for the network to come back before reconnecting.
				int counter = 0;
				// Polls every 100 ms for up to about 10 s; the loop breaks once counter reaches
				// 101.
				while (!this.stopped && runState == 1 && !isNetworkConnected())
				{
					counter++;
					try
					{
						Thread.sleep(100);
					}
					catch (Exception ex) {VpnUtility.getExceptionMessage(ex);}
	
					if (counter > 100)
					{
						break; // Wait up to 10 seconds for network.
					}
				}
	
				// The session may have been cancelled during the wait above.
				if (this.stopped || runState != 1)
				{
					setState(0, tunnel.getStatusMessage(), null);
					return;
				}
	
				// If this session was short, we should switch to another protocol.
				if((new Date().getTime()) - tunnelStart < 1000 * 100 && statusMsg.indexOf("ETIMEDOUT") < 0)
				{
					// Try another protocol:
					protocol = (protocol.equalsIgnoreCase("UDP")) ? "TCP" : "UDP";

					// A session under 100 s that did not fail with ETIMEDOUT switches the protocol
					// for this reconnect only; unlike runVpnThread, the choice is not saved.
					VpnUtility.sendEvent(context, "SwitchProtocol", protocol + " Err:" + statusMsg);
				}
				
				// Reconnects by calling itself, so each reconnect adds a frame to the worker's
				// stack until the session finally ends.
				this.establishTunnel(country, protocol);
	
				return;
			}//
		} // 01. A new VPN tunnel is ready to be used or no Internet access.
		else
		{
			setState(0, "No Internet access", null);
			VpnUtility.logInfo("VpnManager", "establishVpnTunnel -> No Internet! ");
		}
		
	}

	private void recordUsage(long bytesSent, long bytesReceived, long tunnelLen, String protocol, String statusMsg)
	{
		try
		{
			int appTotalUsageCounter = settings.getInt("AppTotalUsageCounter", 0);
			
			long totalBytesSent = settings.getLong("totalBytesSent", 0) + bytesSent;
			long totalBytesReceived = settings.getLong("totalBytesReceived", 0) + bytesReceived;
			long totalConnectionCount = settings.getLong("totalConnectionCount", 0) + 1;
			// Running mean: with a saved average of 60000 ms over 4 connections and a new 120000
			// ms session, (60000*4 + 120000) / 5 = 72000, truncated by long division.
			long avgConnectionLen = (settings.getLong("avgConnectionLen", 0) * (totalConnectionCount - 1) + tunnelLen) / totalConnectionCount;
			
			settings.putString("totalBytesSent", String.valueOf(totalBytesSent));
			settings.putString("totalBytesReceived", String.valueOf(totalBytesReceived));
			settings.putString("avgConnectionLen", String.valueOf(avgConnectionLen));
			settings.putString("totalConnectionCount", String.valueOf(totalConnectionCount));
			
			// Usage, traffic and duration are sent as bucket labels, not raw values.
			String appTotalUsageCounterStr = VpnUtility.bucketCount(appTotalUsageCounter);
			String trafficUsageStr = VpnUtility.bucketTraffic(bytesSent, bytesReceived);
			String connLenStr = VpnUtility.bucketDuration(tunnelLen);
			
			VpnUtility.sendEvent(context, "App Usage", appTotalUsageCounterStr);							
			VpnUtility.sendEvent(context, "Data Usage", trafficUsageStr);
			VpnUtility.sendEvent(context, "Connection Time", connLenStr);

			// Short sessions get an extra event that names the protocol and error, unless the
			// session was ended on purpose.
			if(connLenStr.equalsIgnoreCase("0-2MIN") && statusMsg.indexOf("Connection should be closed ASAP") == -1)
			{
				connLenStr += " (" + protocol + "|" + statusMsg + ")";
				VpnUtility.sendEvent(context, "Connection Time Details", connLenStr);
			}

			// Save Protocol as default if it lasted over 5 minutes and transferred over 2 MB!
			if(tunnelLen > 1000 * 60 * 5 && bytesSent + bytesReceived > 1024 * 1024 * 2 && !protocol.equalsIgnoreCase(settings.getString("defaultVpnProtocol", "UDP")))
			{
				// A session over 5 minutes (300000 ms) that moved more than 2097152 bytes makes
				// its protocol the default; for example 6 minutes and 3 MB over TCP while UDP is
				// saved.
				settings.putString("defaultVpnProtocol", protocol);
				VpnUtility.sendEvent(context, "SwitchProtocol_saveAsDefaults", protocol);
			}
																				
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
	}
	
	private VpnTunnel tryTunnels(String country, String protocol)
	{
		// Returned unchanged when there are no servers for the country or the session is cancelled
		// before the first try.
		VpnTunnel tunnel = new VpnTunnel();
		tunnel.setStatusMessage("No Tunnel available");
		
		try
		{
			// One attempt per listed server; which server each attempt gets is decided by
			// selectServer.
			int maxRetry = serverList.getServers(country).size();
			ServerEntry en;
			
			int failedTry = 0, fullServerCnt = 0;
			for(int i = 0; i < maxRetry && !this.stopped && runState == 1; i++)
			{
				en = serverList.selectServer(country);
				
				tunnel = startTunnel(en, protocol);
				
				if(!tunnel.hasFailed()) // Success!
				{
					VpnUtility.logInfo("VpnManager", "establishVpnTunnel -> Success: " + en.address + " " + protocol);

					// Success and failure are reported back so ConnectionManager can rank servers
					// for later selections.
					serverList.markSuccess(en);
					
					break;

				}
				else
				{
					VpnUtility.logInfo("VpnManager", "establishVpnTunnel -> Error: " + en.address + " " + protocol);

					serverList.markError(en);
																					
					// A short pause between attempts; an interrupt from stopVpnThread throws here
					// and lands in the catch below.
					Thread.sleep(100);
										
					// failedTry counts generic failures in a row; the recognised server or local
					// messages reset it, and "full" replies are also counted separately.
					if(tunnel.getStatusMessage() == null)
						failedTry++;
					else
					{
						String tmpErr = tunnel.getStatusMessage();
						if(tmpErr.indexOf("Cannot protect the tunnel") > -1 || tmpErr.indexOf("Connection should be closed ASAP") > -1 ||
								 tmpErr.indexOf("Server wants us to disconnect!") > -1 || tmpErr.indexOf("Server wants us to reconnect!") > -1 ||
								 tmpErr.indexOf("Server rejected our password!") > -1 || tmpErr.indexOf("This Server is full!") > -1)
						{
							if(tunnel.getStatusMessage().indexOf("This Server is full!") > -1)
							{
								fullServerCnt++;
								failedTry = 0;
							}
							else
							{
								failedTry = 0;
							}
						}
						else
						{
							failedTry++;
						}
					}
						
					// The 16th generic failure in a row stops the search and saves the opposite
					// protocol for the next connect.
					if(failedTry > 15)
					{
						tunnel.setStatusMessage("Unable to establish a secure connection!");
						
						settings.putString("defaultVpnProtocol", (protocol.equalsIgnoreCase("UDP")) ? "TCP" : "UDP");

						VpnUtility.sendEvent(context, "UnableToEstablishVpnTunnel", 
								VpnUtility.getCountryCode(context) + " " + protocol + " Err:" + tunnel.getStatusMessage());
						
						break;
	
					}// Unable to establish a secure connection

				}// Failed!
				
			}// Loop until max times

			// When 9 of 10 servers answered "full", 9 > 8.0 and the status becomes "This Server is
			// full!" whatever the last error was.
			if(tunnel.hasFailed())
			{
				// If we get "This Server is full!" from almost all servers, we note in our FullServerCnt counter
				if(fullServerCnt > maxRetry * 0.8)
					tunnel.setStatusMessage("This Server is full!");

				// Report error if we are to return a failedTunnel
				VpnUtility.sendEvent(context, "UnableToEstablishVpnTunnel", tunnel.getStatusMessage());
			}
				
		}catch(Exception ex)
		{
			// Exceptions such as a failing getServers become the status message of the tunnel
			// being returned.
			tunnel.setStatusMessage(ex.getMessage()); 										
			VpnUtility.getExceptionMessage(ex);
		}

		return tunnel;
	}

	// Use UDP protocol to connect if its available. Otherwise, try TCP protocol.
	private VpnTunnel startTunnel(ServerEntry en, String protocol)
	{
		// The placeholder status stays if the session is cancelled before opening a channel.
		VpnTunnel tunnel = new VpnTunnel();
		tunnel.setStatusMessage("No Tunnel available");
		
		try
		{
			// Protocol, Address, and port are decided by the en.
			VpnUtility.logInfo("VpnManager", "startVpnTunnel -> " + en.address + ":" + String.valueOf(en.configPort) + " " + protocol);

			// Address of the server's VPN port.
			InetSocketAddress inetSocketAddress = new InetSocketAddress(en.address, en.vpnPort);
			
			// Checked after the address is built so that cancelling before any channel is opened
			// returns the placeholder without sending a login.
			if(this.stopped || runState != 1)
				return tunnel;
			
			// Protect the tunnel before.
			if(!tunnel.openAndProtect(vpnService, protocol))
				throw new IllegalStateException("Cannot protect the tunnel");

			// Authenticate and configure the virtual network interface.
			tunnel.setBlocking(false);
			// The channel is non-blocking, so awaitServerResponse must poll read() for the reply.
			tunnel.connect(inetSocketAddress);
						
			// Returns the same tunnel, now holding the interface descriptor if the reply was
			// CONFIG.
			tunnel = awaitServerResponse(tunnel);
						
			tunnel.setServerInfo(en);
			
			VpnUtility.sendEvent(context, "EstablishVpnTunnel", protocol);
			
		}
		catch (Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);

			// String.valueOf turns a null message into the text "null" so the substring checks
			// below cannot throw.
			String msg = String.valueOf(ex.getMessage());
			tunnel.setStatusMessage(msg);
			// Closes the failed channels before any retry opens new ones.
			tunnel.closeChannels();

			// A UDP failure retries once over TCP unless the message is one of the server or
			// cancel messages; a TCP failure does not retry.
			if(protocol.equalsIgnoreCase("UDP") && ex != null && 
					(msg.indexOf("Cannot protect the tunnel") == -1 && msg.indexOf("Connection should be closed ASAP") == -1 &&
						msg.indexOf("Server wants us to disconnect!") == -1 && msg.indexOf("Server wants us to reconnect!") == -1 &&
						msg.indexOf("Server rejected our password!") == -1 && msg.indexOf("This Server is full!") == -1) ) // Do not retry for some exceptions.
			{
				VpnUtility.logDebug("VpnManager", "Try TCP protocol");
				tunnel = startTunnel(en, "TCP");
			}
			
		}

		return tunnel;
	}

	private VpnTunnel awaitServerResponse(VpnTunnel tunnel) throws Exception
	{
		// Clears the descriptor so that the first CONFIG reply builds a new interface.
		tunnel.setTunnelFd((ParcelFileDescriptor)null);

		// The login is written three times over the channel.
		sendLogin(tunnel, 3);

		// Wait for the server to send its configuration information, or timeout.
		// The timeout should be fairly short as the user is waiting on this.
		for(int i = 0; i < 50; ++i)
		{
			// Throws the "ASAP" message, which stops the UDP-to-TCP retry and resets the failure
			// count in tryTunnels.
			if(this.stopped || runState != 1)
				throw new IllegalStateException("Connection should be closed ASAP");

			// Fifty polls of 100 ms give the server about 5 s to reply.
			Thread.sleep(100);
			
			byte[] packet = tunnel.read();

			// Data packets that arrive before the first control message are discarded.
			if(packet.length > 0)
			{
				if(isControlMessage(packet) == true)
				{
					// If we have somehow received a response from the server, we may start establishing the secured tunnel!
					return handleControlMessage(tunnel, packet, packet.length);
				}
			}
			
		}// Wait for the server to send its configuration information, or timeout.

		// Also thrown when only data packets arrived within the 5 s.
		throw new IllegalStateException("Connection timed out");
	}

	private VpnTunnel configureInterface(VpnTunnel tunnel, JSONObject json) throws Exception
	{
		boolean changedState = false;
		
		// A CONFIG for a tunnel that already has an interface is ignored.
		if (tunnel.getTunnelFd() == null)
		{
			String localeLang = Locale.getDefault().toString();
			Locale previousLocale = Locale.getDefault();
			VpnService.Builder builder = vpnService.new Builder();

			try
			{
				// Use English locale while building the interface for Persian and Arabic locales.
				if(localeLang.indexOf("fa_") > -1 || localeLang.indexOf("ar_") > -1)
				{
					// The locale is changed only for the Builder calls and restored on both the
					// error path and after establish().
					Locale.setDefault(new Locale("en"));
					changedState = true;
				}

				// Any reply other than CONFIG, or any malformed field, is reported as "Error in
				// server's response".
				if (!json.getString("key").equalsIgnoreCase("CONFIG")) { throw new IllegalArgumentException("Error in server's response"); }

				if(json.has("mtu"))
					builder.setMtu(Short.parseShort(json.getString("mtu")));

				if(json.has("address"))
					builder.addAddress(json.getString("address").split(",")[0], Integer.parseInt(json.getString("address").split(",")[1]));

				if(json.has("route"))
					builder.addRoute(json.getString("route").split(",")[0], Integer.parseInt(json.getString("route").split(",")[1]));
				
				// Both DNS servers are fixed here and do not come from the server's reply.
				builder.addDnsServer("8.8.8.8");
				builder.addDnsServer("8.8.4.4");
				
			}
			catch (Exception ex)
			{
				VpnUtility.getExceptionMessage(ex);
				if(changedState == true)
					Locale.setDefault(previousLocale);
				throw new IllegalArgumentException("Error in server's response");
			}

			// The descriptor from establish() is the TUN device that handleTunnel reads from and
			// writes to.
			tunnel.setTunnelFd(
				builder
					.setSession(sessionName)
					.setConfigureIntent(configIntent)
					.establish());

			// Restore the previous locale
			if(changedState == true)
				Locale.setDefault(previousLocale);

			// Called after the new descriptor is set.
			tunnel.reset();

			VpnUtility.logInfo("VpnManager", "New interface: " + json.toString());

		}// Configure the TUN and get the interface.

		return tunnel;

	}

	private void handleTunnel(VpnTunnel tunnel)
	{
		long lastVerificationSent = (new Date().getTime());
		long lastDiagnosticMsg = (new Date().getTime());
		long lastPingSent = (new Date().getTime());
		
		// Defaults: a 15-minute screen-off threshold and 2 minutes without outbound traffic.
		long clientScreenOffTimeThreshold = settings.getLong("clientScreenOffTimeThreshold", 1000 * 60 * 15);
		long clientNoSendTimeThreshold = 	settings.getLong("clientNoSendTimeThreshold", 1000 * 60 * 2);

		int clientMaxInactivity = settings.getInt("clientMaxInactivity", 40000); 		// Sending for a long time while nothing is received
		int clientKarInactivity = settings.getInt("clientKarInactivity", 12000); 		// Send a ping after this long without receiving
		
		boolean reconnectWhenScreenOff = settings.getBoolean("reconnectWhenScreenIsOff", false);		// Do not reconnect when device is sleeping
		
		// Per-session byte limit, checked against bytesSent plus bytesReceived.
		long maxDownloadPerSession = settings.getLong("maxDownloadPerSession", 6291456000L);
				
        FileInputStream in = null;
        FileOutputStream out = null;
        int shouldSleep = 0;
        // Its sign records the mode: positive counts milliseconds spent waiting for a reply after
        // sending, negative counts milliseconds of full idleness.
        long sleepPeriod = 0; // > 0: sending without receiving, < 0: idle
		
        try
		{           
            in = new FileInputStream(tunnel.getTunnelFd().getFileDescriptor());
            out = new FileOutputStream(tunnel.getTunnelFd().getFileDescriptor());

    		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            
            // The loop ends when runState or stopped changes, or when a check below throws.
            while (!this.stopped && runState == 1)
            {
            	if(pm.isScreenOn())
            		lastScreenOnTime = (new Date().getTime());

            	// Assume an idle pass until a read or a write proves otherwise.
            	shouldSleep = 1;
            	
            	if(readTunnel(tunnel, in))
            	{
            		// A packet from the device was forwarded
            		shouldSleep = 0;

            		// An outbound packet starts the reply timer at 1 if it was idle or off, so the
            		// idle count restarts.
            		if(sleepPeriod < 1)
            			sleepPeriod = 1;
            	}

            	// Any inbound packet resets the reply timer and also delays the next ping.
            	if(writeTunnel(tunnel, out))
            	{
            		shouldSleep = 0;

            		// Restart countdown
            		if(sleepPeriod > 0)
                		sleepPeriod = 0;
            		
            		lastPingSent = (new Date().getTime());
            	}
            		            	
				// After 12 s (default) with nothing received, a ping is written twice to provoke a
				// reply.
				if((new Date().getTime()) - lastPingSent > clientKarInactivity)
				{
					sendPing(tunnel, 2);

					lastPingSent = (new Date().getTime());
				}

				// The status notification is refreshed about every 1.5 s.
				if((new Date().getTime()) - lastDiagnosticMsg > 1500)
				{
					lastDiagnosticMsg = (new Date().getTime());

					notifications.showStatusNotification(bytesSent, bytesReceived);
				}

				// A diagnostic log line is written about every 10 s.
				if((new Date().getTime()) - lastVerificationSent > 1000 * 10)
				{

					lastVerificationSent = (new Date().getTime());

					try
					{
						String statusMsg = "tx: " + String.valueOf(bytesSent);
				       		   statusMsg += " rx: " + String.valueOf(bytesReceived);
				       		   statusMsg += " tmr: " + String.valueOf(sleepPeriod);
				       		   statusMsg += " tsk: " + String.valueOf(runState);
				       		   statusMsg += " quit: " + String.valueOf(stopped);
				       		   statusMsg += " lstScrnOnTm: " + String.valueOf(lastScreenOnTime);
				       		   
				       		VpnUtility.logInfo("VpnManager", "handleVpnTunnel -> " + statusMsg);
					}
					catch(Exception err)
					{
						VpnUtility.logError("VpnManager", "Failed to create lastDiagnosticMsg.");
					}
				}

				if(sessionMonitor != null)
				{
					// Scanning runs on every pass so a blocked flow is caught even when readTunnel
					// dropped its packets.
					sessionMonitor.scanFlows();
					
					FlowRecord flow = sessionMonitor.getCurrent();
					if(flow != null && flow.reason.equalsIgnoreCase("NotApprovedSource"))
					{
						// Clearing runState before throwing makes establishTunnel end the session
						// instead of reconnecting.
						runState = 0;

						VpnUtility.logInfo("VpnManager", "Use of this application is not allowed!");

						throw new IllegalStateException("Use of this application is not allowed!");
					}
					else if(bytesSent + bytesReceived > maxDownloadPerSession)
					{
						runState = 0;

						VpnUtility.sendEvent(context, "TrafficThreshold-MaxDownloadReached", "Service");
						VpnUtility.logInfo("VpnManager", "Max download limit per application is reached!");
						throw new IllegalStateException("Max download limit per application is reached!");
					}
				}
				
            	// Only passes that moved no data sleep, so busy sessions are never slowed.
            	if(shouldSleep > 0)  // If we didn't send/receive any data, then we need to sleep for a while
            	{
            		Thread.sleep(100);
            		
            		// Trace: after one sent packet the timer is 1; 400 idle passes give 40001 >
            		// 40000, a timeout after about 40 s without a reply. From 0 the timer goes to
            		// -100 and keeps falling.
            		sleepPeriod += sleepPeriod > 0 ? 100 : -100;
            		
            		if(sleepPeriod > clientMaxInactivity) // If we are sending a lot but nothing is received, then we should reconnect
            		{
            			VpnUtility.logInfo("VpnManager", "We are sending for a long time but not receiving.");
            			
            			throw new IllegalStateException("Connection timed out");
            		}
            		else if(sleepPeriod < 0)
            		{
            			if(pm.isScreenOn())
            			{
            				// Do Nothing
            			}
            			else
            			{
    						// Time since the screen was last seen on.
    						long disconnectionTimeThreshold = (new Date().getTime()) - lastScreenOnTime;
                					
    						// With defaults, a screen off for 16 minutes and 2.5 minutes without
    						// outbound traffic ends the session, as does any screen-off period
    						// over 30 minutes.
    						if((disconnectionTimeThreshold > clientScreenOffTimeThreshold && -1 * sleepPeriod > clientNoSendTimeThreshold) ||
    								disconnectionTimeThreshold > 2 * clientScreenOffTimeThreshold)
    						{
    							VpnUtility.logInfo("VpnManager", "The device & connection have been idling for some time.");
    							
    							runState = 0;
    							
        						throw new IllegalStateException("Connection timed out");

    						}
    						
            			}

            		}
            	}

            }

            // Reached only when the loop ends normally; the server is told once before the session
            // closes.
            sendLogout(tunnel, 1);

			// The loop was left because we were asked to disconnect.
			throw new IllegalStateException("Connection should be closed ASAP");
			
		}
		catch (Exception ex)
		{
        	String msg = ex.getMessage();
        	
        	// With reconnecting on screen-off disabled, any error after the screen has been off
        	// for half the threshold (7.5 minutes by default) becomes a final timeout.
        	if(reconnectWhenScreenOff == false && runState == 1)
        	{
        		if((new Date().getTime()) - lastScreenOnTime > clientScreenOffTimeThreshold / 2)
        		{
        			runState = 0;
        		
        			msg="Connection timed out";

        			VpnUtility.logInfo("VpnManager", "Do not reconnect if screen has been off for some time.");
        		}
        		
        	}
            
        	// establishTunnel reads this message to pick the notification and decide whether to
        	// reconnect.
        	tunnel.setStatusMessage(msg);

            VpnUtility.getExceptionMessage(ex);
		}
		finally
		{
			// The streams are closed in separate try blocks so one failing close does not skip the
			// other.
			tunnel.closeChannels();
			
			try{ in.close(); }catch(Exception exi){}
			try{ out.close(); }catch(Exception exi){}			   

		}

	}

	private boolean readTunnel(VpnTunnel tunnel, FileInputStream vpnIn) throws Exception
	{
		boolean timesToRead = true;
		int length;

        try
        {
        	// 10240 bytes per read; one read returns one packet from the TUN device.
        	byte[] packet = new byte[10240];

			length = vpnIn.read(packet);

	        if (length > 0)
	        {		
	        	byte[] forwardPacket = Arrays.copyOf(packet, length);

				if(sessionMonitor != null)
				{
					// Verdict 1 blocks the app and ends the session; 2 drops the packet but still
					// counts as activity, and it is not added to bytesSent.
					int verdict = sessionMonitor.inspect(forwardPacket);
					if(verdict == 1)
					{
						runState = 0;

						throw new IllegalStateException("Use of this application is not allowed!");
						
					}
					else if(verdict == 2)
						return timesToRead;
					
				}
				
	            // Write the outgoing packet to the tunnel.
	        	tunnel.write(forwardPacket);

	        	bytesSent += forwardPacket.length;

	        }
	        else
	        {
	        	// No packet was read, so handleTunnel may treat this pass as idle.
	        	timesToRead = false;
	        }

        }
        catch (SocketException ex)
        {
        	String errMsg = (ex == null)? "" : ex.getMessage();
        	
    		// 00. java.net.SocketException: sendto failed: EMSGSIZE (Message too long)
    		// 00. java.net.SocketException: write failed: EINVAL (Invalid argument)
    		if (errMsg.indexOf("EMSGSIZE") > 0 || errMsg.indexOf("EINVAL") > 0)
    		{
    			// An oversized or invalid packet is logged and dropped, and the session continues;
    			// other socket errors end it.
    			timesToRead = false;
    			
    			VpnUtility.logError("VpnManager", errMsg);

    		} // EMSGSIZE
    		else
        	{
    			throw ex;
        	}
        	
        }

        return timesToRead;
	}

	private boolean writeTunnel(VpnTunnel tunnel, FileOutputStream vpnOut) throws Exception
	{
        boolean readFlag = false;
        byte[] packet;
        int i = 0;

        try
        {
			packet = tunnel.read();

			// Over TCP up to three packets are taken per call, so reads from the device are not
			// starved; the result reflects the last packet only.
			if (tunnel.isUdp() == false) // TCP
			{
                while (packet.length > 0 && !this.stopped && runState == 1)
                {
                	readFlag = writePacket(tunnel, vpnOut, packet, packet.length);

                	i++;

                	if(i > 2)
                		break;

                	packet = tunnel.read();
                }

			}
			else // UDP
			{
				// Over UDP one datagram is taken per call.
				if (packet.length > 0)
				{
					readFlag = writePacket(tunnel, vpnOut, packet, packet.length);
				}

			}// UDP

    	}
        catch (SocketException ex)
        {
        	String errMsg = (ex == null)? "" : ex.getMessage();
        	
    		// 00. java.net.SocketException: sendto failed: EMSGSIZE (Message too long)
    		// 00. java.net.SocketException: write failed: EINVAL (Invalid argument)
    		if (errMsg.indexOf("EMSGSIZE") > 0 || errMsg.indexOf("EINVAL") > 0)
    		{
    			readFlag = false;
    			VpnUtility.logError("VpnManager", errMsg);

    		} // EMSGSIZE
    		else
        	{
    			throw ex;
        	}
        }

        return readFlag;
	}

	private boolean writePacket(VpnTunnel tunnel, FileOutputStream vpnOut, byte[] packet, int length) throws Exception
	{
        boolean readFlag = false;

		if (length > 0)
		{
			// Counted before the type check, so control messages also add to bytesReceived.
			bytesReceived += length;
			
			if (isControlMessage(packet) == false) // it's not a ctrl msg!
			{
				// Data packets are recorded by the monitor before they are written to the TUN
				// device.
				if(sessionMonitor != null)
					sessionMonitor.recordPacket(packet);
				
				// Server is routing internet traffic to clients now
				vpnOut.write(packet);

				readFlag = true;

			}
			else // Control Message
			{
				// See if it's control message and handle it accordingly
				handleControlMessage(tunnel, packet, length);

				// Control messages count as activity too, so a server ping resets the reply timer.
				readFlag = true;
			}

		}

		return readFlag;
	}

	private VpnTunnel handleControlMessage(VpnTunnel tunnel, byte[] msg, int msgLength) throws Exception
	{
		// Skips the leading zero marker byte and trims the rest to text.
		String ctrlMsg = new String(msg, 1, msgLength - 1).trim();

		if(encryptKey.length() > 0)
		{
			// Decrypt and then Check
			try
			{
				// The decrypted text is used only if it is JSON with a "key"; otherwise the raw
				// text is parsed as it stands.
				String decryptedCtrlMsg = VpnUtility.decryptString(encryptKey, ctrlMsg);
				
				if(decryptedCtrlMsg != null && decryptedCtrlMsg.length() > 0)
				{
					if(!new JSONObject(decryptedCtrlMsg).has("key"))
						throw new Exception();
				}
				else
					decryptedCtrlMsg = ctrlMsg;
				
				ctrlMsg = decryptedCtrlMsg;
			}
			catch(Exception exp){ VpnUtility.logInfo("VpnManager", "ctrlMsg not encrypted or invalid!"); }
			
		}// Key is provided

		VpnUtility.logInfo("VpnManager", "handleCtrlMsg: " + ctrlMsg);
        					
		// Unparseable text throws JSONException to the caller, which ends the session or the login
		// attempt.
		JSONObject json = new JSONObject(ctrlMsg);
		String key 		= json.getString("key");
		
		if (key.equalsIgnoreCase("CONFIG") == true) // Control message is for the interface.
		{
			tunnel = configureInterface(tunnel, json);
		}
		else if (key.equalsIgnoreCase("PING") == true)  // Server asks for a keep-alive response.
		{
			// The answer to the server's PING is written twice.
			sendKeepAlive(tunnel, 2);
		}
		else if (key.equalsIgnoreCase("OK") == true)
		{
			// Keep-alive response; nothing to do.
		}
		else if (key.equalsIgnoreCase("LOGOUT") == true)
		{
			// The server commands below end the session with messages that tryTunnels, startTunnel
			// and establishTunnel match by substring.
			throw new InterruptedException("Server wants us to disconnect!");
		}
		else if (key.equalsIgnoreCase("RECONNECT") == true)
		{
			throw new InterruptedException("Server wants us to reconnect!");
		}
		else if (key.equalsIgnoreCase("INVALIDLOGIN") == true)
		{
			throw new InterruptedException("Server rejected our password!");
		}
		else if (key.equalsIgnoreCase("FULL") == true)
		{
			throw new InterruptedException("This Server is full!");
		}

		return tunnel;
	}

	private void sendLogin(VpnTunnel tunnel, int wrtRetry) throws Exception
	{
		DeviceInfo info = new DeviceInfo(context, settings);
		
		JSONObject json = new JSONObject();
	       		json.put("key", "LOGIN");
	       		// Password and device id come from settings and default to empty strings.
	       		json.put("password", settings.getString("vpnPassword", ""));
	       		json.put("uuid", settings.getString("DeviceUniqueId", ""));
	       		json.put(keyName, keyValue);
	       		json.put("deviceInfo", info.toJSONObject());
	       		
		// The tunnel's secret is sent only when it is non-empty.
		if(tunnel.getKeyText().length() > 0)
	    	json.put("secret", tunnel.getKeyText());
	    
		String ctrlMsg = json.toString();
		
		// Only the label is logged; the login body with the password is not.
		VpnUtility.logInfo("VpnManager", "LoginRequest: ");
		
		sendBytes(tunnel, ctrlMsg.getBytes(), wrtRetry);

	}

	private void sendKeepAlive(VpnTunnel tunnel, int wrtRetry) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put(keyName, keyValue);
		json.put("key", "OK");
		json.put(keyName, keyValue);

		String ctrlMsg = json.toString();
	    
		VpnUtility.logInfo("VpnManager", "sendKeepAliveResponse: " + ctrlMsg);
		
		sendBytes(tunnel, ctrlMsg.getBytes(), wrtRetry);

	}

	private void sendPing(VpnTunnel tunnel, int wrtRetry) throws Exception
	{
		
		JSONObject json = new JSONObject();
			json.put(keyName, keyValue);
       		json.put("key", "PING");
       		json.put(keyName, keyValue);
		
		String pingCtrlMsg = json.toString();
		
		VpnUtility.logInfo("VpnManager", "sendKeepAliveRequest: " + pingCtrlMsg);

		sendBytes(tunnel, pingCtrlMsg.getBytes(), wrtRetry);

	}

	private void sendLogout(VpnTunnel tunnel, int wrtRetry) throws Exception
	{
		
		JSONObject json = new JSONObject();
			json.put(keyName, keyValue);
       		json.put("key", "LOGOUT");
       		json.put(keyName, keyValue);
		
		String ctrlMsg = json.toString();
		
		VpnUtility.logInfo("VpnManager", "sendDisconnectNotification: " + ctrlMsg);

		sendBytes(tunnel, ctrlMsg.getBytes(), wrtRetry);
		
	}

	private void sendBytes(VpnTunnel tunnel, byte[] content, int wrtRetry) throws Exception
	{
		ByteBuffer buffer = null;
		byte[] outPacket = content;
		
		if(encryptKey.length() > 0)
		{
			// The encrypted form is the key text followed by the ciphertext, turned into bytes.
			outPacket = (encryptKey + VpnUtility.encryptBytes(encryptKey, content)).getBytes();
		}
		
		// Control messages are prefixed with a zero byte.
		buffer = ByteBuffer.allocate(1 + outPacket.length);
		// The leading zero byte marks the packet as control; flip prepares the buffer for reading.
		buffer.put((byte)0).put(outPacket).flip();

		// Every copy counts toward bytesSent: a 50-byte payload sent 3 times adds 153 bytes.
		for(int i = 0; i < wrtRetry; i++)
		{
			bytesSent += 1 + outPacket.length;

			buffer.position(0);
			// array() returns the whole backing array, exactly 1 plus the payload length, so the
			// write sends the full message each time.
			tunnel.write(buffer.array());
		}

		buffer.clear();
	}

	private boolean isControlMessage(byte[] msg)
	{
		boolean isControlMsg = false;
		
		try
		{
			// IP packets begin with a version nibble of 4 or 6, so a leading zero byte cannot be
			// mistaken for data traffic.
			if(msg != null && msg.length > 0 && msg[0] == 0)
				isControlMsg = true;
			
		}catch(Exception ex){
			
			VpnUtility.getExceptionMessage(ex);
		}
		
		return isControlMsg;
	}
	
}// End Of The Main Class

/*
 * Contacts the app's servers over plain HTTP to fetch an encrypted configuration, check whether a
 * traffic source is approved, or send a test message. Each public method first checks for
 * settings, a server provider and an active network. The looping methods then ask
 * ConnectionManager.selectServer for one server per attempt until one answers, cancel() is called,
 * or the attempt count reaches the size of the server list. Values from a fetched configuration
 * are written into the shared SettingManager, including the "configPassword" that keys later
 * encrypted requests, and may trigger broadcasts to the UI. Failures come back as integer codes or
 * empty strings instead of exceptions.
 */
package net.weltarix.vpn.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.BaseActivity;

public class SupportService {

	/**
	 * Read by the loops in updateConfig and getTrafficSourceApprovalState only between attempts,
	 * so cancel() never interrupts a request already in flight; it only stops further servers from
	 * being tried.
	 */
	private boolean cancelled = false;
	
	/**
	 * Used for the connectivity check, for UI broadcasts and for VpnUtility.sendEvent.
	 */
	private Context context;
	/**
	 * Settings store that both supplies the encryption password and receives every configuration
	 * value a server returns.
	 */
	private SettingManager settings;
	private ConnectionManager serverProvider;
	
	/**
	 * Created once per instance, so every config request from this object uses the same URL path
	 * segment and the same password suffix in requestConfig.
	 */
	String pathSegment = VpnUtility.randomAlphanumericUpTo(15);
	String token = VpnUtility.randomLetters(10);
	
	
	/**
	 * Null settings or serverProvider are accepted here; the public methods then return early with
	 * their failure value instead of throwing.
	 */
	public SupportService(Context context, SettingManager settings, ConnectionManager serverProvider) {
		this.cancelled = false;
		this.context = context;
		this.settings = settings;
		this.serverProvider = serverProvider;
	}
	
	
	/**
	 * Only sets the flag; the caller still has to wait for the current attempt to end.
	 */
	public void cancel() {
		this.cancelled = true;
	}
	
	
	/**
	 * Returns 0 when offline, 1 when a dependency is missing, the list is empty or an unexpected
	 * exception occurs, 2 when every attempt failed, 3 when a server returned a usable
	 * configuration, 4 when defaults were applied after many failures, and 5 when the server
	 * refused the client through allowedToConnect.
	 */
	public int updateConfig(String countryCode) {
		int result = 0;
		
		try {
			
			VpnUtility.logInfo("SupportService", "updateConfig -> starting");
			
			if (settings == null || serverProvider == null) return 1;
			if (hasInternetAccess() == false) return 0;
			
			VpnUtility.logInfo("SupportService", "updateConfig -> hasInternetAccess");
			
			// Set before the loop so that an empty server list, which skips the loop, still
			// returns 1.
			result = 1;
			// The count is read once and only bounds the number of attempts; selectServer chooses
			// which server each attempt uses.
			int serversCount = serverProvider.getServers(countryCode).size();
			
			for (int i = 0; i < serversCount && cancelled == false; i++) {
				
				ServerEntry server = serverProvider.selectServer(countryCode);
				
				if (requestConfig(server)) {
					VpnUtility.logInfo("SupportService", "updateConfig -> Success: " + server.address);
					return 3;
				}
				else {
					VpnUtility.logInfo("SupportService", "updateConfig -> Error: " + server.address);
					// Only this method reports failed servers to the provider; the approval check
					// does not.
					serverProvider.markError(server);
				}
				
				// Too many failed servers: assume a firewall and fall back to default settings
				if (i > 10) {
					VpnUtility.logInfo("SupportService", "updateConfig -> Pretend success: " + server.address);
					// Reached on the twelfth failed attempt (i = 11), so it needs a list of at
					// least 12 servers; with fewer, every server fails without this branch and the
					// method returns 2.
					result = 4;
					applyDefaultSettings();
					VpnUtility.sendEvent(this.context, "PotentialFirewall_10", "Pretend success");
					return result;
				}
				
				// Set only after a failed attempt that did not trigger the fallback; with 5
				// servers all failing, i runs from 0 to 4 and the method returns 2.
				result = 2;
			}
		} 
		
		catch (Exception e) {
			// requestConfig rethrows IllegalAccessException only when a decrypted response has
			// allowedToConnect set to false; every other exception maps to 1, even after some
			// servers were already tried.
			if (e instanceof IllegalAccessException)
				result = 5;
			else {
				VpnUtility.getExceptionMessage(e);
				result = 1;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns "Approved" or "NotApproved" from the first server that answers with status 200, or
	 * an empty string if none does, if offline, or if a dependency is missing. The fixed "ALL"
	 * code is passed as the country for both the count and the selection.
	 */
	public String getTrafficSourceApprovalState(String source) {
		String state = "";
		
		try {
			
			VpnUtility.logInfo("SupportService", "getTrafficSourceApprovalState -> starting");
			
			if (settings == null || serverProvider == null || hasInternetAccess() == false) return state;
			
			VpnUtility.logInfo("SupportService", "getTrafficSourceApprovalState -> hasInternetAccess");
			
			int serversCount = serverProvider.getServers("ALL").size();
			
			for (int i = 0; i < serversCount && cancelled == false; i++) {
				
				ServerEntry server = serverProvider.selectServer("ALL");
				
				String result = doGetTrafficSourceApprovalState(server, source);
				
				// An empty result means the server failed or did not answer 200, so the loop moves
				// on to the next server.
				if (result.length() > 0) {
					VpnUtility.logInfo("SupportService", "getTrafficSourceApprovalState -> Success: " + server.address);
					return result;
				}
				else {
					VpnUtility.logInfo("SupportService", "getTrafficSourceApprovalState -> Error: " + server.address);
				}
			}
		} 
		
		catch (Exception e) {
			VpnUtility.getExceptionMessage(e);
		}
		
		return state;
	}
	
	
	/**
	 * Tries only the given server, with no loop and no cancel check. Returns 0 when offline, 1
	 * when a dependency is missing or an exception escapes, 3 when the server answered 200 and 2
	 * otherwise.
	 */
	public int sendPingToServer(ServerEntry server) {
		int result = 1;
		
		try {
			
			VpnUtility.logInfo("SupportService", "sendPingToServer -> starting");
			
			if (settings == null || serverProvider == null) return result;
			if (hasInternetAccess() == false) return 0;
			
			VpnUtility.logInfo("SupportService", "sendPingToServer -> hasInternetAccess");
			
			if (doSendTestMessage(server, "HI")) {
				VpnUtility.logInfo("SupportService", "sendPingToServer -> Success: " + server.address);
				result = 3;
			}
			
			else {
				VpnUtility.logInfo("SupportService", "sendPingToServer -> Error: " + server.address);
				result = 2;
			}
		} 
		
		catch (Exception e) {
			VpnUtility.getExceptionMessage(e);
		}
		
		return result;
	}
	
	
	/**
	 * Checks only that the active network reports itself connected. getActiveNetworkInfo returns
	 * null when there is no active network, which counts as no access.
	 */
	private boolean hasInternetAccess() {
		
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		
	    return info != null && info.isConnected();
	}
	
	
	/**
	 * Returns true only when a 200 response decrypts to JSON and allowedToConnect is not false.
	 * Any other exception is logged and yields false, so the caller marks the server as failed.
	 */
	private boolean requestConfig(ServerEntry server) throws IllegalAccessException {
	
		boolean configured = false;
			
		try {		
			String url = "http://" + server.address + ":" + String.valueOf(server.configPort) + "/" + pathSegment + "/";
			VpnUtility.logInfo("SupportService", "updateConfig -> connecting " + url);
			
			String password = settings.getString("configPassword", "");
			// The key is the stored password followed by the same segment used in the URL: stored
			// "pw" with segment "abc" gives "pwabc". The approval check uses the stored password
			// alone.
			password = password + pathSegment;
			
			HttpParams httpParams = new BasicHttpParams();
			// A 2 s connect timeout and a 5 s read timeout; the other requests wait only 1.5 s for
			// a reply.
			HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);	
			
			// A new DeviceInfo is serialized and encrypted on every attempt.
			String body = getDeviceInfo().toJsonString();
			String encryptedBody = VpnUtility.encryptString(password, body);
			
			httpPost.setEntity(new StringEntity(encryptedBody, "UTF8"));
			HttpResponse response = client.execute(httpPost);
		
			if (response != null) {
				
				int status = response.getStatusLine().getStatusCode();
				
				VpnUtility.logInfo("SupportService", "getStatusCode " + String.valueOf(status));
			
				// The body is read before the connection manager is shut down, because shutting
				// down releases the connection the entity streams from.
				String responseBody = EntityUtils.toString(response.getEntity());
				client.getConnectionManager().shutdown();
				
				if (status == 200) {
					
					String decrypted = VpnUtility.decryptString(password, responseBody);
					// An empty decryption is treated as a reply that did not come from a
					// configured server. The raw body is sent as an event and the attempt counts
					// as failed.
					if (decrypted.length() == 0) {
						
						// Response could not be decrypted, report the raw content
						VpnUtility.sendEvent(this.context, "PotentialFirewall", responseBody);
						return configured;
					}
					
					JSONObject object = new JSONObject(decrypted);
					
					// Each key present in the reply is stored as a string, overwriting the old
					// value. Absent keys keep their previous values. A new configPassword here
					// changes the key for the next request.
					if (object.has("vpnPassword"))
						settings.putString("vpnPassword", object.get("vpnPassword").toString());
					
					if (object.has("configPassword"))
						settings.putString("configPassword", object.get("configPassword").toString());
					
					if (object.has("clientMaxInactivity"))
						settings.putString("clientMaxInactivity", object.get("clientMaxInactivity").toString());
					
					if (object.has("clientKarInactivity"))
						settings.putString("clientKarInactivity", object.get("clientKarInactivity").toString());
					
					if (object.has("clientUpgradeLink"))
						settings.putString("clientUpgradeLink", object.get("clientUpgradeLink").toString());
					
					if (object.has("clientNoSendTimeThreshold"))
						settings.putString("clientNoSendTimeThreshold", object.get("clientNoSendTimeThreshold").toString());
					
					if (object.has("clientScreenOffTimeThreshold"))
						settings.putString("clientScreenOffTimeThreshold", object.get("clientScreenOffTimeThreshold").toString());
					
					if (object.has("requestUpgrade"))
						settings.putString("requestUpgrade", object.get("requestUpgrade").toString());
					
					if (object.has("SponsorsListEnabled"))
						settings.putString("SponsorsListEnabled", object.get("SponsorsListEnabled").toString());

					if (object.has("BackKeyAdsEnabled"))
						settings.putString("BackKeyAdsEnabled", object.get("BackKeyAdsEnabled").toString());
					
					if (object.has("ShowBackKeyAdsFrequency"))
						settings.putString("ShowBackKeyAdsFrequency", object.get("ShowBackKeyAdsFrequency").toString());
					
					if (object.has("BackKeyAdsRepeatFrequency"))
						settings.putString("BackKeyAdsRepeatFrequency", object.get("BackKeyAdsRepeatFrequency").toString());
					
					if (object.has("ShareRepeatFrequency"))
						settings.putString("ShareRepeatFrequency", object.get("ShareRepeatFrequency").toString());
					
					if (object.has("DonateRepeatFrequency"))
						settings.putString("DonateRepeatFrequency", object.get("DonateRepeatFrequency").toString());
					
					if (object.has("reconnectWhenScreenIsOff"))
						settings.putString("reconnectWhenScreenIsOff", object.get("reconnectWhenScreenIsOff").toString());
					
					if (object.has("performSpeedTest"))
						settings.putString("performSpeedTest", object.get("performSpeedTest").toString());
					
					if (object.has("maxDownloadPerSession"))
						settings.putString("maxDownloadPerSession", object.get("maxDownloadPerSession").toString());
					
					if (object.has("NotApprovedSourceThreshold"))
						settings.putString("NotApprovedSourceThreshold", object.get("NotApprovedSourceThreshold").toString());
					
					if (object.has("TcpAllowed"))
						settings.putString("TcpAllowed", object.get("TcpAllowed").toString());
					
					if (object.has("BitTorrentAllowed"))
						settings.putString("BitTorrentAllowed", object.get("BitTorrentAllowed").toString());
					
					if (object.has("PostConnectAdsAllowed"))
						settings.putString("PostConnectAdsAllowed", object.get("PostConnectAdsAllowed").toString());
					
					if (object.has("FaceBookAllowed"))
						settings.putString("FaceBookAllowed", object.get("FaceBookAllowed").toString());
					
					if (object.has("AvocarrotAllowed"))
						settings.putString("AvocarrotAllowed", object.get("AvocarrotAllowed").toString());
					
					if (object.has("StartAppAllowed"))
						settings.putString("StartAppAllowed", object.get("StartAppAllowed").toString());
					
					if (object.has("AdMobAllowed"))
						settings.putString("AdMobAllowed", object.get("AdMobAllowed").toString());
					
					if (object.has("MobFoxAllowed"))
						settings.putString("MobFoxAllowed", object.get("MobFoxAllowed").toString());
					
					if (object.has("InmobiAllowed"))
						settings.putString("InmobiAllowed", object.get("InmobiAllowed").toString());
					
					if (object.has("ForceOnExitAds"))
						settings.putString("ForceOnExitAds", object.get("ForceOnExitAds").toString());
					
					if (object.has("HeyZapAllowed"))
						settings.putString("HeyZapAllowed", object.get("HeyZapAllowed").toString());
					
					if (object.has("MoPubAllowedPre"))
						settings.putString("MoPubAllowedPre", object.get("MoPubAllowedPre").toString());
					
					if (object.has("MoPubAllowedPost"))
						settings.putString("MoPubAllowedPost", object.get("MoPubAllowedPost").toString());
					
					if (object.has("NetworkPathFinderServer"))
						settings.putString("NetworkPathFinderServer", object.get("NetworkPathFinderServer").toString());
					
					if (object.has("AdMobNativeAllowed"))
						settings.putString("AdMobNativeAllowed", object.get("AdMobNativeAllowed").toString());
					
					if (object.has("AdColonyVideoAllowed"))
						settings.putString("AdColonyVideoAllowed", object.get("AdColonyVideoAllowed").toString());
					
					// The three Show*Frequency values are only overwritten when the stored int is
					// not 0. A missing key reads as -1 and is written, so a locally stored 0 is
					// never replaced by the server.
					if (object.has("ShowShareFrequency"))
						if (settings.getInt("ShowShareFrequency", -1) != 0)
							settings.putString("ShowShareFrequency", object.get("ShowShareFrequency").toString());
					
					if (object.has("ShowRateFrequency"))
						if (settings.getInt("ShowRateFrequency", -1) != 0)
							settings.putString("ShowRateFrequency", object.get("ShowRateFrequency").toString());
					
					if (object.has("ShowDonateFrequency"))
						if (settings.getInt("ShowDonateFrequency", -1) != 0)
							settings.putString("ShowDonateFrequency", object.get("ShowDonateFrequency").toString());
					
					// requestUpgrade was already stored as raw text above. The broadcast needs a
					// true boolean and a non-empty link. A value that getBoolean cannot read
					// throws JSONException, which the catch below turns into false, after the
					// earlier settings were already saved.
					if (object.has("requestUpgrade")) {
						if (object.getBoolean("requestUpgrade") && object.has("clientUpgradeLink")) {
							
							String link = object.getString("clientUpgradeLink");
							
							if (link.length() > 0) {
								
								settings.putString("requestUpgrade", "true");
								
								Intent intent = new Intent(BaseActivity.broadcastAction);
								intent.putExtra("Type", BaseActivity.upgradeType);
								intent.putExtra("clientUpgradeLink", link);
								context.sendBroadcast(intent);
							}
						}
					}
					
					// The raw server list string is handed to the provider unparsed, so later
					// selectServer calls may see the new list.
					if (object.has("serverList")) {
						
						String servers = object.getString("serverList");
						serverProvider.updateServerList(servers);
					}
					
					if (object.has("messageForUser")) {
						
						String message = object.getString("messageForUser");
						
						if (message.length() > 0) {
							
							Intent intent = new Intent(BaseActivity.broadcastAction);
							intent.putExtra("Type", BaseActivity.messageType);
							intent.putExtra("messageContent", message);
							context.sendBroadcast(intent);
						}
					}
					
					// Checked last, so a refusal still keeps every setting stored above. The
					// exception travels through the catch below to updateConfig, which returns 5.
					if (object.has("allowedToConnect")) {
						if (object.getBoolean("allowedToConnect") == false)
							throw new IllegalAccessException("allowedToConnect");
					}
					
					// Only reached once every step above succeeded without an exception.
					configured = true;
				}
			
				else {
					
					// A non-200 status only logs the body and leaves configured false.
					VpnUtility.logInfo("SupportService", "getEntity " + responseBody);
					VpnUtility.logInfo("SupportService", "updateConfig -> response: " + responseBody);
				}
			} 
		}
		
		catch (Exception e) {
			
			// Rethrown so updateConfig can tell a refusal apart from a network or parsing failure.
			if (e instanceof IllegalAccessException)
				throw (IllegalAccessException)e;
			
			VpnUtility.getExceptionMessage(e);
		}
		
		return configured;
	}
	
	
	// Stores default settings unless a configuration was already received
	private void applyDefaultSettings() {
		
		 try {
			 
			 // clientMaxInactivity serves as the marker: absent or 0 means no configuration was
			 // ever stored. Otherwise nothing is written, so earlier server values survive.
			 // Password keys, requestUpgrade and the Show*Frequency values are never written here.
			 if (settings.getInt("clientMaxInactivity", 0) == 0) {
				 
				 settings.putString("clientMaxInactivity", "45000");
				 settings.putString("clientKarInactivity", "20000");
				 settings.putString("clientNoSendTimeThreshold", "12000");
				 settings.putString("clientScreenOffTimeThreshold", "2100000");
				 settings.putString("SponsorsListEnabled", "true");
				 settings.putString("BackKeyAdsEnabled", "true");			 
				 settings.putString("ShowBackKeyAdsFrequency", "1");
				 settings.putString("BackKeyAdsRepeatFrequency", "86400000");
				 settings.putString("ShareRepeatFrequency", "1814400000");
				 settings.putString("DonateRepeatFrequency", "432000000");
				 settings.putString("reconnectWhenScreenIsOff", "false");
				 settings.putString("performSpeedTest", "false");
				 settings.putString("maxDownloadPerSession", "734003200");
				 settings.putString("NotApprovedSourceThreshold", "10");
				 settings.putString("TcpAllowed", "true");
				 settings.putString("BitTorrentAllowed", "false");
				 settings.putString("PostConnectAdsAllowed", "true");
				 settings.putString("FaceBookAllowed", "true");
				 settings.putString("AvocarrotAllowed", "false");
				 settings.putString("StartAppAllowed", "false");
				 settings.putString("AdMobAllowed", "true");
				 settings.putString("MobFoxAllowed", "false");
				 settings.putString("InmobiAllowed", "false");
				 settings.putString("ForceOnExitAds", "true");
				 settings.putString("HeyZapAllowed", "false");
				 settings.putString("MoPubAllowedPre", "true");
				 settings.putString("MoPubAllowedPost", "true");
				 settings.putString("AdMobNativeAllowed", "true");
				 settings.putString("AdColonyVideoAllowed", "false");
			 }
		 }
		 
		 catch (Exception e) {
			 VpnUtility.getExceptionMessage(e);
		 }
	}
	
	
	/**
	 * Posts the message unencrypted to /testMessage. Delivery means status 200; the reply body is
	 * only logged. Any exception, including a timeout, yields false.
	 */
	private boolean doSendTestMessage(ServerEntry server, String message) {
		
		boolean delivered = false;
			
		try {		
			String url = "http://" + server.address + ":" + String.valueOf(server.configPort) + "/testMessage";
			VpnUtility.logInfo("SupportService", "doSendTestMessage -> connecting " + url);
			
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
			HttpConnectionParams.setSoTimeout(httpParams, 1500);
			
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);	
			
			httpPost.setEntity(new StringEntity(message, "UTF8"));
			httpPost.setHeader("Content-type", "application/json");
			HttpResponse response = client.execute(httpPost);
		
			if (response != null) {
				
				int status = response.getStatusLine().getStatusCode();
				VpnUtility.logInfo("SupportService", "getStatusCode " + String.valueOf(status));
			
				String responseBody = EntityUtils.toString(response.getEntity());
				client.getConnectionManager().shutdown();
				
				delivered = (status == 200);
				VpnUtility.logInfo("SupportService", "doSendTestMessage -> response: " + responseBody);
			}
		}
		
		catch (Exception e) {
			
			VpnUtility.getExceptionMessage(e);
		}
		
		return delivered;
	}
	
	
	/**
	 * Returns "" on a non-200 status or any exception, such as a null source, which lets the
	 * caller try the next server.
	 */
	private String doGetTrafficSourceApprovalState(ServerEntry server, String source) {
		
		String state = "";
			
		try {		
			String url = "http://" + server.address + ":" + String.valueOf(server.configPort) + "/checkApproval";
			VpnUtility.logInfo("SupportService", "doGetTrafficSourceApprovalState -> connecting " + url);
			
			String password = settings.getString("configPassword", "");
						
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
			HttpConnectionParams.setSoTimeout(httpParams, 1500);
			
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);	
			
			// The source is lower-cased with the device's default locale before being inserted
			// into the JSON text.
			String trafficSource = "{\"source\" : \"" + source.toLowerCase(Locale.getDefault()) + "\"}";
			String body = VpnUtility.encryptString(password, trafficSource);
			
			httpPost.setEntity(new StringEntity(body, "UTF8"));
			httpPost.setHeader("Content-type", "application/json");
			HttpResponse response = client.execute(httpPost);
		
			if (response != null) {
				
				int status = response.getStatusLine().getStatusCode();
				
				VpnUtility.logInfo("SupportService", "getStatusCode " + String.valueOf(status));
			
				String responseBody = EntityUtils.toString(response.getEntity());
				client.getConnectionManager().shutdown();
				
				if (status == 200) {
					
					// Only a decrypted, trimmed reply equal to "1" counts as approved. Any other
					// 200 reply, including one that decrypts to an empty string, gives
					// "NotApproved" rather than a retry.
					if (VpnUtility.decryptString(password, responseBody).trim().equalsIgnoreCase("1"))
						state = "Approved";
					
					else
						state = "NotApproved";
				}
			
				VpnUtility.logInfo("SupportService", "doGetTrafficSourceApprovalState -> response: " + responseBody);
			}
		}
		
		catch (Exception e) {
			VpnUtility.getExceptionMessage(e);
		}
		
		return state;
	}
	
	
	/**
	 * A new instance is built on each call, so each request reflects the current context and
	 * settings.
	 */
	private DeviceInfo getDeviceInfo() {
		return new DeviceInfo(this.context, this.settings);
	}
	
}

/*
 * Keeps app settings in a private SharedPreferences file, passing every name and value through
 * VpnUtility.encryptString on write and decryptString on read. Names are upper-cased with
 * Locale.US before encryption, so lookups ignore case. Names are encrypted with keyPrefix, and
 * values with keyPrefix plus the upper-cased name, which ties each value to its name. The typed
 * getters all go through readValue and fall back to the caller's default when an entry is absent
 * or does not parse. On first run, initialize writes a marker entry and seed entries.
 */
package net.weltarix.vpn.service2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SettingManager {
	private Context context;
	/**
	 * Name of the preferences file; renaming it leaves every earlier setting behind in the old
	 * file.
	 */
	private String prefsFileName = "192749305";
	/**
	 * Set in initialize before any read or write; lookups by name only work if encryptString
	 * returns the same text for the same prefix and name each time.
	 */
	private String keyPrefix = "";
	private SharedPreferences prefs = null;
	
	public SettingManager(Context context) {
		this.context = context;
		// Opened before initialize, which already reads and writes through prefs.
		prefs = this.context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
		initialize();
	}
	
	public void release() {
		
	}
	
	private void initialize() {
		VpnUtility.logDebug("SettingManager", "init -> starting");
		String str = "SETTINGS_KEY_PLACEHOLDER";
		keyPrefix = new String(new byte[] {});
		// Must be set before the getBoolean call below, because every lookup is encrypted with it.
		keyPrefix += VpnUtility.getSignatureHash(context);
		// getBoolean returns the default false when the marker is missing; once "true" is written,
		// later runs skip the seeding.
		if (!getBoolean("hasConfig", false)) //if application launched firsttime 
		{
			putString("hasConfig", "true");
			putString("firstInstallBuildNo", String.valueOf(VpnUtility.getVersionCode(context)));
			String primaryKey = VpnUtility.decryptString(str, "");
			String primaryValue = VpnUtility.decryptString(str, "");
			String backedUpKey = VpnUtility.decryptString(str, "");
			String extraKey = VpnUtility.decryptString(str, "");
			String extraValue = VpnUtility.decryptString(str, "");
			String backedUpValue = VpnUtility.decryptString(str, "");
			putString(extraKey,extraValue);
			putString(primaryKey,primaryValue);
			putString(backedUpKey,backedUpValue);
			// The same value is stored a second time under the name with "_Backup" appended.
			putString(backedUpKey + "_Backup",backedUpValue);
		}
	}
	
	
	public boolean containsKey(String key)
	{
		// Locale.US keeps upper-casing the same on every device, for example 'i' to 'I' even where
		// the default locale maps it differently.
		key = key.toUpperCase(java.util.Locale.US);
		String encriptedKey = VpnUtility.encryptString(keyPrefix, key);
		// An entry counts as present only if its stored text is non-empty.
		return prefs.getString(encriptedKey, "").length() > 0;
	}
	
	public void putString(String key,String value)
	{
		try
		{
			key = key.toUpperCase(java.util.Locale.US);
			String encriptedKey = VpnUtility.encryptString(keyPrefix, key);
			// The value's key includes the name, so it can only be decrypted through the same
			// name.
			String encriptedValue = VpnUtility.encryptString(keyPrefix + key, value);
			SharedPreferences.Editor oEditor  = this.prefs.edit();
			oEditor.putString(encriptedKey, encriptedValue);
			// commit writes synchronously; any exception goes to getExceptionMessage and the
			// setting is not stored.
			oEditor.commit();
		}catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
	}
	
	public boolean getBoolean(String key, boolean defaultValue)
	{
		boolean rez = defaultValue;
		try 
		{	
		   Object obj = readValue(key);
		   if(obj != null)
		   {
			   // After trimming and lower-casing, only "true" or "1" give true, and any other
			   // stored text gives false; for example "yes" gives false, while a missing entry
			   // returns defaultValue.
			   if((obj.toString().trim().toLowerCase(java.util.Locale.getDefault()).equals("true")) 
					   || (obj.toString().trim().toLowerCase(java.util.Locale.getDefault()).equals("1")))
			   {
				rez = true;
			   }
			   else 
			   {
				rez=false;
			   }
		   }
		}
		catch (Exception ex) 
		{
           VpnUtility.getExceptionMessage(ex);
		}
	   return rez;
	}
	
	public int getInt(String key, int defaultValue)
	{
		int rez = defaultValue;
		try 
		{
			Object obj = readValue(key);
			if(obj!= null)
			{
				// Text that is not a number makes parseInt throw; the catch then returns
				// defaultValue, for example "12a" gives the default.
				rez = Integer.parseInt(obj.toString());
			}
		}
		catch (Exception ex) {
			VpnUtility.getExceptionMessage(ex);
		}
		return rez;
	}
	
	public String getString(String key, String defaultValue){
		try
		{
			Object obj = readValue(key);
			if(obj != null)
			{
				return obj.toString();
			}
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
		return defaultValue;
	}
	
	public long getLong(String key, long defaultValue)
	{
		try
		{
			Object obj = readValue(key);
			if(obj != null)
			{
				// Same rule as getInt: unparsable text falls through to defaultValue.
				return Long.parseLong(obj.toString());
			}
		}
		catch(Exception ex)
		{
			VpnUtility.getExceptionMessage(ex);
		}
		return defaultValue;
	}
	
	private Object readValue(String key)
	{
		Object obj= null;
		try
		{
			key = key.toUpperCase(java.util.Locale.US);
			String encriptedKey = VpnUtility.encryptString(keyPrefix,key);
			// containsKey upper-cases again, which leaves an already upper-cased name unchanged.
			if (this.containsKey(key))
			{
				String encriptedValue = prefs.getString(encriptedKey, "");
				if(encriptedValue.length() > 0)
				{
					String realValue = VpnUtility.decryptString(keyPrefix + key, encriptedValue);
					obj = realValue;
				}
			}
		}
		catch(Exception ex)
	    {
			VpnUtility.getExceptionMessage(ex);
	    }
		return obj;
	}
}

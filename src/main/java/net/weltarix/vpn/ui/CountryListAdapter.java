/*
 * Shows server locations as rows with a round flag and, optionally, the country name with a PRO or
 * FREE tag. Codes are trimmed and upper-cased, and a "_PRO" marker is stripped before the name and
 * the flag drawable are looked up. The constructor builds the name map once from
 * VpnUtility.countryName. getView and getDropDownView share bindView, and the drop-down always
 * shows details.
 */
package net.weltarix.vpn.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;

public class CountryListAdapter extends BaseAdapter 
{
	private Context context = null;
	/**
	 * Keys are normalised codes that still include "_PRO", so "DE" and "DE_PRO" are separate
	 * entries with the same name.
	 */
	private Dictionary<String, String> countryNames = null; 
	private String[] countryCodes = null;
	boolean showTags = false;
	
	public CountryListAdapter(Context context, String[] countryCodes, boolean showTags)
	{
		this.context = context;
		this.countryCodes =  countryCodes;
		this.showTags = showTags;
		this.countryNames = this.buildNameMap(this.countryCodes);
	}
	
	@Override
	public int getCount() 
	{
		// The count is the number of distinct normalised codes with a non-empty name, not the
		// length of countryCodes.
		return ((this.countryNames!=null)? this.countryNames.size():0);
	}

	@Override
	public Object getItem(int position) 
	{
		return (((this.countryCodes!=null)&&(position<this.countryCodes.length))? this.countryCodes[position].trim().toUpperCase(Locale.getDefault()):null);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		return this.bindView(position, convertView, parent, true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return this.bindView(position, convertView, parent, this.showTags);
	}
	
	private View bindView(int position, View convertView, ViewGroup parent, boolean showDetails)
	{
		ViewHolder holder = null;
		String countryCode = "";
		String countryName = "";
		String imageName = "";
		
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.country_list_item, parent, false);
			holder = new ViewHolder();
			
			holder.nameText = (TextView)convertView.findViewById(R.id.txtViewCountryName);
			holder.flagImage = (ImageView)convertView.findViewById(R.id.imgViewFlag);
			holder.proHolder = (LinearLayout)convertView.findViewById(R.id.tagProHolder);
			holder.freeHolder = (LinearLayout)convertView.findViewById(R.id.tagFreeHolder);
			
			convertView.setTag(holder);
		}
		
		holder = (ViewHolder)convertView.getTag();
		// The code is normalised the same way as the map keys so that the lookup below finds its
		// entry.
		countryCode = this.countryCodes[position].trim().toUpperCase(Locale.getDefault());
		countryName = this.countryNames.get(countryCode);
		holder.nameText.setText(countryName);

		if(showDetails == true)
		{
			holder.nameText.setVisibility(View.VISIBLE);
			
			// In test mode every row shows the PRO tag, whatever its code.
			if((countryCode.indexOf("_PRO")>-1)||(VpnUtility.isTestMode()))
			{
				holder.proHolder.setVisibility(View.VISIBLE);
				holder.freeHolder.setVisibility(View.GONE);
			}
			else
			{
				holder.proHolder.setVisibility(View.GONE);
				holder.freeHolder.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Without details only the flag stays visible. The tag holders keep whatever state the
			// recycled view had.
			holder.nameText.setVisibility(View.GONE);
		}

		// Example: " de_pro " becomes "DE_PRO", then "DE", then "de", giving "de_round".
		imageName=countryCode.replace("_PRO", "").toLowerCase(Locale.getDefault())+"_round";
		// getIdentifier returns 0 for an unknown drawable name, which clears the flag image.
		holder.flagImage.setImageResource(this.context.getResources().getIdentifier("drawable/"+imageName, null, this.context.getPackageName()));
		
        return convertView;
	}
	
	private Dictionary<String, String> buildNameMap(String[] countryCodes)
	{
		Dictionary<String, String> map = new Hashtable<String, String>();
		String countryCode = "";
		
		if((countryCodes!=null)&(countryCodes.length > 0))
		{
			for(int i=0; i<countryCodes.length; i++)
			{
				countryCode = countryCodes[i].trim().toUpperCase(Locale.getDefault());
				
				// Codes whose base name is empty are left out of the map. A duplicate code
				// overwrites the same key.
				if(VpnUtility.countryName(countryCode.replace("_PRO", "")).length() > 0)
				{
					map.put(countryCode, VpnUtility.countryName(countryCode.replace("_PRO", "")));
				}
			}
		}
		
		return map;
	}
	
	static class ViewHolder 
    {
        public TextView nameText;
        public ImageView flagImage;
        public LinearLayout proHolder;
        public LinearLayout freeHolder;
    }
}

/*
 * Wraps an AlertDialog that lets the user pick a server location from two tabbed lists: locations
 * from ConnectionManager and a PRO list from resources. build must run first. It inflates the
 * layout, creates both adapters, wires the tab switching and creates the dialog.
 * setOnLocationSelectedListener must be called after build, because it attaches to the lists that
 * build creates. show and dismiss do nothing until build has run.
 */
package net.weltarix.vpn.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.weltarix.vpn.R;
import net.weltarix.vpn.client.ConnectionManager;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

public class CountrySelectorDialog 
{
	private Context context = null;
	private AlertDialog.Builder builder = null;
	private AlertDialog dialog = null;
	private ListView countryList = null;
	private ListView proList = null;
	private LinearLayout countryTab = null;
	private LinearLayout proTab = null;
	private LinearLayout tabHolder = null;
	private String[] countryCodes = null;
	private String[] proCodes = null;

	public interface OnLocationSelectedListener 
	{
    	/**
    	 * tabIndex is 1 for the location list and 2 for the PRO list. regionCode is the raw array
    	 * entry, not trimmed or upper-cased.
    	 */
    	void onLocationSelected(CountrySelectorDialog selector, String regionCode, int position, int tabIndex);
    }
	
	public CountrySelectorDialog(Context context)
	{
		this.context = context;
	}
	
	@SuppressLint("InflateParams")
	public void build()
	{
		this.builder = new  AlertDialog.Builder(this.context);
		View view = ((LayoutInflater)this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.country_selector_dialog, null);

        this.builder.setView(view);
        this.builder.setTitle(R.string.location_selector_title);
        this.countryList = (ListView)view.findViewById(R.id.listView1);
        this.proList = (ListView)view.findViewById(R.id.listView2);
        // Locations are read once per build, so a dialog built earlier keeps its old list.
        this.countryCodes = (new ConnectionManager(new SettingManager(this.context))).getLocations(this.context);
        this.proCodes = this.context.getResources().getStringArray(R.array.server_locations_pro_list);
        this.countryList.setAdapter(new CountryListAdapter(this.context, this.countryCodes, true));
        this.proList.setAdapter(new CountryListAdapter(this.context, this.proCodes, true));
        
        this.tabHolder = (LinearLayout)view.findViewById(R.id.tabTitleHolder);
        this.countryTab = (LinearLayout)view.findViewById(R.id.tabView1);
        this.proTab = (LinearLayout)view.findViewById(R.id.tabView2);
        
        // Each tab swaps the two tab backgrounds and shows only its own list. The initial state
        // comes from the layout.
        this.countryTab.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				countryTab.setBackgroundResource(R.drawable.active_tab_title);
				proTab.setBackgroundResource(R.drawable.inactive_tab_title);
				countryList.setVisibility(View.VISIBLE);
				proList.setVisibility(View.GONE);
			}
        });
        
        this.proTab.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				countryTab.setBackgroundResource(R.drawable.inactive_tab_title);
				proTab.setBackgroundResource(R.drawable.active_tab_title);
				countryList.setVisibility(View.GONE);
				proList.setVisibility(View.VISIBLE);
			}
        });
        
        // Only the tab strip is hidden here. Which list is visible is still set by the layout.
        if((VpnUtility.isTestMode())||(VpnUtility.isTestModeEnabled()==false))
        {
        	this.tabHolder.setVisibility(View.GONE);
        }
        
        this.dialog = this.builder.create();
	}
	
	public void setOnLocationSelectedListener(final OnLocationSelectedListener listener)
	{
		if(listener!=null)
		{
        	if(this.countryList!=null)
        	{
        		this.countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						// position indexes countryCodes directly, so it relies on each row of the
						// adapter matching the same array index.
						listener.onLocationSelected(CountrySelectorDialog.this, CountrySelectorDialog.this.countryCodes[position], position, 1);
					}
                });
        	}
        	
        	if(this.proList!=null)
        	{
        		this.proList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						listener.onLocationSelected(CountrySelectorDialog.this, CountrySelectorDialog.this.proCodes[position], position, 2);
					}
                });
        	}
		}
	}
	
	/**
	 * show and dismiss guard on dialog, which is set only by build.
	 */
	public void show()
	{
		if(this.dialog !=null)
		{
			this.dialog.show();
		}
	}
	
	public void dismiss()
	{
		if(this.dialog !=null)
		{
			this.dialog.dismiss();
		}
	}
}

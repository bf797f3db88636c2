/*
 * Builds the rows of a drawer list from four string-array resources read in parallel: item keys,
 * display names, icon names and tag icon names. The constructor loads them once, so position i in
 * each list describes the same row. bindView inflates a row or reuses a recycled one through a
 * ViewHolder, sets the trimmed name, and shows or hides the icon and the animated tag image. A
 * row's icon or tag is hidden when its drawable id is the Integer.MIN_VALUE marker.
 */
package net.weltarix.vpn.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;

public class AppDrawerAdapter extends BaseAdapter 
{
	private Context context = null;
	/**
	 * These lists are filled only by loadItems. They stay null if reading the resource arrays
	 * throws before the lists are created.
	 */
	private ArrayList<String> itemNames = null; 
	private ArrayList<String> itemKeys = null;
	private ArrayList<Integer> iconIds = null;
	private ArrayList<Integer> tagIconIds = null;
	
	/**
	 * Loading runs on the calling thread before the adapter is handed to any list, so the data is
	 * fixed for the adapter's lifetime.
	 */
	public AppDrawerAdapter(Context context)
	{
		this.context = context;
		this.loadItems();
	}
	
	@Override
	public int getCount() 
	{
		// The count follows itemKeys only. bindView indexes the other three lists with the
		// same position, so a shorter resource array throws there.
		return ((this.itemKeys!=null)? this.itemKeys.size():0);
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the trimmed item key, or null when nothing was loaded or the position is
		// past the end.
		return (((this.itemKeys!=null)&&(position<this.itemKeys.size()))? this.itemKeys.get(position).trim():null);
	}

	/**
	 * The id is the position itself, so ids are stable only while the loaded lists don't change.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return this.bindView(position, convertView, parent);
	}
	
	/**
	 * Shared row binder. Every visibility is set on both branches because a recycled convertView
	 * keeps whatever an earlier row left on it.
	 */
	private View bindView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		String itemName = "";
		int drawableId = Integer.MIN_VALUE;
		int tagDrawableId = Integer.MIN_VALUE;
		
		// The holder is inflated only for a new row and stored as the view's tag, so reused rows
		// skip the findViewById lookups.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
			holder = new ViewHolder();
			
			holder.nameText = (TextView)convertView.findViewById(R.id.txtItemName);
			holder.iconImage = (ImageView)convertView.findViewById(R.id.imgItemIcon);
			holder.tagImage = (ImageView)convertView.findViewById(R.id.imgItemTag);
			convertView.setTag(holder);
		}
		
		// The holder is read back from the tag on both paths, so a recycled view must have come
		// from this method.
		holder = (ViewHolder)convertView.getTag();
		itemName = this.itemNames.get(position).trim();
		drawableId = this.iconIds.get(position);
		tagDrawableId = this.tagIconIds.get(position);
        holder.nameText.setText(itemName);
        
        // getResourceId returns MIN_VALUE only for a null or empty name, or when the lookup
        // throws. An unknown non-empty name yields getIdentifier's 0, which passes this test.
        if(drawableId != Integer.MIN_VALUE)
        {
        	holder.iconImage.setImageResource(drawableId);
        	holder.iconImage.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.iconImage.setVisibility(View.GONE);
        }
        
        if(tagDrawableId != Integer.MIN_VALUE)
        {
	        holder.tagImage.setImageResource(tagDrawableId);
	        holder.tagImage.setVisibility(View.VISIBLE);
	        // A fresh animation is loaded and attached on each bind, so a visible tag is animated
	        // again whenever its row is rebound.
	        Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.tag_image_anim);
	        holder.tagImage.setAnimation(anim);
        }
        else
        {
        	holder.tagImage.setVisibility(View.GONE);
        }

        return convertView;
	}
	
	private void loadItems()
	{
		// MIN_VALUE can never equal a loop index, so when no entry matches, the loops below skip
		// nothing.
		int excludeIndex = Integer.MIN_VALUE;
		String[] itemsSys;
		String[] items;
		String[] icons;
		String[] tags;
		
		try
		{
			itemsSys = this.context.getResources().getStringArray(R.array.app_drawer_sys_list);
			items = this.context.getResources().getStringArray(R.array.app_drawer_items_list);
			icons = this.context.getResources().getStringArray(R.array.app_drawer_icons_list);
			tags =  this.context.getResources().getStringArray(R.array.app_drawer_tags_list);
			
			this.itemKeys = new ArrayList<String>();
			this.itemNames = new ArrayList<String>();
			this.iconIds = new ArrayList<Integer>();
			this.tagIconIds = new ArrayList<Integer>();
			
			for(int i=0; i<itemsSys.length; i++)
			{
				// A "PRO" entry (any case) is dropped when test mode is on or test mode is not
				// enabled. Its index is kept so the same row can be removed from the other three
				// arrays. Only one index is kept: if several entries match, all of them leave
				// itemKeys, but only the last is skipped in the other lists.
				if((itemsSys[i].equalsIgnoreCase("PRO")==true)&&(VpnUtility.isTestMode()||(VpnUtility.isTestModeEnabled()==false)))
				{
					excludeIndex = i;
				}
				else
				{
					this.itemKeys.add(itemsSys[i]);
				}
			}

			// Example: four entries with "PRO" at index 2 give excludeIndex 2, so names, icons and
			// tags keep indexes 0, 1 and 3, which line up with the three keys kept.
			for(int i=0; i<items.length; i++)
			{
				if(i!=excludeIndex)
				{
					this.itemNames.add(items[i]);
				}
			}

			for(int i=0; i<icons.length; i++)
			{
				if(i!=excludeIndex)
				{
					this.iconIds.add(this.getResourceId(icons[i]));
				}
			}
			
			for(int i=0; i<tags.length; i++)
			{
				if(i!=excludeIndex)
				{
					this.tagIconIds.add(this.getResourceId(tags[i]));
				}
			}
		}
		catch(Exception ex)
		{
			// The exception is swallowed. Lists already created keep whatever was added before the
			// failure, and getCount still uses itemKeys.
			VpnUtility.getExceptionMessage(ex);
		}
	}
	
	/**
	 * Resolves a resource name to a drawable id in this app's package. For example, an entry "x"
	 * is looked up as "drawable/x". A null or empty name skips the lookup and returns the
	 * MIN_VALUE marker.
	 */
	private int getResourceId(String itemName)
	{
		int retValue = Integer.MIN_VALUE;
		
		try
		{
			if((itemName!=null)&&(itemName.length()>0))
			{
				retValue = this.context.getResources().getIdentifier("drawable/"+itemName, null, this.context.getPackageName());
			}
		}
		catch(Exception ex)
		{
			VpnUtility.logError("AppDrawerAdapter", ((ex!=null)? ex.getMessage():"NA"));
		}
		
		return retValue;
	}
	
	/**
	 * Caches the three child views of a drawer row so that binding a row does no view lookups.
	 */
	static class ViewHolder 
    {
        public TextView nameText;
        public ImageView iconImage;
        public ImageView tagImage;
    }
}

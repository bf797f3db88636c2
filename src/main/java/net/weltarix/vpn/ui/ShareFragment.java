/*
 * Shows a share prompt with three buttons, and each one removes this fragment with a fade. Yes
 * asks the host MainActivity to share the app, Later only closes the prompt, and Never first
 * stores "0" under the ShowShareFrequency setting. The remaining lifecycle overrides call the
 * superclass and then log the callback name, which leaves a trace of the fragment's lifecycle.
 */
package net.weltarix.vpn.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

public class ShareFragment extends Fragment 
{
	/**
	 * Each lifecycle override calls the superclass first, as Fragment requires, and then only
	 * logs; none of them holds state.
	 */
	@Override
    public void onAttach(Activity activity) 
	{
        super.onAttach(activity);
        
        VpnUtility.logInfo("ShareFragment", "onAttach");
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        VpnUtility.logInfo("ShareFragment", "onCreate");
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View root = inflater.inflate(R.layout.share_fragment, container, false);
		// Built once per inflated view and declared final so that the Never listener below can
		// capture it.
		final SettingManager settingManager = new SettingManager(getActivity());
        
		Button btnYes = (Button)root.findViewById(R.id.btn_Yes);
		btnYes.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
            public void onClick(View v) 
        	{
				// Share the app.
				MainActivity mainActivity = (MainActivity)(getActivity());
				// The cast requires the host activity to be MainActivity; any other host makes
				// this click throw ClassCastException before the fragment is removed.
				mainActivity.shareApp();
				
				// Close this fragment.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
				// For a removal only the second animation, fade_out, is played, because it is the
				// exit animation.
				fragmentTransaction.remove(ShareFragment.this).commit();
            }
        });
		
		Button btnLater = (Button)root.findViewById(R.id.btn_Later);
		btnLater.setOnClickListener(new View.OnClickListener()
        {
        	@Override
            public void onClick(View v) 
        	{
				// Later closes the prompt without touching any setting.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
				fragmentTransaction.remove(ShareFragment.this).commit();
            }
        });
        
		
		// Never is the only button that changes stored state: it writes the string "0" under
		// ShowShareFrequency before closing, so readers of that setting get text, not a number.
		Button btnNever = (Button)root.findViewById(R.id.btn_Never);
		btnNever.setOnClickListener(new View.OnClickListener()
        {
        	@Override
            public void onClick(View v) 
        	{
				// Stop showing the share prompt.
				settingManager.putString("ShowShareFrequency", "0");	
				
				// Close this fragment.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
				fragmentTransaction.remove(ShareFragment.this).commit();
            }
        });
        
		
		// Logged after all three listeners are attached, just before the view is returned to the
		// framework.
		VpnUtility.logInfo("ShareFragment", "onCreateView");
		
        return root;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		VpnUtility.logInfo("ShareFragment", "onActivityCreated");				
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		VpnUtility.logInfo("ShareFragment", "onStart");	
	}	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		VpnUtility.logInfo("ShareFragment", "onResume");		
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		VpnUtility.logInfo("ShareFragment", "onPause");		
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();

		VpnUtility.logInfo("ShareFragment", "onStop");			
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		VpnUtility.logInfo("ShareFragment", "onDestroyView");		
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		VpnUtility.logInfo("ShareFragment", "onDestroy");		
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		
		VpnUtility.logInfo("ShareFragment", "onDetach");		
	}
}

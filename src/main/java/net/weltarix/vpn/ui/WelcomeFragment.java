/*
 * Shows a welcome screen with a single continue button. The button removes this fragment from its
 * container with a fade animation and stores nothing. The other lifecycle overrides call the
 * superclass and log the callback name.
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
import net.weltarix.vpn.service2.VpnUtility;

public class WelcomeFragment extends Fragment 
{
	/**
	 * Lifecycle overrides call super first, as Fragment requires, and then only log.
	 */
	@Override
    public void onAttach(Activity activity) 
	{
        super.onAttach(activity);
        
        VpnUtility.logInfo("WelcomeFragment", "onAttach");
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        VpnUtility.logInfo("WelcomeFragment", "onCreate");
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View root = inflater.inflate(R.layout.welcome_fragment, container, false);
        
		Button btnContinue = (Button)root.findViewById(R.id.btn_continue);
		btnContinue.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
            public void onClick(View v) 
        	{
				// Close this fragment.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
				// The fragment removes itself through getFragmentManager(); for a removal only the
				// exit animation, fade_out, plays.
				fragmentTransaction.remove(WelcomeFragment.this).commit();
            }
        });
        
		
		VpnUtility.logInfo("WelcomeFragment", "onCreateView");
		
        return root;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		VpnUtility.logInfo("WelcomeFragment", "onActivityCreated");				
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		VpnUtility.logInfo("WelcomeFragment", "onStart");	
	}	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		VpnUtility.logInfo("WelcomeFragment", "onResume");		
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		VpnUtility.logInfo("WelcomeFragment", "onPause");		
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();

		VpnUtility.logInfo("WelcomeFragment", "onStop");			
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		VpnUtility.logInfo("WelcomeFragment", "onDestroyView");		
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		VpnUtility.logInfo("WelcomeFragment", "onDestroy");		
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		
		VpnUtility.logInfo("WelcomeFragment", "onDetach");		
	}
}

/*
 * Shows a full-screen splash screen. onCreateView hides the action bar, sets the fullscreen window
 * flag and starts a rotation on the splash image. It then posts a task that, six seconds later,
 * shows the action bar again, clears the flag and removes this fragment with a fade. Hiding and
 * restoring act on the same activity window, so the two steps must stay paired. The other
 * lifecycle overrides only call the superclass and log.
 */
package net.weltarix.vpn.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.VpnUtility;

public class SplashFragment extends Fragment 
{
	@Override
    public void onAttach(Activity activity) 
	{
        super.onAttach(activity);
        
        VpnUtility.logInfo("SplashFragment", "onAttach");
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        VpnUtility.logInfo("SplashFragment", "onCreate");
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		// Runs before inflation, so the host activity must have an action bar; if getActionBar()
		// returned null, this would throw out of onCreateView.
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        View root = inflater.inflate(R.layout.splash_fragment, container, false);
        ImageView splashImage = (ImageView)root.findViewById(R.id.splash_image);
        
        // Setup splash animation.
        final Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_anim);
        // A hardware layer lets the rotation redraw from a cached texture instead of rendering the
        // image again on every frame.
        splashImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);       
        splashImage.startAnimation(rotateAnim);
        
        // Remove the splash after a delay.
        Handler handler = new Handler();
        // The Handler is built on the thread that runs onCreateView, the main thread, so run()
        // executes there after the 6000 ms delay.
        handler.postDelayed(new Runnable() 
        {
        	 public void run() 
        	 {
        		 // If the fragment is detached before the delay ends, getActivity() returns null;
        		 // the exception is caught and logged, and the action bar and fullscreen flag stay
        		 // as they were.
        		 try
        		 {
        			// Bring the action bar back into view.
        			ActionBar actionBar = getActivity().getActionBar();
        			actionBar.show();
        			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        			 
					// Close this fragment.
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
					fragmentTransaction.remove(SplashFragment.this);
					// commitAllowingStateLoss lets the removal go through even if the activity has
					// already saved its state when the delay ends, where commit() would throw
					// IllegalStateException.
					fragmentTransaction.commitAllowingStateLoss();
        		 }
        		 catch(Exception ex)
        		 {
        			VpnUtility.logException(ex);
        		 }
        	 }
        	 
        }, 6000L); // milliseconds

        
		VpnUtility.logInfo("SplashFragment", "onCreateView");
		
        return root;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		VpnUtility.logInfo("SplashFragment", "onActivityCreated");				
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		VpnUtility.logInfo("SplashFragment", "onStart");	
	}	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		VpnUtility.logInfo("SplashFragment", "onResume");		
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		VpnUtility.logInfo("SplashFragment", "onPause");		
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();

		VpnUtility.logInfo("SplashFragment", "onStop");			
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		VpnUtility.logInfo("SplashFragment", "onDestroyView");		
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		VpnUtility.logInfo("SplashFragment", "onDestroy");		
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		
		VpnUtility.logInfo("SplashFragment", "onDetach");		
	}
}

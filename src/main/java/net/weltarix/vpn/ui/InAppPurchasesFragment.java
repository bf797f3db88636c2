/*
 * Shows a three-button layout (yes, later, never). Each button removes this fragment with a fade,
 * then pops the back stack if it holds any entries; yes also calls MainActivity.rateApp before the
 * removal. None of the buttons stores anything. The lifecycle overrides only call the superclass
 * and log their names under this class's tag.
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

public class InAppPurchasesFragment extends Fragment {

    /**
     * Tag shared by every log line of this class.
     */
    private static final String TAG = "InAppPurchasesFragment";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        VpnUtility.logInfo(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnUtility.logInfo(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        View v = inflater.inflate(R.layout.in_app_purchases_fragment, container, false);

        // The cast requires the host to be MainActivity; rateApp runs before the fragment is
        // removed.
        Button btnYes = (Button) v.findViewById(R.id.btn_Yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity) getActivity()).rateApp();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                // commit only schedules the removal; it is not added to the back stack itself.
                ft.remove(InAppPurchasesFragment.this).commit();

                // popBackStack also runs asynchronously and undoes the latest back-stack entry, so
                // both changes land on a later main-thread pass. With an empty stack, only the
                // removal happens.
                if (getFragmentManager().getBackStackEntryCount() > 0)
                    getFragmentManager().popBackStack();
            }
        });

        // Same removal and pop as yes, without calling rateApp.
        Button btnLater = (Button) v.findViewById(R.id.btn_Later);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                ft.remove(InAppPurchasesFragment.this).commit();

                if (getFragmentManager().getBackStackEntryCount() > 0)
                    getFragmentManager().popBackStack();
            }
        });

        // Behaves exactly like later; no choice is persisted here.
        Button btnNever = (Button) v.findViewById(R.id.btn_Never);
        btnNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                ft.remove(InAppPurchasesFragment.this).commit();

                if (getFragmentManager().getBackStackEntryCount() > 0)
                    getFragmentManager().popBackStack();
            }
        });

        VpnUtility.logInfo(TAG, "onCreateView");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        VpnUtility.logInfo(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        VpnUtility.logInfo(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnUtility.logInfo(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        VpnUtility.logInfo(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        VpnUtility.logInfo(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        VpnUtility.logInfo(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VpnUtility.logInfo(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        VpnUtility.logInfo(TAG, "onDetach");
    }
}

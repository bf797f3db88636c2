/*
 * Shows a three-button layout (yes, later, never), and every button removes this fragment with a
 * fade. Yes first calls MainActivity.rateApp. Never first writes "0" under the "ShowRateFrequency"
 * key through a SettingManager built for the host activity. No button touches the back stack. The
 * lifecycle overrides only call the superclass and log their names under this class's tag.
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

public class RateFragment extends Fragment {

    /**
     * Tag used for every log line from this fragment.
     */
    private static final String TAG = "RateFragment";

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
        View v = inflater.inflate(R.layout.rate_fragment, container, false);

        // Declared final so the never listener can capture it; one instance is made each time the
        // view is built.
        final SettingManager settingsManager = new SettingManager(getActivity());

        // The cast requires a MainActivity host; rateApp runs before the removal is scheduled.
        Button btnYes = (Button) v.findViewById(R.id.btn_Yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity) getActivity()).rateApp();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                // commit only schedules the removal, which is not added to the back stack, so back
                // does not reopen this screen.
                ft.remove(RateFragment.this).commit();
            }
        });

        // Later only closes the fragment and stores nothing.
        Button btnLater = (Button) v.findViewById(R.id.btn_Later);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                ft.remove(RateFragment.this).commit();
            }
        });

        Button btnNever = (Button) v.findViewById(R.id.btn_Never);
        btnNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The value is stored as the string "0", not as a number, before the fragment is
                // removed.
                settingsManager.putString("ShowRateFrequency", "0");

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                ft.remove(RateFragment.this).commit();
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

/*
 * Shows a layout with a single continue button, which removes this fragment from its fragment
 * manager with a fade; no other screen logic is present. Each lifecycle override calls the
 * superclass first and then logs its own name through VpnUtility.logInfo under the fixed tag
 * below, so the log shows the order in which Android drives the fragment.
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

public class DonateFragment extends Fragment {

    /**
     * Tag passed to every VpnUtility.logInfo call in this class, so its log lines can be filtered
     * together.
     */
    private static final String TAG = "DonateFragment";

    @Override
    public void onAttach(Activity activity) {
        // Android's Fragment requires the superclass call in these lifecycle methods, so each
        // override keeps it before logging.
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would attach it twice.
        View v = inflater.inflate(R.layout.donate_fragment, container, false);

        Button continueBtn = (Button) v.findViewById(R.id.btn_continue);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The removal is not added to the back stack, so the back key cannot bring this
                // fragment back once continue is pressed.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                // commit only schedules the transaction, so the fragment is removed on a later
                // pass of the main thread, not inside this click.
                ft.remove(DonateFragment.this).commit();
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

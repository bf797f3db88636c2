package android.support.v4.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Stand-in for the support library's drawer toggle, under the obfuscated names the app calls:
 * a(View) runs when the drawer opens, b(View) when it closes, and a() shows the drawer icon as
 * the action bar's home indicator.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final int drawerImageRes;
    private boolean indicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, boolean animate, int drawerImageRes,
                                 int openDescription, int closeDescription) {
        this.activity = activity;
        this.drawerImageRes = drawerImageRes;
    }

    @Override
    public void a(View drawerView) {
    }

    @Override
    public void b(View drawerView) {
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
    }

    /** Syncs the home indicator. */
    public void a() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null && indicatorEnabled)
            actionBar.setHomeAsUpIndicator(drawerImageRes);
    }
}

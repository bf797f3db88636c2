package net.weltarix.vpn.ui.ads;

import android.content.Context;

import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

/**
 * Base class for handlers that keeps the host, context, priority and a loaded flag. Fields are
 * package-private.
 */
public abstract class AdProviderHandler2 {
    GenericSponsorsFragment host2 = null;
    Context context2;
    /**
     * The constructor always overwrites this default.
     */
    int priority = 100;
    boolean loaded = false;

    public AdProviderHandler2(Context context, GenericSponsorsFragment host, int priority) {
        VpnUtility.logInfo("VideoAdProviderHandler", "constructor");
        this.priority = priority;
        this.context2 = context;
        this.host2 = host;
    }
    public boolean isLoaded(){
        return loaded;
    }
    /**
     * reset only clears loaded.
     */
    public void reset(){
        loaded=false;
    }
    public void initialize(){

    }
    public void isReady(){

    }
    public void load(){

    }
    public void show(){

    }
}

/*
 * Abstract holder of a video provider's host fragment, context, priority and loaded flag; reset()
 * clears that flag, and the other hooks are empty here.
 */
package net.weltarix.vpn.ui.ads;

import android.content.Context;

import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.GenericSponsorsFragment;

public abstract class VideoAdProviderHandler {
    GenericSponsorsFragment host = null;
    Context context;
    /**
     * The constructor always replaces this default with its argument.
     */
    int priority = 100;
    boolean loaded = false;

    public VideoAdProviderHandler(Context context, GenericSponsorsFragment host, int priority) {
        VpnUtility.logInfo("VideoAdProviderHandler", "constructor");
        this.priority = priority;
        this.context = context;
        this.host = host;
    }
    public boolean isLoaded(){
        return loaded;
    }
    public void reset(){
        loaded=false;
    }
    public void initialize(){

    }
    public void showVideo(){

    }
    public void pause(){

    }
    public void resume(){

    }
}

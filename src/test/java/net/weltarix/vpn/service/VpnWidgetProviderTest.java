/*
 * Drives the home-screen widget under Robolectric, with TunnelHost's shadows standing in for the
 * tunnel builder and service. Each test creates a widget through the shadow AppWidgetManager and
 * reads the button label from the view rendered for it. The pro test first sets VpnUtility's
 * static testMode, then starts the server and the service, and only then creates the widget. Every
 * static value that a test or the provider changes is put back in tearDown.
 */
package net.weltarix.vpn.service;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import net.weltarix.vpn.R;
import net.weltarix.vpn.TunnelHost;
import net.weltarix.vpn.server.VpnServerStandIn;
import net.weltarix.vpn.service2.VpnUtility;

import static net.weltarix.vpn.TunnelHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: without pro its button opens the in-app prompt; with pro (switched on
 * by the test's own call) it connects and disconnects, and state broadcasts update its button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunnelHost.ShadowVpnBuilder.class, TunnelHost.ShadowTunnelService.class})
public class VpnWidgetProviderTest {

    private Application context;
    private ShadowAppWidgetManager widgets;
    // Only the pro test sets these two fields; tearDown skips each one while it is null, so the
    // prompt test needs no server.
    private VpnServerStandIn server;
    private NodeVpnService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        // Static fields outlive a single test within the same run, so testMode, the provider's
        // settings and its connecting flag go back to false or null here; otherwise a value left
        // behind by one test would be seen by the next.
        ReflectionHelpers.setStaticField(VpnUtility.class, "testMode", false);
        ReflectionHelpers.setStaticField(VpnWidgetProvider.class, "settings", null);
        ReflectionHelpers.setStaticField(VpnWidgetProvider.class, "connecting", false);
        // The service is destroyed before the server stops, which is the reverse of their start
        // order.
        if (service != null)
            service.onDestroy();
        if (server != null)
            server.stop();
    }

    // Reads the label text from the view the shadow manager holds for widgetId; the pro test polls
    // this through await.
    private String label(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.lbl_btn_connect_disconnect)).getText().toString();
    }

    @Test
    public void withoutProTheButtonOpensTheInAppPrompt() {
        int widgetId = widgets.createWidget(VpnWidgetProvider.class, R.layout.vpn_appwidget);
        // The action is CONNECT_DISCONNECT_ACTION with the widget id appended, so for widget id 1
        // the action ends in 1 and each widget's button gets its own action.
        context.sendBroadcast(new Intent(context, VpnWidgetProvider.class).setAction(VpnWidgetProvider.CONNECT_DISCONNECT_ACTION + widgetId));
        // The broadcast is delivered on the main looper, so it must be idled before the provider's
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals("ShowInAppPurchases", opened.getStringExtra("NOTIFICATION"));
    }

    @Test
    public void withProTheButtonTogglesTheConnection() throws Exception {
        ReflectionHelpers.setStaticField(VpnUtility.class, "testMode", true);
        server = TunnelHost.startServer(context);
        service = TunnelHost.startService(context);
        int widgetId = widgets.createWidget(VpnWidgetProvider.class, R.layout.vpn_appwidget);
        assertEquals("Connect", label(widgetId));

        // The label changes through a state broadcast rather than within the click itself, so
        // await polls until it reads Disconnect.
        widgets.getViewFor(widgetId).findViewById(R.id.btn_connect_disconnect).performClick();
        await(() -> label(widgetId).equals("Disconnect"));
        assertEquals(1, service.getState());
        assertTrue(server.events.contains("LOGIN"));

        widgets.getViewFor(widgetId).findViewById(R.id.btn_connect_disconnect).performClick();
        // Waiting for both the label and the server's LOGOUT means the null check below runs only
        // once the disconnect has finished on both sides.
        await(() -> label(widgetId).equals("Connect") && server.events.contains("LOGOUT"));
        assertEquals(null, VpnUtility.vpnService);
    }
}

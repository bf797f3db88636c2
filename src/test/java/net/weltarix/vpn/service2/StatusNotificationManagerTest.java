/*
 * Builds a status notification for a service that Robolectric created but did not start, then
 * reads back the last foreground notification that the service posted. The checks cover the
 * traffic text, the small and large icons, and the NOTIFICATION extra carried by the content
 * intent.
 */
package net.weltarix.vpn.service2;

import android.app.Notification;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service.NodeVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status notification's traffic figures switch from MB to GB at one gigabyte.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationManagerTest {

    @Test
    public void trafficFiguresSwitchToGigabytes() {
        Application context = RuntimeEnvironment.getApplication();
        NodeVpnService service = Robolectric.buildService(NodeVpnService.class).get();
        // 1073741823 bytes is one byte under 2^30, so it stays in MB: 1073741823 / 1048576 ≈
        // 1023.999, which rounds to 1024.00MB at two decimals. 3 × 2^30 / 2 bytes is exactly
        // 1.50GB.
        new StatusNotificationManager(context, service).showStatusNotification(1073741823L, 3L * 1073741824L / 2);

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sent: 1024.00MB, received: 1.50GB", status.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.green_circle_refresh, status.getSmallIcon().getResId());
        assertNotNull(status.getLargeIcon());
        assertEquals("Status", shadowOf(status.contentIntent).getSavedIntent().getStringExtra("NOTIFICATION"));
    }
}

/*
 * Checks that MainActivity schedules the speed test only when the stored performSpeedTest setting
 * is "true", and what that alarm does when it fires. The activity is built once without the
 * setting and once with it, and ShadowAlarmManager records what each build scheduled. The alarm's
 * PendingIntent is then sent by hand, and the test polls the stored list until the first server
 * has the smallest ping bucket. Finally it checks that the server saw exactly one TEST request.
 */
package net.weltarix.vpn.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import net.weltarix.vpn.client.ConnectionManager;
import net.weltarix.vpn.TunnelHost;
import net.weltarix.vpn.server.VpnServerStandIn;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.ui.MainActivity;

import static net.weltarix.vpn.TunnelHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The speed test: when the config server asks for it, the main screen schedules a repeating
 * alarm whose broadcast pings the stored servers and saves their ping buckets.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestAlarmTest {

    private Application context;
    private SettingManager settings;
    private VpnServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        settings = new SettingManager(context);
        server = TunnelHost.startServer(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alarmPingsTheStoredServersAndSavesTheirBuckets() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without performSpeedTest, building the screen schedules no alarm.
        assertNull(alarms.getNextScheduledAlarm());

        settings.putString("performSpeedTest", "true");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The repeating alarm runs hourly, and its broadcast is addressed to
        // SpeedTestAlarmReceiver with "speedTestTimer" in the alarm_message extra.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SpeedTestAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("speedTestTimer", broadcast.getStringExtra("alarm_message"));

        alarm.operation.send();
        // Each poll builds a new SettingManager and ConnectionManager, so it reads what the
        // receiver stored rather than an earlier copy. 100 is the lowest ping bucket, since
        // anything under 100 ms is raised to it.
        await(() -> new ConnectionManager(new SettingManager(context)).getServers("ALL").get(0).pingLen == 100);
        // Exactly one TEST request reaches the server per firing.
        assertEquals(1, server.events.stream().filter("TEST"::equals).count());
    }
}

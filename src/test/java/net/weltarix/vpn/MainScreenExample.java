package net.weltarix.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import net.weltarix.vpn.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: launches MainActivity under Robolectric, waits for the splash,
 * taps Continue on the first-launch notices, prints the texts the screen shows and writes screenshots of the main
 * screen, the drawer and the location dialog to target/main-screen.png, drawer.png and
 * location-dialog.png. Not a test: run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== First start: " + activity.getTitle() + " ==");
        print(root);

        // Wait for the splash to leave, then tap Continue on the first-launch notices.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(6));
        View next;
        while ((next = activity.findViewById(R.id.btn_continue)) != null) {
            next.performClick();
            shadowOf(activity.getMainLooper()).idle();
        }
        System.out.println("== Main screen ==");
        print(root);
        screenshot(root, "target/main-screen.png");

        // The drawer, opened with the home button. Robolectric draws no frames, so each frame's
        // step of the drawer's slide is made here.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        System.out.println("== Drawer ==");
        print(activity.findViewById(R.id.navList));
        screenshot(root, "target/drawer.png");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The location dialog, opened with the location selector
        activity.findViewById(R.id.btn_location_selector).performClick();
        shadowOf(activity.getMainLooper()).idle();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        System.out.println("== Location dialog ==");
        print(dialog);
        screenshot(dialog, "target/location-dialog.png");
    }

    private static void screenshot(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}

/*
 * The host's part of the README's start command (mvn -B -ntp test -Dtest=AppHost): boots the app
 * under Robolectric for a person, with the backend and contacts provider stand-ins running (as
 * AppTestCase starts them), from StartUpActivity as a new user, and writes what the screens show
 * to target/screens/: the splash, the sign-up form, then, after tapping sign up, each tab of
 * MainActivity. The normal test run leaves it out (pom.xml).
 */
package com.dalratro.call.thailand.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.ui.activities.MainActivity;
import com.dalratro.call.thailand.ui.activities.StartUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost extends AppTestCase {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void run() throws Exception {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        screenshot(startUp, "1-splash");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        screenshot(startUp, "2-sign-up");

        startUp.findViewById(R.id.sign_up_button).performClick();
        idleUntil(startUp::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(startUp).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            screenshot(main, (3 + i) + "-" + pager.getAdapter().getPageTitle(i));
        }
    }

    /** @brief Lets pending answers arrive, then draws the activity's window to a PNG. */
    private static void screenshot(Activity activity, String name) throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(SCREENS, name + ".png"));
    }
}

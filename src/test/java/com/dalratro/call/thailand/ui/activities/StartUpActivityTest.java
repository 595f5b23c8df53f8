package com.dalratro.call.thailand.ui.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dalratro.call.thailand.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Test
    public void newUserSeesSignUpAfterTheSplash() {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.sign_up_button));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(activity.findViewById(R.id.sign_up_button));
    }
}

package com.dalratro.call.thailand.ui.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class StartUpActivityTest extends AppTestCase {

    @Test
    public void newUserSeesSignUpAfterTheSplash() {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.sign_up_button));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(activity.findViewById(R.id.sign_up_button));
    }
}

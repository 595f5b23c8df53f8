package com.dalratro.call.thailand;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;

import com.dalratro.call.thailand.db.SpactronDBHelper;
import com.dalratro.call.thailand.models.CountryListFactory;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.services.VoIPService;
import com.dalratro.call.thailand.stubs.BackendServer;
import com.dalratro.call.thailand.stubs.ContactsProvider;
import com.dalratro.call.thailand.util.Notifier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the process-wide singletons start empty, as in a fresh process, and
 * the backend stand-in runs on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startApp() throws Exception {
        Field voip = VoIPService.class.getDeclaredField("sInstance");
        voip.setAccessible(true);
        if (voip.get(null) != null) {
            VoIPService.getInstance().UnInitialize();
        }
        for (Class<?> singleton : new Class<?>[]{VoIPService.class, UserProfile.class, Notifier.class,
                CountryListFactory.class, SpactronDBHelper.class}) {
            Field field = singleton.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field byIso = CountryListFactory.class.getDeclaredField("mCountryHashMapByIso");
        byIso.setAccessible(true);
        ((Map<?, ?>) byIso.get(null)).clear();
        // The tones are raw resources that Robolectric's MediaPlayer cannot measure by itself.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        BackendServer.start();
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * @brief Signs a device account up with the backend, as SignUpFragment does.
     */
    protected static UserProfile signUp() {
        UserProfile profile = UserProfile.getInstance();
        profile.appKey = "test-app-key";
        profile.isDeviceAccount = true;
        profile.saveProfile(BackendServer.createAccount("Test device", profile.appKey));
        profile.XMPPUserName = profile.userName;
        profile.XMPPPassword = profile.password;
        profile.saveProfile();
        return profile;
    }

    /**
     * @brief Runs the main looper until the condition holds (network answers arrive on other
     *        threads), failing after ten seconds.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        fail("condition not reached in time");
    }
}

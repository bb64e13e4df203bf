package com.sytanix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sytanix.AppHost;
import com.sytanix.activity.SignInAuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The start: the app launched as a phone's launcher does (application, RoboGuice's injector,
 * SplashActivity), following the screens it opens. Prints the screen reached and draws it to
 * target/start.png. README: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNoAccountReachesTheSignInScreen() {
        Activity screen = AppHost.launch();
        List<String> texts = AppHost.texts(screen);
        System.out.println("Screen reached: " + screen.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        if (AppHost.screenshot(screen, png)) {
            System.out.println("Drawn to " + png.getAbsolutePath());
        }
        assertEquals(SignInAuthenticatorActivity.class, screen.getClass());
        assertTrue(texts.size() > 0);
    }
}

/*
 * Runs the app's cold start under Robolectric: the splash activity is launched with a launcher
 * intent, and Host.follow picks up each activity the app starts next. Each screen's type is
 * asserted and the screen is saved through Host.save. The second launch repeats this in the same
 * application and expects the guide to be finishing already and to hand over to login by itself.
 */
package com.zalrevio.testhost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.mobileplatform.activity.AccountLoginActivity;
import com.zalrevio.mobileplatform.activity.GuideActivity;
import com.zalrevio.mobileplatform.activity.SplashActivity;
import com.zalrevio.weizhushou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the program (README): the launcher under the app's own Application, then the app's own flow.
 * Each screen it reaches is written to target/screens as a PNG and a text dump of its visible views.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Builds the intent a home-screen launcher sends (MAIN action, LAUNCHER category) with an
     * explicit component, so buildActivity starts SplashActivity as a cold start would.
     */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
    }

    @Test
    public void firstStartShowsGuideThenLoginPage_secondStartGoesStraightToLogin() throws Exception {
        Activity splash = Host.launch(SplashActivity.class, launcherIntent());
        Host.save(splash, "01-splash");
        // Follow waits up to 10 seconds of wall time while it advances the looper clock; a null
        // result fails the instanceof check with the message "null".
        Activity guide = Host.follow(splash, 10000);
        assertTrue(String.valueOf(guide), guide instanceof GuideActivity);
        Host.save(guide, "02-guide");

        // Clicking let_go makes the guide start the next activity, and follow then reads that
        // started intent.
        guide.findViewById(R.id.let_go).performClick();
        Activity login = Host.follow(guide, 5000);
        assertTrue(String.valueOf(login), login instanceof AccountLoginActivity);
        Host.save(login, "03-login");

        // The second start: the guide is still started but must already be finishing, and it
        // reaches login without a click.
        Activity again = Host.launch(SplashActivity.class, launcherIntent());
        Activity next = Host.follow(again, 10000);
        assertTrue(next instanceof GuideActivity);
        assertTrue(next.isFinishing());
        Activity loginAgain = Host.follow(next, 5000);
        assertTrue(String.valueOf(loginAgain), loginAgain instanceof AccountLoginActivity);
        Host.save(loginAgain, "04-second-start-login");
        // Login has to stay the live screen rather than finish straight away.
        assertFalse(loginAgain.isFinishing());
    }
}

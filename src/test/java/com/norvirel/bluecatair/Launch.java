package com.norvirel.bluecatair;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as a phone would and prints its screen, or its toast (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        System.out.println(screen(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /** Runs the main looper until the readings show or the error toast does. */
    static String screen(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 200 && activity.loading.getVisibility() == View.VISIBLE
                && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                : activity.tv1.getText().toString();
    }
}

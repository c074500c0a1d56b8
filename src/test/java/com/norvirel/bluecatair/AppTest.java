/*
 * Drives the app under Robolectric against a local HTTP server that every plain-HTTP fetch reaches
 * as its proxy; the server answers any path with the shared page string and records the path
 * asked. Tests whose result depends on the page set it first, since test order is not fixed, then
 * start MainActivity and poll it through Launch.screen until readings or an error toast appear.
 * Other tests check the stored city, the shortcut broadcast, the menu, and the Settings and About
 * screens.
 */
package com.norvirel.bluecatair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Sample page: city heading, newest hour and value, the 24-hour value, then hourly entries
     * oldest first, each between backslash-escaped quotes.
     */
    static final String PAGE = "<h2>Beijing </h2>Most recent 10:00<i a=\"\">57</i>was<i a=\"\"> 54</i>"
            + "data data\\\"08:00 50\\\"  \\\"09:00 51\\\"  .";
    /**
     * page is what the server sends next and asked is the last request path; both are static so
     * the server's handler thread and the tests share them.
     */
    static String page = PAGE, asked;
    static HttpServer site;

    /** Every fetch goes through a proxy on loopback that serves {@link #page}. */
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system choose a free port, read back below for the proxy setting.
        site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            asked = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes();
            // For the empty page this passes 0, which HttpServer treats as chunked transfer; the
            // body is still empty.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
    }

    /**
     * setup() runs the activity through create, start, resume and visible, returning without
     * waiting for any fetch.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static SharedPreferences city() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("city", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchStoresShanghaiAndAsksOnceForAShortcut() {
        start();
        // A second launch must not repeat the shortcut request: exactly one broadcast is expected.
        start();
        // With no city chosen beforehand, first launch must store "4".
        assertEquals("4", city().getString("city", ""));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("BlueCat Air", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        MainActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(2, menu.size());
        ShadowActivity main = shadowOf(activity);
        main.clickMenuItem(R.id.settings);
        assertEquals(Settings.class.getName(), main.getNextStartedActivity().getComponent().getClassName());
        main.clickMenuItem(R.id.about);
        assertEquals(About.class.getName(), main.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingTheSecondCityStoresTwoAndCloses() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Position 1 is the second row, so "2" must be stored.
        shadowOf((ListView) shadowOf(settings).getContentView()).performItemClick(1);
        assertEquals("2", city().getString("city", ""));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsTheAboutText() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView text = (TextView) shadowOf(about).getContentView();
        assertEquals(about.getString(R.string.about), text.getText().toString());
    }

    @Test
    public void showsTheStoredCitysReadingsNewestHourFirst() throws Exception {
        page = PAGE;
        // City "1" must produce the request path /mobile/post/1/1.html checked below.
        city().edit().putString("city", "1").commit();
        String screen = Launch.screen(start());
        assertEquals("/mobile/post/1/1.html", asked);
        // The city's trailing space and the leading space of " 54" are dropped, and hourly entries
        // appear reversed, 09:00 before 08:00.
        assertEquals("U.S. Department of State Air Quality\n\nBeijing\n\nMost recent 10:00\n57\n\n"
                + "Past 24-hour AQI was\n54\n\n09:00 51\n08:00 50\n", screen);
    }

    @Test
    public void newestReadingOfNoDataShowsAsSuch() throws Exception {
        // A non-numeric newest value must be shown as it stands.
        page = PAGE.replace("57", "No Data");
        assertTrue(Launch.screen(start()).contains("Most recent 10:00\nNo Data\n"));
    }

    @Test
    public void emptyPageShowsNoReadings() throws Exception {
        page = "";
        // With nothing to parse, the screen must still end in the "AQI was" label followed by
        // blank lines.
        assertTrue(Launch.screen(start()).endsWith("AQI was\n\n\n"));
    }

    @Test
    public void failedFetchToastsKeepsLoadingAndStopsRetryingOnPause() throws Exception {
        // Restored in the finally block so later tests reach the server again.
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = shown.get();
        try {
            // Launch.screen returns the toast text once any toast exists, so the error message
            // itself is compared.
            assertEquals(activity.getString(R.string.neterror), Launch.screen(activity));
            // The loading view stays visible after the error toast.
            assertEquals(View.VISIBLE, activity.loading.getVisibility());
            shown.pause();
            // Pausing must end the fetch thread; join waits up to 5 seconds before checking.
            activity.fetch.join(5000);
            assertFalse(activity.fetch.isAlive());
        } finally {
            System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
            // Launch.screen prefers the latest toast whenever one exists, so clearing it keeps the
            // error toast out of later screen reads.
            ShadowToast.reset();
        }
    }
}

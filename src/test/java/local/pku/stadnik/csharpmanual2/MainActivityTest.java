/*
 * Drives MainActivity through Robolectric by clicking its buttons and list rows, then checks the
 * layout id in la, the list adapter's items and what the WebView loaded. A class-wide setup serves
 * the stubs/site folder over HTTP and publishes its address in the themes.url system property.
 * GetThemes reads that property, and several tests build their expected addresses from it. A press
 * of «Темы» must be followed by joining the worker in gt and idling the main looper, because the
 * list appears only after the worker's posted callback runs there.
 */
package local.pku.stadnik.csharpmanual2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] THEMES = {"Введение", "Типы данных", "Классы и объекты"};

    /**
     * setup() takes the activity through create, start and resume, and JUnit builds a new instance
     * per test, so each test starts on a fresh main screen.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    // Serves stubs/site on a free port, unless -Dthemes.url points at a running stand-in already.
    @BeforeClass
    public static void serveStandIn() throws Exception {
        if (System.getProperty("themes.url") != null) return;
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The root path maps to index.html; any other request path is read as a file under
            // stubs/site.
            byte[] body = Files.readAllBytes(Paths.get("stubs/site", path.equals("/") ? "index.html" : path));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The exact byte count is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("themes.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static View view(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Each label must match exactly one view, so a missing or duplicated button fails here
        // with the label as the message.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private static void assertListShows(MainActivity activity, String... titles) {
        // Called with no titles, this checks for an empty list, as the failed-fetch test does.
        assertEquals(R.layout.themes, activity.la);
        ListAdapter adapter = activity.lv.getAdapter();
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], adapter.getItem(i));
    }

    private static void cutNetwork(MainActivity activity) {
        // With no active network the activity treats the device as offline and starts no fetch.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // Presses «Темы» and lets the worker finish and hand its themes to the screen.
    private static void pressThemes(MainActivity activity) throws InterruptedException {
        view(activity, "Темы").performClick();
        assertEquals(R.layout.main, activity.la); // the screen does not wait for the network
        // Waiting for the worker and then idling the main looper runs the callback it posted,
        // which brings up the list.
        activity.gt.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity openTheme(int position) throws InterruptedException {
        MainActivity activity = controller.get();
        pressThemes(activity);
        // The position is passed as both row position and row id, with no row view.
        activity.lv.performItemClick(null, position, position);
        return activity;
    }

    @Test
    public void startShowsMainScreenWithBothButtons() {
        MainActivity activity = controller.get();
        assertEquals(R.layout.main, activity.la);
        assertTrue(view(activity, "Темы") instanceof Button);
        assertTrue(view(activity, "О приложении") instanceof Button);
    }

    @Test
    public void themesListsTheContentsLinksInPageOrder() throws InterruptedException {
        MainActivity activity = controller.get();
        pressThemes(activity);
        System.out.println("Темы: " + String.join(", ", activity.th));
        assertListShows(activity, THEMES);
    }

    @Test
    public void themesWithoutNetworkWarnsAndStaysOnMain() {
        MainActivity activity = controller.get();
        cutNetwork(activity);
        view(activity, "Темы").performClick();
        assertEquals("Отсутствует подключение к Интернет", ShadowToast.getTextOfLatestToast());
        assertEquals(R.layout.main, activity.la);
        // th stays null because no fetch was started.
        assertNull(activity.th);
    }

    @Test
    public void laterPressesReuseTheFetchedListWithoutNetwork() throws InterruptedException {
        MainActivity activity = controller.get();
        pressThemes(activity);
        GetThemes first = activity.gt;
        activity.onBackPressed();
        cutNetwork(activity);
        view(activity, "Темы").performClick();
        // Getting the same worker object back shows that no second fetch was started.
        assertSame(first, activity.gt);
        assertListShows(activity, THEMES);
    }

    @Test
    public void failedFetchShowsAnEmptyList() throws Exception {
        String url = System.getProperty("themes.url");
        int port;
        // Opening and closing a socket on port 0 yields a port with nothing listening, so the
        // worker's connection is refused and it keeps its empty arrays.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("themes.url", "http://127.0.0.1:" + port + "/");
        try {
            MainActivity activity = controller.get();
            pressThemes(activity);
            assertListShows(activity);
        } finally {
            // The original address is restored even when an assertion fails, because later tests
            // read the same property.
            System.setProperty("themes.url", url);
        }
    }

    @Test
    public void tappedThemeOpensItsPageUnderItsTitle() throws InterruptedException {
        MainActivity activity = openTheme(1);
        assertEquals(R.layout.themeview, activity.la);
        String page = System.getProperty("themes.url") + "types.html";
        assertEquals(page, shadowOf(activity.wv).getLastLoadedUrl());
        assertEquals("Типы данных", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        // A false result means the WebView loads a same-site link itself instead of handing it
        // off.
        assertFalse(shadowOf(activity.wv).getWebViewClient().shouldOverrideUrlLoading(activity.wv, page));
    }

    @Test
    public void downloadIsHandedToABrowser() throws InterruptedException {
        MainActivity activity = openTheme(0);
        String file = System.getProperty("themes.url") + "manual.pdf";
        // The arguments are URL, user agent, content disposition, MIME type and length; only the
        // URL is expected back in the intent.
        shadowOf(activity.wv).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(file, intent.getDataString());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        MainActivity activity = controller.get();
        view(activity, "О приложении").performClick();
        assertEquals(R.layout.about, activity.la);
        // view doubles as an assertion that the about text appears exactly once.
        view(activity, activity.getString(R.string.about_text));
    }

    @Test
    public void backWalksArticleListMainThenCloses() throws InterruptedException {
        // From an article, back returns to the list and then to main. From About, back returns to
        // main, and only back on main finishes the activity.
        MainActivity activity = openTheme(2);
        activity.onBackPressed();
        assertListShows(activity, THEMES);
        activity.onBackPressed();
        assertEquals(R.layout.main, activity.la);
        view(activity, "О приложении").performClick();
        activity.onBackPressed();
        assertEquals(R.layout.main, activity.la);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheListAndTheOpenArticle() throws InterruptedException {
        pressThemes(controller.get());
        // recreate rebuilds the activity as a rotation would, and the new instance must show the
        // same three titles without another press.
        assertListShows(controller.recreate().get(), THEMES);
        controller.get().lv.performItemClick(null, 2, 2);
        MainActivity activity = controller.recreate().get();
        assertEquals(R.layout.themeview, activity.la);
        assertEquals("Классы и объекты", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(System.getProperty("themes.url") + "classes.html", shadowOf(activity.wv).getLastLoadedUrl());
        // The rebuilt WebView must have its download listener, JavaScript and client set again,
        // not only its URL.
        assertNotNull(shadowOf(activity.wv).getDownloadListener());
        assertTrue(activity.wv.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(activity.wv).getWebViewClient());
    }
}

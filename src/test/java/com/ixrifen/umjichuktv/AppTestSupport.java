package com.ixrifen.umjichuktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixrifen.umjichuktv.item.GridDramaItem;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.StandInSite;

/**
 * Runs the app as a user does: MainActivity's buttons show the sections, taps open the screens
 * by the intents the code builds, against the stand-in site on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String SITE = "http://127.0.0.1:" + StandInSite.PORT;
    private static HttpServer pages;
    private static int pageCount;

    static {
        try {
            new StandInSite(StandInSite.CATALOGUE, StandInSite.PORT);
        } catch (IOException e) {
            // serving already, started by an earlier test class of this run
        }
    }

    protected MainActivity main;

    /** Starts the app and taps the button of section i; the launch's one ad is left untried. */
    protected View sectionWithAd(int i) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.section_buttons)).getChildAt(i).performClick();
        idle(Duration.ZERO);
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The section i, after the launch's ad. */
    protected View section(int i) {
        View view = sectionWithAd(i);
        adsCnt("2");
        return view;
    }

    /** Shows a section's fragment with other arguments than the settings give. */
    protected View show(Fragment fragment, String baseUrl) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        adsCnt("2");
        Bundle args = new Bundle();
        args.putString("baseUrl", baseUrl);
        fragment.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        return fragment.getView();
    }

    protected static void adsCnt(String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("adsCnt", value).commit();
    }

    protected static String adsCnt() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).getString("adsCnt", null);
    }

    protected static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static void waitFor(BooleanSupplier condition) {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 500 && !done; i++) {
            idle(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            done = condition.getAsBoolean();
        }
        assertTrue("timed out", done);
    }

    /** The rows or cells the view shows once its load has ended. */
    protected static List<String> shown(AdapterView<?> view) {
        waitFor(() -> view.getAdapter() != null && !view.getAdapter().isEmpty());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            texts.add(item instanceof GridDramaItem ? ((GridDramaItem) item).getTitle() : item.toString());
        }
        return texts;
    }

    /** Waits until the page label reads the given page and the list has been rebound. */
    protected static List<String> pageShown(View root, AdapterView<?> view, String current, String last) {
        Object before = view.getAdapter();
        waitFor(() -> view.getAdapter() != before && text(root, R.id.fr01_currentpage).equals(current));
        assertEquals(last, text(root, R.id.fr01_lastpage));
        return shown(view);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Types the keyword into the search field and taps the search button. */
    protected static void search(View root, String keyword) {
        EditText edit = root.findViewById(R.id.fr20_edit);
        // Robolectric's activity keeps the focus that a tap into the field gives.
        shadowOf((Activity) edit.getContext()).setCurrentFocus(edit);
        edit.setText(keyword);
        root.findViewById(R.id.fr20_searchbtn).performClick();
    }

    /** Taps a row, past the 800 ms guard of the taps before it. */
    protected static void tap(AdapterView<?> view, int position) {
        idle(Duration.ofSeconds(1));
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /** The intent of the next screen the app opens. */
    protected static Intent started() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps a row and returns the intent of the screen it opens, which must be of the given class. */
    protected static Intent opens(AdapterView<?> view, int position, Class<? extends Activity> screen) {
        tap(view, position);
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Serves a page of the tests' own, for markup that the stand-in site never serves. */
    protected static synchronized String page(String html) throws IOException {
        return page("/page" + pageCount++, html, null, null);
    }

    /**
     * Serves a page at the path and at every path that begins with it; with latches, each request
     * counts down asked and is answered only once release is counted down.
     */
    protected static synchronized String page(String path, String html, CountDownLatch asked, CountDownLatch release)
            throws IOException {
        if (pages == null) {
            pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            pages.setExecutor(Executors.newCachedThreadPool());
            pages.start();
        }
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        pages.createContext(path, exchange -> {
            if (asked != null) {
                asked.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + pages.getAddress().getPort() + path;
    }
}

// Stand-in for the device that hosts the app: starts the stand-in site, then MainActivity under
// Robolectric; waits until the first section has loaded, prints the section buttons and the
// titles shown, and writes a picture of the screen to target/screen.png.
//   mvn -q test-compile exec:exec
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.ixrifen.umjichuktv.MainActivity;
import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.item.GridDramaItem;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import site.StandInSite;

/**
 * Under Robolectric the main looper runs posted work only when it is idled, so each wait pairs a
 * real sleep, which lets the network threads finish, with 50 ms of looper time. The process exits
 * with 0 only when the Launch test passed, and only after the site has been stopped.
 */
public class AppHost {

    public static void main(String[] args) throws Exception {
        StandInSite site = new StandInSite(StandInSite.CATALOGUE, StandInSite.PORT);
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        site.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void start() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            GridView grid = activity.findViewById(R.id.gridview);
            for (int i = 0; i < 300 && (grid.getAdapter() == null || grid.getAdapter().isEmpty()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // Give the posters a moment to arrive.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            ViewGroup buttons = activity.findViewById(R.id.section_buttons);
            StringBuilder line = new StringBuilder("sections:");
            for (int i = 0; i < buttons.getChildCount(); i++) {
                line.append(" [").append(((Button) buttons.getChildAt(i)).getText()).append("]");
            }
            System.out.println(line);
            System.out.println("first section, page 1:");
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                System.out.println("  " + ((GridDramaItem) grid.getAdapter().getItem(i)).getTitle());
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        }
    }
}

/*
 * Launches the app, waits until the radios tab's list has rows, gives image loading about a
 * second, then prints every visible text and writes the decor view as a PNG. NATIVE graphics mode
 * makes drawing into the Bitmap render real pixels.
 */
package fm.tuba.core;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the app from its launcher under
 * Robolectric against the station stand-in server, answers the first-run notices, waits for the
 * station list and its pictures, prints what the screen shows and saves it as
 * target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws IOException, InterruptedException {
		MainActivity main = launchApp();
		ListView stations = main.getLocalActivityManager().getActivity("tab_radios").findViewById(R.id.list);
		idleUntil("the station list", () -> stations.getChildCount() > 0);
		// Twenty rounds of 50 ms: the sleep lets background downloads finish, and idleFor moves
		// the looper clock forward so their posted and delayed results run.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		View screen = main.getWindow().getDecorView();
		System.out.println("Screen: " + texts(screen));
		// The bitmap takes the decor view's laid-out size, so it covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main-screen.png");
	}
}

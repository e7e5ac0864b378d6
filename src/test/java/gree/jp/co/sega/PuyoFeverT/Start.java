package gree.jp.co.sega.PuyoFeverT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.time.Duration;

import jp.talveren.android.sdk.PlatformTestRunner;
import jp.talveren.android.sdk.view.MainBrowserActivity;
import jp.talveren.android.sdk.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import platformserver.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start commands, not tests (surefire's default pattern leaves this class out): each
 * runs one activity under Robolectric, the host, with real pixels for a few seconds and writes a
 * PNG of its screen under the build directory.
 */
@RunWith(PlatformTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void game() throws Exception {
		// The device's part: the media player knows the length of every sound file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		PuyoFeverT_GREE activity = Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get();
		run(3000);
		// lockCanvas() gives no canvas under Robolectric, so the game's offscreen frame is the screen.
		SurfaceViewView game = (SurfaceViewView) ((ViewGroup) activity.getClientView()).getChildAt(0);
		save(game.graphics.getBitmap(), "game");
	}

	@Test
	public void splash() throws Exception {
		save(screen(Robolectric.buildActivity(SplashActivity.class).setup().get(), 1000), "splash");
	}

	@Test
	public void browser() throws Exception {
		PlatformServer.start();
		save(screen(Robolectric.buildActivity(MainBrowserActivity.class).setup().get(), 3000), "browser");
	}

	private static Bitmap screen(Activity activity, long ms) throws Exception {
		run(ms);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Lets the main looper and the app's own threads run for about ms milliseconds. */
	private static void run(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static void save(Bitmap bitmap, String name) throws Exception {
		String path = System.getProperty("build.dir", "target") + "/start-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}

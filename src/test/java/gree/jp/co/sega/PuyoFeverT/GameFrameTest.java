package gree.jp.co.sega.PuyoFeverT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import jp.Adlantis.Android.AdlantisView;
import jp.talveren.android.sdk.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PlatformTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameFrameTest {

	static SurfaceViewView view(PuyoFeverT_GREE a) {
		return (SurfaceViewView) ((ViewGroup) a.getClientView()).getChildAt(0);
	}

	/** The loop thread stops; the test steps frame() itself. */
	static SurfaceViewView stopped(PuyoFeverT_GREE a) throws Exception {
		SurfaceViewView v = view(a);
		v.loop = false;
		v.thread.join();
		return v;
	}

	/** A tap in the 480x320 space, then one frame. */
	static void tap(SurfaceViewView v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		x += v.graphics.ox;
		y += v.graphics.oy;
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		v.frame();
	}

	@Test
	public void startRunsTheLoopDrawingTheTitleWithTheAd() throws Exception {
		PuyoFeverT_GREE a = Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get();
		SurfaceViewView v = view(a);
		ViewGroup layout = (ViewGroup) a.getClientView();
		// the title art (orange) is in the middle of the offscreen frame
		int px = 0;
		for (int i = 0; i < 300 && (layout.getChildCount() < 2 || px != 0xFF8C00); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			px = v.graphics.getBitmap().getPixel(240 + v.graphics.ox, 110 + v.graphics.oy) & 0xFFFFFF;
		}
		assertTrue(v.thread.isAlive());
		assertEquals(SurfaceViewView.ST_TITLE, v.state);
		assertEquals(0xFF8C00, px);
		assertTrue(layout.getChildAt(1) instanceof AdlantisView);
		// a larger surface: the 480x320 screen sits in its middle, black around it
		v.surfaceChanged(v.getHolder(), 0, 800, 480);
		Thread.sleep(200);
		assertEquals(0xFF8C00, v.graphics.getBitmap().getPixel(400, 190) & 0xFFFFFF);
		assertEquals(0xFF000000, v.graphics.getBitmap().getPixel(5, 5));
		v.loop = false;
	}

	/** On a larger surface the origin moves: a filled quarter arc is a pie slice there */
	@Test
	public void arcsFollowTheOrigin() {
		Graphics g = new Graphics(480, 320, 0, 0);
		g.setOrigin(100, 50);
		g.setColor(0x64FF0000);
		g.fillArc(0, 0, 40, 40, 0, 90);
		assertEquals(0xFF0000, g.getBitmap().getPixel(125, 75) & 0xFFFFFF);
	}

	@Test
	public void menuKeysChangeScreensAndOptionsAreReadByTheNextStart() throws Exception {
		SurfaceViewView v = stopped(Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get());
		v.surfaceChanged(v.getHolder(), 0, 600, 400); // touches are moved into the 480x320 space
		tap(v, 10, 300);
		assertEquals(SurfaceViewView.ST_MENU, v.state);
		tap(v, 10, 10); // no key there
		assertEquals(SurfaceViewView.ST_MENU, v.state);
		tap(v, 330, 240);
		assertEquals(SurfaceViewView.ST_OPTION, v.state);
		tap(v, 300, 90); // sound off
		tap(v, 440, 160); // volume up
		tap(v, 300, 230); // flicks
		assertTrue(Silent.getInstance().isSilent());
		tap(v, 420, 292);
		assertEquals(SurfaceViewView.ST_MENU, v.state);

		Silent.getInstance().setSilent(false);
		SurfaceViewView w = stopped(Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get());
		assertFalse(w.sound);
		assertEquals(5, w.volume);
		assertEquals(1, w.controlMode);
		assertTrue(Silent.getInstance().isSilent());
	}

	@Test
	public void emptyOrShortSaveFileGivesDefaults() throws Exception {
		for (byte[] d : new byte[][] { {}, { 0, 1, 1 } }) {
			try (FileOutputStream o = RuntimeEnvironment.getApplication().openFileOutput("save.dat", 0)) {
				o.write(d);
			}
			SurfaceViewView v = stopped(Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get());
			assertTrue(v.sound);
			assertEquals(4, v.volume);
			assertEquals(0, v.controlMode);
			assertEquals(0, v.best);
			assertFalse(Silent.getInstance().isSilent());
		}
	}

	@Test
	public void pauseThenResumeReturnsToTheSameScreenWithTheLoopGoing() throws Exception {
		ActivityController<PuyoFeverT_GREE> c = Robolectric.buildActivity(PuyoFeverT_GREE.class).setup();
		SurfaceViewView v = view(c.get());
		tapLive(v, 10, 300);
		assertEquals(SurfaceViewView.ST_MENU, v.state);
		c.pause().stop();
		assertEquals(SurfaceViewView.ST_PAUSE, v.state);
		assertTrue(v.resume_flag);
		c.restart().resume();
		assertFalse(v.resume_flag);
		tapLive(v, 10, 10); // beside the continue button
		assertEquals(SurfaceViewView.ST_PAUSE, v.state);
		tapLive(v, 240, 220);
		assertEquals(SurfaceViewView.ST_MENU, v.state);
		assertTrue(v.thread.isAlive());
		v.loop = false;
	}

	/** The device's side of a sound player: its volume as the game last set it. */
	private static float volume(Object sound) throws Exception {
		java.lang.reflect.Field f = sound.getClass().getDeclaredField("player");
		f.setAccessible(true);
		return shadowOf((android.media.MediaPlayer) f.get(sound)).getLeftVolume();
	}

	@Test
	public void musicEffectsAndVoicesPlayAtTheOptionVolumeAndSoundOffMutes() throws Exception {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(s -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		SurfaceViewView v = stopped(Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get());
		v.frame();
		Thread.sleep(200); // the sound thread starts what the frame asked for
		assertTrue(v.wSound.bgm.isPlaying());
		assertEquals(0.8f, volume(v.wSound.bgm), 0.001f);
		tap(v, 10, 300);
		Thread.sleep(200);
		assertTrue(v.wSound.se.isPlaying());
		tap(v, 330, 240); // options: sound off mutes the music, sound on gives its volume back
		tap(v, 300, 90);
		assertEquals(0f, volume(v.wSound.bgm), 0f);
		tap(v, 300, 90);
		assertEquals(0.8f, volume(v.wSound.bgm), 0.001f);
		tap(v, 420, 292);
		tap(v, 100, 150); // easy: the story, its dialogue, then the match's first voice
		for (int i = 0; i < 80 && v.state != SurfaceViewView.ST_MATCH; i++) {
			tap(v, 10, 300);
		}
		assertTrue(v.wSound.voice.isPlaying());
		Thread.sleep(200); // the match's music has started
		v.InitGamePause(1);
		assertFalse(v.wSound.bgm.isPlaying());
		v.IntoGamePause();
		assertTrue(v.wSound.bgm.isPlaying());
	}

	/** A tap that the running loop picks up. */
	private static void tapLive(SurfaceViewView v, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + v.graphics.ox, y + v.graphics.oy, 0));
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + v.graphics.ox, y + v.graphics.oy, 0));
		Thread.sleep(300);
	}
}

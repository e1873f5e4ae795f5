/*
 * Tests the movie player by calling its methods through GameHost.call, the way the game reaches
 * them, on a freshly set-up MainActivity. The tests check the black board placed over the content
 * view, the VideoView inside it, pause and resume, reuse of the board after Destroy, and the skip
 * dialog, comparing the messages the game receives with the expected list. Posted UI work only
 * runs when idle() drains the main looper, so each call that changes views is followed by idle().
 */
package jp.co.misarel.unity_plugins;

import static jp.co.misarel.unity_plugins.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.misarel.unity_plugins.movie_player.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final Player player = new Player();
	private Activity activity;

	@Before
	public void launch() throws Exception {
		// setup() takes the activity through create, start and resume, so its content view exists
		// before the player adds the board.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// each test is a new process: no board from an earlier test's activity
		Field board = Player.class.getDeclaredField("layout");
		board.setAccessible(true);
		// A null target is allowed because the field is static.
		board.set(null, null);
	}

	/** Starts the movie as the game does and returns its black board. */
	private ViewGroup start(String path) throws Exception {
		// Start posts its view work to the main looper; idle() runs it before the board is read.
		assertEquals(true, call(player, "Start", "Movie", path));
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The board is expected to be the last child, drawn above the game's views.
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void moviePlaysFullWidthOnABlackBoardAndReportsToTheGame() throws Exception {
		ViewGroup board = start("/sdcard/opening.mp4");
		// 0xFF000000 is fully opaque black.
		assertEquals(0xFF000000, ((ColorDrawable) board.getBackground()).getColor());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, board.getLayoutParams().height);
		VideoView video = (VideoView) board.getChildAt(0);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(Gravity.CENTER, params.gravity);
		assertEquals("/sdcard/opening.mp4", shadowOf(video).getVideoPath());

		// Simulates the media becoming ready; the player is expected to start playback then.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		// Each input yields one message, in dispatch order; the back key is reported without a key
		// code, while other keys carry theirs.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(Arrays.asList("Movie.OnTouch()", "Movie.OnKey(" + KeyEvent.KEYCODE_VOLUME_UP + ")",
				"Movie.OnBackKey()", "Movie.OnCompletion()"), messages());
	}

	@Test
	public void pauseResumeAndApplicationPauseKeepThePlace() throws Exception {
		VideoView video = (VideoView) start("/sdcard/opening.mp4").getChildAt(0);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		call(player, "Pause");
		assertFalse(video.isPlaying());
		call(player, "Resume");
		assertTrue(video.isPlaying());

		// 4200 ms is saved by ApplicationPause; the seekTo(0) afterwards checks that
		// ApplicationResume restores the saved place rather than the current one.
		video.seekTo(4200);
		call(player, "ApplicationPause");
		video.seekTo(0);
		call(player, "ApplicationResume");
		assertEquals(4200, video.getCurrentPosition());
	}

	@Test
	public void destroyHidesTheBoardAndTheNextStartUsesItAgain() throws Exception {
		ViewGroup board = start("/sdcard/opening.mp4");
		call(player, "Destroy");
		idle();
		// Destroy empties and hides the board without removing it, and the next Start reuses the
		// same instance.
		assertEquals(0, board.getChildCount());
		assertEquals(View.GONE, board.getVisibility());

		assertSame(board, start("/sdcard/ending.mp4"));
		assertEquals(View.VISIBLE, board.getVisibility());
		assertEquals("/sdcard/ending.mp4", shadowOf((VideoView) board.getChildAt(0)).getVideoPath());
	}

	@Test
	public void dialogOverTheMovieAnswersYesNoAndCancelAndIgnoresASecondCall() throws Exception {
		start("/sdcard/opening.mp4");
		// Arguments are the title, the message, then the positive and negative button labels.
		call(player, "DisplayDialog", "Skip", "Skip the movie?", "Yes", "No");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Skip", shadowOf(dialog).getTitle());
		assertEquals("Skip the movie?", shadowOf(dialog).getMessage());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// A second call while a dialog is showing must leave the first dialog in place.
		call(player, "DisplayDialog", "Other", "Other", "Yes", "No");
		idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		call(player, "DisplayDialog", "Skip", "Skip the movie?", "Yes", "No");
		idle();
		// Both the negative button and a cancel are expected to report OnDialogNo.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		call(player, "DisplayDialog", "Skip", "Skip the movie?", "Yes", "No");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals(Arrays.asList("Movie.OnDialogYes()", "Movie.OnDialogNo()", "Movie.OnDialogNo()"), messages());
	}
}

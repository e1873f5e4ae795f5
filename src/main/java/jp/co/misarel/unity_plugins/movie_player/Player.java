/*
 * Plays a video full screen over the Unity view and reports events back to one Unity object. Start
 * stores the object name and, on the UI thread, builds a VideoView whose listeners forward
 * completion, touches and keys as UnitySendMessage calls. It adds that view to a black
 * FrameLayout, which every instance shares through a static field. Playback starts once the video
 * is prepared, and that step also stores the MediaPlayer. Pause, Resume and the application pause
 * pair act on the current view, Destroy takes it down on the UI thread, and DisplayDialog shows a
 * yes/no dialog whose answers go to the same object.
 */
package jp.co.misarel.unity_plugins.movie_player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

public class Player {
    private static final String TAG = "UnityMP";
    private String mGameObjectName = "";
    private VideoView mVideoView = null;
    /**
     * Position in milliseconds, saved by ApplicationPause and restored by ApplicationResume.
     */
    private int mPausePossition = 0;
    /**
     * Static, so the black backing layout is added to the activity once and reused by later
     * players; the shown code only hides it and never removes it.
     */
    private static FrameLayout layout = null;
    private MediaPlayer mMediaPlayer = null;
    private AlertDialog mDisplayDialog = null;

	/**
	 * Returns true at once; the view is built later on the UI thread, so mVideoView stays null for
	 * a while and Pause or Resume called in that time does nothing.
	 */
	boolean Start(String gameObject, final String _path) {
		mGameObjectName = gameObject;
		final Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
                    // ビデオビューの生成
                    mVideoView = new VideoView(unityActivity);

                    // mVideoViewの設定
                    mVideoView.setVideoPath(_path);

                    // userがビデオビューにフォーカスを当てられるようにする
					mVideoView.setFocusable(true);
					mVideoView.setFocusableInTouchMode(true);
                    // 背景色の設定
                    mVideoView.setBackgroundColor(Color.TRANSPARENT);
                    // 最前面に表示
                    mVideoView.setZOrderOnTop(true);
                    mVideoView.setZOrderMediaOverlay(true);

                    // リスナーを設定
                    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback starts only after preparation, and the MediaPlayer kept
                            // here is the one Destroy releases.
                            mVideoView.start();
                            Player.this.mMediaPlayer = mp;
                        }
                    });
                    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
							UnityPlayer.UnitySendMessage(mGameObjectName, "OnCompletion", "");
                        }
                    });
                    mVideoView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							UnityPlayer.UnitySendMessage(mGameObjectName, "OnTouch", "");
                            // falseなのは別のタッチイベントも生かすため
							return false;
						}
					});
					mVideoView.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
								UnityPlayer.UnitySendMessage(mGameObjectName, "OnBackKey", "");
                            } else {
								// Any other key sends its code as a decimal string; e.g. key code
								// 24 is sent as "24".
								UnityPlayer.UnitySendMessage(mGameObjectName, "OnKey", String.format("%d", keyCode));
                            }
                            // falseなのは別のキーイベントも生かすため
							return false;
						}
					});

                    // layoutがないとき準備
                    if(layout == null) {
                        // 背面にくっつく黒いボード
                        layout = new FrameLayout(unityActivity);
                        unityActivity.addContentView(layout,
								new LayoutParams(
																	  LayoutParams.MATCH_PARENT,
																	  LayoutParams.MATCH_PARENT));
						layout.setFocusable(true);
						layout.setFocusableInTouchMode(true);
						layout.setBackgroundColor(Color.BLACK);
                    }

					// The view fills the layout's width, wraps the video's height and is centred
					// on the black board.
					layout.addView(mVideoView,
								   new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
																LayoutParams.WRAP_CONTENT,
																Gravity.CENTER));
					// Shows the layout again after an earlier Destroy hid it.
					layout.setVisibility(View.VISIBLE);
				}
			});
		return true;
    }

	public void Pause() { if(mVideoView != null) {
		mVideoView.pause();
	}}
	public void Resume() { if(mVideoView != null) {
		mVideoView.start();
	}}
	public void ApplicationPause() { if(mVideoView != null) {
		// Only records the position; ApplicationResume seeks back to it but does not restart
		// playback.
		mPausePossition = mVideoView.getCurrentPosition();
	}}
	public void ApplicationResume() { if(mVideoView != null) {
		mVideoView.seekTo(mPausePossition);
	}}
	public void Destroy() {
        Activity unityActivity = UnityPlayer.currentActivity;
        unityActivity.runOnUiThread(new Runnable() {
			public void run() {
		// This runs after any Start work queued earlier on the UI thread, so a view created by
		// Start is seen here.
		if(mVideoView != null) {
                    mVideoView.stopPlayback();
                    mVideoView.setVisibility(View.GONE);
					// layout is non-null here, since a view only exists after Start has created
					// the layout.
					layout.removeView(mVideoView);
                    mVideoView = null;
		}
                if(mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
            }
            
                if( mDisplayDialog != null) {
                    if(mDisplayDialog.isShowing()) {
                        mDisplayDialog.dismiss();
                    }
                    mDisplayDialog = null;
                }

				layout.setVisibility(View.GONE);
            }
        });
	}

	public void DisplayDialog(
            final String title ,
            final String message ,
            final String yesText ,
            final String noText ) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                // A dialog already on screen is left alone, so repeated calls show at most one; a
                // dialog that is no longer showing is replaced with the new text.
                if(mDisplayDialog == null || !(mDisplayDialog.isShowing()) ) {
                    AlertDialog.Builder alertDialogBuilder;
                    alertDialogBuilder = new AlertDialog.Builder(unityActivity);
                    alertDialogBuilder.setTitle(title);
                    alertDialogBuilder.setMessage(message);

                    // yes
                    alertDialogBuilder.setPositiveButton(
						yesText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								UnityPlayer.UnitySendMessage(mGameObjectName, "OnDialogYes", "");
							}
						});
                    // no
                    alertDialogBuilder.setNegativeButton(
						noText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								UnityPlayer.UnitySendMessage(mGameObjectName, "OnDialogNo", "");
							}
						});
                    // cancel
                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							// Cancelling, e.g. with the back key, sends the same "OnDialogNo" as
							// the no button.
							UnityPlayer.UnitySendMessage(mGameObjectName, "OnDialogNo", "");
						}
					});
					alertDialogBuilder.setCancelable(true);
                    mDisplayDialog = alertDialogBuilder.create();
                    mDisplayDialog.show();
                }
            }
        });
    }
}

/*
 * Plays the video whose address arrives in the launching intent's "url" extra, using a
 * SuperVideoPlayer under a transparent, untitled title bar whose left button closes the screen.
 * onCreate wires the player callback and then simulates a tap on the play button, so onClick
 * starts playback at once. The player's close callback and onDestroy both close the player, and
 * onDestroy also detaches the callback and recycles the player.
 */
package net.taldatec.wet.zenitour.ui.publish;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;

public class VideoPlayActivity1 extends BaseActivity implements View.OnClickListener{
    private SuperVideoPlayer mSuperVideoPlayer;

    private View mPlayBtnView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play1);
        findViewById(R.id.titlelayout_layout).setBackgroundColor(0);
        ((TextView)findViewById(R.id.titlelayout_title_tv)).setText("");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSuperVideoPlayer = (SuperVideoPlayer) findViewById(R.id.video_player_item_1);
        mPlayBtnView = findViewById(R.id.play_btn);
        mPlayBtnView.setOnClickListener(this);
        mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);
        // Triggers onClick immediately, so playback starts without a user tap; it must come after
        // the click listener and the callback are set.
        mPlayBtnView.performClick();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Audio service lookups are answered by the application context instead of this
        // activity's, so the audio manager is not bound to the activity.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name))
                    return getApplicationContext().getSystemService(name);
                return super.getSystemService(name);
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSuperVideoPlayer.close();
        mVideoPlayCallback = null;
        mSuperVideoPlayer.setVideoPlayCallback(null);
        mSuperVideoPlayer.recyle();
        System.gc();
    }

    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {

        @Override
        public void onCloseVideo() {
            mSuperVideoPlayer.close();
            mSuperVideoPlayer.setVisibility(View.GONE);
            finish();
        }

        @Override
        public void onSwitchPageType() {
        }

        @Override
        public void onPlayFinish() {

        }
    };
    @Override
    public void onClick(View view) {
        mPlayBtnView.setVisibility(View.GONE);
        mSuperVideoPlayer.setVisibility(View.VISIBLE);
        mSuperVideoPlayer.setAutoHideController(false);
        // The extra is required, because Uri.parse throws on a null string.
        String url=getIntent().getStringExtra("url");
        Uri uri = Uri.parse(url);

        // Position 0 means playback always begins at the start of the video.
        mSuperVideoPlayer.loadAndPlay(uri, 0);
    }
}

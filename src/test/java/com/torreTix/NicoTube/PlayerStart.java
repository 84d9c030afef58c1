/*
 * Builds the Intent, lets setup() take the player to resumed, and then does all further work in
 * one polling loop on the test thread. Each pass idles the main looper, moves the video on and
 * fires the action list once. When time runs out it reads the views, the latest dialog and the
 * video and result state, and only then takes the player through pause, stop and destroy.
 */
package com.torreTix.NicoTube;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the real Player in its host, here Robolectric, with the Intent extras url, pageUrl
 * and playState from -D options, keeps the main looper running for -Dseconds while the video plays
 * on, prints what the screen holds and leaves the player. -Dactions, once comments have loaded,
 * clicks views and menu items by id name and types text=WORDS (_ for a space), in order. A launcher: it asserts nothing and is not part of
 * the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class)
                .putExtra("url", System.getProperty("url"))
                .putExtra("pageUrl", System.getProperty("pageUrl", ""))
                .putExtra("playState", Integer.getInteger("playState", 0));
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class, intent).setup();
        Player player = controller.get();
        VideoView video = player.findViewById(R.id.VideoView01);
        // An unset or empty -Dactions splits to one empty string, whose id lookup gives 0 and
        // which matches no prefix, so it does nothing.
        String[] actions = System.getProperty("actions", "").trim().split("\\s+");
        boolean acted = false;
        // The deadline is wall-clock time, as the player's timers take real time; -Dseconds=10
        // gives about 100 passes.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
                System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            if (video.isPlaying()) {
                // A 100 ms step per 100 ms sleep keeps the position roughly level with elapsed
                // time, because the video view here moves only when seeked.
                video.seekTo(video.getCurrentPosition() + 100); // the device plays on
            }
            // acted makes the actions run once, on the first pass after the bar stops being
            // visible; if it never does, no action runs.
            if (!acted && player.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE) {
                acted = true;
                for (String action : actions) {
                    // getIdentifier gives 0 for a name with no id resource.
                    int id = player.getResources().getIdentifier(action, "id", player.getPackageName());
                    if (action.startsWith("text=")) {
                        ((EditText) player.findViewById(R.id.EditText01)).setText(action.substring(5).replace('_', ' '));
                    } else if (action.startsWith("item")) {
                        // Names such as item01 are clicked as menu items rather than as views.
                        shadowOf(player).clickMenuItem(id);
                    } else if (id != 0) {
                        // Any other name without an id is skipped.
                        player.findViewById(id).performClick();
                    }
                }
            }
        }
        System.out.println("count line: " + ((TextView) player.findViewById(R.id.textView1)).getText());
        FrameLayout frame = player.findViewById(R.id.FrameLayout02);
        if (frame.getVisibility() != View.VISIBLE) {
            System.out.println("comments hidden");
        } else {
            for (int i = 0; i < frame.getChildCount(); i++) {
                TextView comment = (TextView) frame.getChildAt(i);
                // Emptied views stay in the frame after their comment ends and are left out here;
                // x and y are the paddings that place a comment.
                if (comment.getText().length() > 0) {
                    System.out.printf("comment: %s colour #%08X x %d y %d%n", comment.getText(),
                            comment.getCurrentTextColor(), comment.getPaddingLeft(), comment.getPaddingTop());
                }
            }
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        System.out.println("video: " + shadowOf(video).getVideoURIString() + (video.isPlaying() ? " playing at " : " held at ")
                + video.getCurrentPosition() + " ms; result " + shadowOf(player).getResultCode()
                + (player.isFinishing() ? ", closed" : ""));
        // Comes after the report, so the report shows the player while it was still open.
        controller.pause().stop().destroy(); // the user leaves the player
        System.out.println("left the player");
    }
}

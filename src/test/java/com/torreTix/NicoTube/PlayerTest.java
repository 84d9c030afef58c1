/*
 * Runs the Player activity under Robolectric against a CommentServer on the port of
 * -DcommentServer, with a fresh server and fresh players for each test. Tests post comments over
 * HTTP, open players through controller, which records them for teardown, and drive the real
 * looper with run and waitFor, since the player's timers and tasks take wall time. awaitTasks and
 * whileATickDraws line up background fetches and sends with the moment a comment view is drawn.
 * Results come from views, shadows, ShadowLog and the server's stored forms.
 */
package com.torreTix.NicoTube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import stubs.CommentServer;

/** The jobs of Player, run as its host runs it, against stubs/CommentServer.java. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String SERVER = System.getProperty("commentServer");
    /**
     * The tests expect youtube as domain and abc123, from the id parameter, as video id; a url
     * with only v=abc123 is expected to set nothing up.
     */
    private static final String VIDEO = "http://www.youtube.com/watch?v=x&id=abc123";
    /**
     * The default locale as toString gives it, such as en_US; comments posted with it survive the
     * locale filter.
     */
    private static final String MINE = Locale.getDefault().toString();

    /**
     * Empty at the start of each test; tests that stop it early set it to null so stop() skips it.
     */
    private CommentServer server;
    /**
     * Every player opened in a test, each destroyed in stop() before the next test.
     */
    private final List<ActivityController<Player>> players = new ArrayList<ActivityController<Player>>();

    @Before
    public void startServer() throws IOException {
        server = CommentServer.start(URI.create(SERVER).getPort());
    }

    @After
    public void stop() {
        for (ActivityController<Player> player : players) {
            player.destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void opensVideoHeldPausedUntilCommentsLoad() {
        Player player = open(VIDEO, 0);
        VideoView video = player.findViewById(R.id.VideoView01);
        assertEquals(VIDEO, shadowOf(video).getVideoURIString());
        waitFor(() -> video.isPlaying());
        // The state before playing was PAUSE, so the video was held paused before it started.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getPrevVideoState());
    }

    @Test
    public void unknownDomainOrVideoIdSetsNothingUp() {
        // An unknown domain, and a youtube url with no id parameter; neither may get a video, and
        // the progress bar must stay up.
        for (String url : new String[] {"http://www.example.com/watch?id=abc123", "http://www.youtube.com/watch?v=abc123"}) {
            ActivityController<Player> controller = controller(url, 0);
            Player player = controller.get();
            run(300);
            // Send and reload from the menu; awaitTasks and run(0) then let any task they start
            // finish and post its result before the checks.
            shadowOf(player).clickMenuItem(R.id.item01);
            shadowOf(player).clickMenuItem(R.id.item03);
            awaitTasks();
            run(0);
            assertNull(shadowOf((VideoView) player.findViewById(R.id.VideoView01)).getVideoURIString());
            assertEquals(View.VISIBLE, player.findViewById(R.id.progressBar1).getVisibility());
            // Pause and resume with nothing set up must not throw.
            controller.pause().resume();
        }
    }

    @Test
    public void loadsTheVideosCommentsAndPlays() throws IOException {
        // Only comments whose vid matches are fetched, so the count is 1 although the server holds
        // two.
        post("mine", 0, 0, 0, MINE, "abc123");
        post("another video", 0, 0, 0, MINE, "zzz999");
        Player player = loaded(open(VIDEO, 0));
        TextView count = player.findViewById(R.id.textView1);
        assertEquals(player.getString(R.string.comment_count) + " 1.", count.getText().toString());
        assertTrue(((VideoView) player.findViewById(R.id.VideoView01)).isPlaying());
        waitFor(() -> shown(player, "mine") != null);
        assertNull(shown(player, "another video"));
        // The count line is cleared once playback has run a while.
        waitFor(() -> count.getText().length() == 0);
    }

    @Test
    public void serverDownRetriesThreeTimesThenShowsErrorAndPlays() {
        // With nothing listening every fetch fails; the dialog must come only after three attempts
        // spread over at least 8 s, within waitFor's 20 s.
        server.stop();
        server = null;
        long start = System.currentTimeMillis();
        Player player = open(VIDEO, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(System.currentTimeMillis() - start >= 8000);
        assertEquals(3, attempts());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.error_comment_get), shadowOf(dialog).getMessage().toString());
        // After confirming, the result is RESULT_OK and the video plays on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(((VideoView) player.findViewById(R.id.VideoView01)).isPlaying());
    }

    @Test
    public void answerThatIsNotJsonShowsErrorWithoutRetry() throws IOException {
        server.stop();
        server = null;
        // Answers every path on the same port with 200 and the 9 bytes of "not json.", so the
        // fetch succeeds but cannot be parsed; finally stops it, as stop() only handles server,
        // now null.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(SERVER).getPort()), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 9);
            exchange.getResponseBody().write("not json.".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        broken.start();
        try {
            open(VIDEO, 0);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // A reply that arrives but does not parse is not retried.
            assertEquals(1, attempts());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void drawsCommentsByTimeColourAndStyle() throws IOException {
        // Arguments are comment, vtime, color, style: colours 1, 3, 2, 6 are yellow, cyan, green,
        // red, in the radio cycle's order, and style 0 flows, 1 sits at the bottom, 2 at the top.
        post("flow1", 1000, 1, 0, MINE, "abc123");
        post("flow2", 1000, 3, 0, MINE, "abc123");
        post("bottom", 1000, 2, 1, MINE, "abc123");
        post("top", 1000, 6, 2, MINE, "abc123");
        Player player = loaded(open(VIDEO, 0));
        FrameLayout frame = player.findViewById(R.id.FrameLayout02);
        VideoView video = player.findViewById(R.id.VideoView01);
        run(300);
        // At position 0 nothing with vtime 1000 is drawn yet.
        assertNull(shown(player, "flow1"));

        video.seekTo(1000);
        waitFor(() -> shown(player, "top") != null);
        TextView flow1 = shown(player, "flow1");
        assertEquals(Color.YELLOW, flow1.getCurrentTextColor());
        // A flowing comment starts with its left padding at the frame's width, just past the right
        // edge, in bold at 20 sp.
        assertEquals(frame.getWidth(), flow1.getPaddingLeft());
        assertEquals(0, flow1.getPaddingTop());
        assertEquals(Typeface.BOLD, flow1.getTypeface().getStyle());
        assertEquals(20f, flow1.getTextSize() / player.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals(Color.CYAN, shown(player, "flow2").getCurrentTextColor());
        // Lines are 36 px high: the second flowing comment at the same time takes the next line,
        // and a bottom comment the last whole line, e.g. a 480 px frame has 13 lines, so (13 - 1)
        // * 36 = 432.
        assertEquals(36, shown(player, "flow2").getPaddingTop());
        assertEquals(Color.GREEN, shown(player, "bottom").getCurrentTextColor());
        assertEquals((frame.getHeight() / 36 - 1) * 36, shown(player, "bottom").getPaddingTop());
        assertEquals(Color.RED, shown(player, "top").getCurrentTextColor());
        assertEquals(0, shown(player, "top").getPaddingTop());

        video.seekTo(3000);
        waitFor(() -> flow1.getPaddingLeft() < frame.getWidth());
        assertEquals(0, flow1.getPaddingTop());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(20);
        // Two of four seconds in, it has moved half of frame width plus text width measured at
        // size 20, e.g. width 320 and text 50 give 320 - 370 / 2 = 135.
        assertEquals("halfway through its 4 s", frame.getWidth() - (frame.getWidth() + (int) paint.measureText("flow1")) / 2,
                flow1.getPaddingLeft());

        video.seekTo(5000);
        // Four seconds after vtime the flowing view is emptied and top is no longer shown.
        waitFor(() -> flow1.getText().length() == 0);
        assertNull(shown(player, "top"));
    }

    @Test
    public void sendsCommentWithPositionStyleAndColour() throws IOException {
        Player player = loaded(open(VIDEO, 0));
        ((VideoView) player.findViewById(R.id.VideoView01)).seekTo(1500);
        // The comment's vtime will be the position seeked to above, 1500.
        shadowOf(player).clickMenuItem(R.id.item01);
        View row = player.findViewById(R.id.linearLayout2);
        EditText edit = player.findViewById(R.id.EditText01);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(edit.hasFocus());
        // The first click selects the upper button in white and the second cycles it to yellow,
        // hence style 2 and color 1 below.
        player.findViewById(R.id.radio2).performClick();
        player.findViewById(R.id.radio2).performClick();
        edit.setText("hello");
        // Sending hides the row and empties the field at once, before the post reaches the server.
        player.findViewById(R.id.Button01).performClick();
        assertEquals(View.GONE, row.getVisibility());
        assertEquals("", edit.getText().toString());
        waitFor(() -> server.comments().size() == 1);
        Map<String, String> form = server.comments().get(0);
        assertEquals("hello", form.get("comment"));
        assertEquals("1500", form.get("vtime"));
        assertEquals("2", form.get("style"));
        assertEquals("1", form.get("color"));
        assertEquals("youtube", form.get("domain"));
        assertEquals("abc123", form.get("vid"));
        assertEquals(MINE, form.get("locale"));
        // pageurl comes from the pageUrl extra set in controller.
        assertEquals("http://www.youtube.com/page", form.get("pageurl"));
        waitFor(() -> shown(player, "hello") != null);
        assertEquals(Color.YELLOW, shown(player, "hello").getCurrentTextColor());

        shadowOf(player).clickMenuItem(R.id.item01);
        // With an empty field the row still hides, but nothing is posted within 500 ms.
        player.findViewById(R.id.Button01).performClick();
        assertEquals(View.GONE, row.getVisibility());
        run(500);
        assertEquals(1, server.comments().size());

        // A second player loading the same video counts the comment the first one sent.
        Player later = loaded(open(VIDEO, 0));
        assertEquals(later.getString(R.string.comment_count) + " 1.", ((TextView) later.findViewById(R.id.textView1)).getText().toString());

        post("first", 9000, 0, 0, MINE, "abc123");
        post("second", 9000, 0, 0, MINE, "abc123");
        shadowOf(player).clickMenuItem(R.id.item03);
        waitFor(() -> ((TextView) player.findViewById(R.id.textView1)).getText().toString().endsWith(" 3."));
        // A comment sent, with its task awaited, while a tick is adding a view must still be
        // drawn.
        whileATickDraws(player, 9000, () -> {
            edit.setText("sent meanwhile");
            player.findViewById(R.id.Button01).performClick();
            awaitTasks();
        });
        waitFor(() -> shown(player, "sent meanwhile") != null);
    }

    @Test
    public void radioButtonsCycleColourAndResetOnChange() {
        Player player = loaded(open(VIDEO, 0));
        RadioButton flow = player.findViewById(R.id.radio0);
        RadioButton under = player.findViewById(R.id.radio1);
        RadioButton upper = player.findViewById(R.id.radio2);
        // Each click on the chosen flow button moves one colour on; the eighth wraps from red back
        // to white.
        int[] cycle = {R.drawable.btn_on_white, R.drawable.btn_on_yellow, R.drawable.btn_on_green, R.drawable.btn_on_cyan,
                R.drawable.btn_on_blue, R.drawable.btn_on_magenta, R.drawable.btn_on_red, R.drawable.btn_on_white};
        for (int drawable : cycle) {
            flow.performClick();
            assertEquals(drawable, drawableOf(flow));
        }
        // Choosing another button puts the colour back to white and gives each button its off or
        // on image for its position.
        under.performClick();
        assertEquals(R.drawable.btn_off_white, drawableOf(flow));
        assertEquals(R.drawable.btn_on_white_under, drawableOf(under));
        assertEquals(R.drawable.btn_off_white_upper, drawableOf(upper));
    }

    @Test
    public void reloadBringsCommentsPostedMeanwhile() throws Exception {
        post("first", 1000, 0, 0, MINE, "abc123");
        post("second", 1000, 0, 0, MINE, "abc123");
        Player player = loaded(open(VIDEO, 0));
        // Posted after loading, so only the reload can bring it.
        post("new one", 0, 0, 0, MINE, "abc123");
        Thread.sleep(300); // ticks queue their drawing on the main thread
        CountDownLatch fetch = new CountDownLatch(1);
        // Occupies AsyncTask.SERIAL_EXECUTOR, which runs one job at a time, so the reload's
        // background work queues behind it until fetch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> await(fetch));
        shadowOf(player).clickMenuItem(R.id.item03);
        // Releasing the fetch while a tick adds the view of first or second makes the reloaded
        // list arrive in the middle of drawing.
        whileATickDraws(player, 1000, () -> {
            fetch.countDown();
            awaitTasks();
        });
        waitFor(() -> shown(player, "new one") != null);
    }

    @Test
    public void hidingCommentsStopsTicksAndShowingRestartsThem() throws IOException {
        post("c", 1000, 0, 0, MINE, "abc123");
        Player player = loaded(open(VIDEO, 0));
        // item04 hides the frame; seeking to the comment's time while hidden must draw nothing.
        shadowOf(player).clickMenuItem(R.id.item04);
        assertEquals(View.GONE, player.findViewById(R.id.FrameLayout02).getVisibility());
        run(200);
        ((VideoView) player.findViewById(R.id.VideoView01)).seekTo(1000);
        run(300);
        assertNull(shown(player, "c"));
        // The second click shows the frame again and drawing resumes at the current position.
        shadowOf(player).clickMenuItem(R.id.item04);
        assertEquals(View.VISIBLE, player.findViewById(R.id.FrameLayout02).getVisibility());
        waitFor(() -> shown(player, "c") != null);
    }

    @Test
    public void pauseWhileWritingIsSavedAndReadBack() {
        Player player = loaded(open(VIDEO, 0));
        VideoView video = player.findViewById(R.id.VideoView01);
        shadowOf(player).clickMenuItem(R.id.item01);
        assertTrue(video.isPlaying());
        player.findViewById(R.id.Button01).performClick();
        // item05 turns on pausing while writing, which the next player reads back.
        shadowOf(player).clickMenuItem(R.id.item05);

        Player next = loaded(open(VIDEO, 0));
        VideoView nextVideo = next.findViewById(R.id.VideoView01);
        shadowOf(next).clickMenuItem(R.id.item01);
        // With the setting on, opening the row pauses the video and Button01, even with empty
        // text, plays it again.
        assertFalse(nextVideo.isPlaying());
        next.findViewById(R.id.Button01).performClick();
        assertTrue(nextVideo.isPlaying());
    }

    @Test
    public void localeFilteringIsSavedAndDropsOtherLocales() throws IOException {
        // Chooses a locale that differs from MINE whatever the default is.
        String other = MINE.equals("ja_JP") ? "en_US" : "ja_JP";
        post("mine", 0, 0, 0, MINE, "abc123");
        post("theirs", 0, 0, 0, other, "abc123");
        Player player = loaded(open(VIDEO, 0));
        waitFor(() -> shown(player, "theirs") != null);
        shadowOf(player).clickMenuItem(R.id.item06);
        waitFor(() -> shown(player, "theirs") == null);

        Player next = loaded(open(VIDEO, 0));
        waitFor(() -> shown(next, "mine") != null);
        // The new player filters from the start.
        assertNull(shown(next, "theirs"));
    }

    @Test
    public void pauseAndResumeRestorePositionAndTicks() throws IOException {
        post("c", 2000, 0, 0, MINE, "abc123");
        ActivityController<Player> controller = controller(VIDEO, 0);
        Player player = loaded(controller.get());
        VideoView video = player.findViewById(R.id.VideoView01);
        video.seekTo(1000);
        // Paused at 1000, seeking to the comment's time draws nothing, so ticks are stopped.
        controller.pause();
        run(200);
        video.seekTo(2000);
        run(300);
        assertNull(shown(player, "c"));
        video.seekTo(0);
        // Resume puts the video back at 1000, the position at pause, whatever it was moved to
        // meanwhile.
        controller.resume();
        assertEquals(1000, video.getCurrentPosition());
        video.seekTo(2000);
        waitFor(() -> shown(player, "c") != null);
    }

    @Test
    public void leavingGivesTheCallerItsResult() {
        // With playState 1 the end of the video finishes the player with RESULT_FIRST_USER; with 0
        // it stays open.
        Player closes = loaded(open(VIDEO, 1));
        shadowOf((VideoView) closes.findViewById(R.id.VideoView01)).getOnCompletionListener().onCompletion(null);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(closes).getResultCode());
        assertTrue(closes.isFinishing());

        Player stays = loaded(open(VIDEO, 0));
        shadowOf((VideoView) stays.findViewById(R.id.VideoView01)).getOnCompletionListener().onCompletion(null);
        assertFalse(stays.isFinishing());
        // Back replaces this RESULT_OK with RESULT_CANCELED and finishes.
        stays.setResult(Activity.RESULT_OK);
        stays.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        stays.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stays).getResultCode());
        assertTrue(stays.isFinishing());
    }

    private ActivityController<Player> controller(String url, int playState) {
        // setup() takes the activity through create, start and resume before the controller is
        // recorded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class)
                .putExtra("url", url).putExtra("pageUrl", "http://www.youtube.com/page").putExtra("playState", playState);
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class, intent).setup();
        players.add(controller);
        return controller;
    }

    private Player open(String url, int playState) {
        return controller(url, playState).get();
    }

    /**
     * Only GONE, not INVISIBLE, counts as loaded; waitFor fails after 20 s otherwise.
     */
    private static Player loaded(Player player) {
        waitFor(() -> player.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return player;
    }

    /** Runs the main looper for real time, as the timers and tasks of Player take real time. */
    private static void run(long millis) {
        // Idles every 10 ms until time is up, then once more, so run(0) still runs what is queued.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Seeks to position and runs action on the main thread as the next tick adds a comment's view. */
    private static void whileATickDraws(Player player, int position, Runnable action) {
        // The listener removes itself before running action, so views that action adds do not call
        // it again; if no view is added within 20 s, waitFor fails.
        FrameLayout frame = player.findViewById(R.id.FrameLayout02);
        CountDownLatch ran = new CountDownLatch(1);
        frame.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                frame.setOnHierarchyChangeListener(null);
                action.run();
                ran.countDown();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        ((VideoView) player.findViewById(R.id.VideoView01)).seekTo(position);
        waitFor(() -> ran.getCount() == 0);
    }

    /** Waits for the background work of every task started so far. */
    private static void awaitTasks() {
        // Jobs run in order, so done counts down only after every job queued before it; results
        // posted back to the main thread still need the looper run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(done);
    }

    private static void await(CountDownLatch latch) {
        try {
            // A wait longer than 20 s fails the test instead of hanging it.
            assertTrue(latch.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each 20 ms looper run, so one already true returns
        // without idling.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); run(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The comment view in the frame that shows this text, or null. */
    private static TextView shown(Player player, String text) {
        FrameLayout frame = player.findViewById(R.id.FrameLayout02);
        for (int i = 0; i < frame.getChildCount(); i++) {
            // Every child is taken to be a TextView; emptied views never match a non-empty text.
            TextView view = (TextView) frame.getChildAt(i);
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private static int drawableOf(RadioButton button) {
        return shadowOf(button.getButtonDrawable()).getCreatedFromResId();
    }

    private static long attempts() {
        // One doInBackground line under tag CommentGet per attempt, over this test's logs.
        return ShadowLog.getLogsForTag("CommentGet").stream().filter(log -> log.msg.equals("doInBackground")).count();
    }

    private static void post(String comment, int vtime, int color, int style, String locale, String vid) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER).openConnection();
        connection.setDoOutput(true);
        // Only spaces are encoded, as +; line is always 0 and pageurl p.
        String form = "domain=youtube&vid=" + vid + "&locale=" + locale + "&comment=" + comment.replace(' ', '+')
                + "&vtime=" + vtime + "&line=0&color=" + color + "&style=" + style + "&pageurl=p";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request; the server answers 400 when a number field does not
        // parse.
        assertEquals(200, connection.getResponseCode());
    }
}

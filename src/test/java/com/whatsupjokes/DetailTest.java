package com.whatsupjokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Fragment.Home_detail_fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.whatsupjoke.R;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the post detail screen through the app. It opens posts from the feed, then checks likes,
 * sharing, image and video loading, surviving failures during a download, and the comments screen.
 * Each test counts backend requests from one, where the first is the feed load and the second is
 * the action under test.
 */
public class DetailTest extends AppTest {
    /** Taps the feed's row with this title and waits for the detail screen. */
    private static void open(Activity activity, String title) {
        // The feed loads asynchronously, so this waits for the row first. The title's index among
        // the visible children picks which view to click.
        waitFor(() -> rows(activity).contains(title));
        RecyclerView rv = feed(activity);
        rv.getChildAt(rows(activity).indexOf(title)).performClick();
        // This view exists only once the detail fragment's layout is attached.
        waitFor(() -> activity.findViewById(R.id.tv_detail_desc) != null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTextPostOpensAndLikeReachesTheFeedOnBack() {
        MainActivity activity = launch(new Intent());
        open(activity, "Bakery");
        // The search box is hidden while a post is open.
        assertEquals(View.GONE, activity.getActionBar().getCustomView().getVisibility());
        assertTrue(text(activity, R.id.tv_detail_desc).startsWith("I used to work at a bakery"));
        assertEquals("0", text(activity, R.id.tv_detail_comment));
        activity.findViewById(R.id.iv_detail_like).performClick();
        // The like is the second request and carries the post's id.
        assertEquals("8", request(2).get("post_id"));
        waitFor(() -> text(activity, R.id.tv_detail_like).equals("7"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, activity.getActionBar().getCustomView().getVisibility());
        // After Back the search returns and the feed row shows the new count, so the like reached
        // the list as well as the detail screen.
        waitFor(() -> text(activity, R.id.tv_row_counts).startsWith("7 likes"));
    }

    @Test
    public void aLikeTheBackendDoesNotAddKeepsTheCount() {
        MainActivity activity = launch(new Intent());
        Bundle args = new Bundle();
        // This is the same JSON shape the adapter sends, but with a post id the backend does not
        // add a like for.
        args.putString("post", "{\"id\":\"99\",\"post_type\":\"text\",\"post_content\":\"Gone\",\"post_likes\":\"3\",\"review_count\":\"0\"}");
        args.putString("post_position", "0");
        Home_detail_fragment fragment = new Home_detail_fragment();
        fragment.setArguments(args);
        // commitNow attaches the view at once, so it can be clicked on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getView().findViewById(R.id.iv_detail_like).performClick();
        assertEquals("99", request(2).get("post_id"));
        long answered = System.currentTimeMillis() + 500;
        // The result cannot be observed arriving, so the test waits a fixed half second and checks
        // that the count is unchanged.
        waitFor(() -> System.currentTimeMillis() > answered); // let the backend's answer reach the fragment
        assertEquals("3", ((TextView) fragment.getView().findViewById(R.id.tv_detail_like)).getText().toString());
    }

    @Test
    public void aTextPostSharesAsTextToAnyAppOrWhatsApp() {
        MainActivity activity = launch(new Intent());
        open(activity, "Bakery");
        activity.findViewById(R.id.iv_detail_share).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the title, a blank line, then the content.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bakery\n\nI used to work"));
        activity.findViewById(R.id.iv_detail_whatsapp).performClick();
        // The WhatsApp button targets that package directly.
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void anImagePostLoadsItsImageAndSharesADownloadedCopy() throws Exception {
        MainActivity activity = launch(new Intent());
        // The image button narrows the feed to image posts, so "Smile" can be opened.
        activity.findViewById(R.id.fab_home_img).performClick();
        open(activity, "Smile");
        ImageView image = activity.findViewById(R.id.iv_detail_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        waitFor(() -> image.getDrawable() instanceof TransitionDrawable); // Glide's fade from the placeholder to the image

        activity.findViewById(R.id.iv_detail_whatsapp).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity wraps the real share intent under EXTRA_INTENT, which is how a
        // chooser carries it.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme()); // a uri other apps can open
        assertTrue(stream.getPath().endsWith("smile.png"));
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Reading one byte proves the downloaded copy is served through the content Uri.
            assertTrue(in.read() != -1);
        }
    }

    @Test
    public void aVideoPostPlaysWhenPreparedAndSharesADownloadedCopy() {
        MainActivity activity = launch(new Intent());
        activity.findViewById(R.id.fab_home_video).performClick();
        open(activity, "Clip");
        VideoView video = activity.findViewById(R.id.vv_detail);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(Config.BaseURL.URL_VIDEO + "clip.mp4", shadow.getVideoURIString());
        // Firing the prepared callback by hand stands in for the player finishing loading, and
        // playback must start then.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        activity.findViewById(R.id.iv_detail_share).performClick();
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File file = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        // The path handed to the media scanner must be a complete download, the same size as the
        // backend's file.
        assertEquals(new File("stubs/backend/files/clip.mp4").length(), file.length());
    }

    @Test
    public void aVideoTheRetrieverCannotReadOrAScreenClosedDuringTheDownloadCrashesNothing() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Crashes on background threads are collected here rather than killing the run. The
        // handler is reset in finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The metadata retriever is made to fail for this clip.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Config.BaseURL.URL_VIDEO + "clip.mp4", new HashMap<>()),
                    new IllegalArgumentException("unsupported"));
            MainActivity activity = launch(new Intent());
            activity.findViewById(R.id.fab_home_video).performClick();
            open(activity, "Clip");
            activity.findViewById(R.id.iv_detail_share).performClick();
            // The detail screen is closed while the download is still running.
            activity.getFragmentManager().popBackStackImmediate();
            File file = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
            // The download must still finish writing the full file.
            waitFor(() -> file.length() == new File("stubs/backend/files/clip.mp4").length());
            long finished = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > finished); // let the download's end reach the destroyed fragment
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(Collections.emptyList(), crashes);
        // Since the screen was gone, no media scan is requested.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void theCommentsRowListsThePostsComments() {
        // Category 2 is where the feed contains "Skeleton".
        MainActivity activity = launch(new Intent().putExtra("cat_id", "2"));
        open(activity, "Skeleton");
        assertEquals("2", text(activity, R.id.tv_detail_comment));
        activity.findViewById(R.id.iv_comment).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("4", intent.getStringExtra("post_id"));
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        // CommentsActivity sets its ListView as the content view directly, so it is the content
        // frame's first child.
        ListView list = (ListView) ((ViewGroup) comments.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> list.getCount() == 2);
        assertEquals("Demo: Ha!", list.getItemAtPosition(0));
    }
}

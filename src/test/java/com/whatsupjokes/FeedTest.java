/*
 * Checks how the feed builds its backend requests. Covered are paging, refresh, type buttons,
 * search, filters, category and own-post arguments, and the offline case. Each test reads the
 * parameters of the n-th request, then waits for the rows on screen.
 */
package com.whatsupjokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.SearchView;

import com.whatsupjoke.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppTest {
    @Test
    public void feedLoadsPageOneWithTheLoggedInUser() {
        logIn();
        MainActivity activity = launch(new Intent());
        // "go" is the page number, and "u_id" is the id that logIn stored.
        assertEquals("1", request(1).get("go"));
        assertEquals("1", request(1).get("u_id"));
        assertRows(activity, "Bakery", "Scarecrow", "Calendar");
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheLastAndRefreshStartsOver() {
        MainActivity activity = launch(new Intent());
        assertRows(activity, "Bakery");
        // Scrolling near the end asks for the next page.
        feed(activity).scrollBy(0, 2000);
        assertEquals("2", request(2).get("go"));
        // Page one had 5 posts and page two adds 3, giving 8.
        waitFor(() -> feed(activity).getAdapter().getItemCount() == 8);
        // Page two was the last, so this scroll must send nothing. The request count of 3 below
        // proves it.
        feed(activity).scrollBy(0, 2000);

        Fragment home = activity.getFragmentManager().findFragmentById(android.R.id.content);
        ((SwipeRefreshLayout.OnRefreshListener) home).onRefresh();
        assertEquals("1", request(3).get("go"));
        waitFor(() -> feed(activity).getAdapter().getItemCount() == 5);
        assertEquals(3, backend.requests.size());
    }

    @Test
    public void typeButtonsNarrowTheFeed() {
        MainActivity activity = launch(new Intent());
        activity.findViewById(R.id.fab_home_img).performClick();
        // The image button sends type=image.
        assertEquals("image", request(2).get("type"));
        assertRows(activity, "Smile");
        activity.findViewById(R.id.fab_home_video).performClick();
        assertRows(activity, "Clip");
        activity.findViewById(R.id.fab_home_comment).performClick();
        // The text-post button sends no type at all.
        assertFalse(request(4).containsKey("type"));
        assertRows(activity, "Bakery", "Scarecrow");
    }

    @Test
    public void searchFromTheActionBarAndAnEmptySearch() {
        MainActivity activity = launch(new Intent());
        assertRows(activity, "Bakery");
        ((SearchView) activity.getActionBar().getCustomView()).setQuery("atoms", true);
        assertEquals("atoms", request(2).get("search"));
        assertRows(activity, "Atoms");
        activity.sendBroadcast(new Intent("Whatsupjokes").putExtra("type", "search").putExtra("text", ""));
        // Empty search text drops the search parameter and restores the normal feed.
        assertFalse(request(3).containsKey("search"));
        assertRows(activity, "Bakery", "Scarecrow");
    }

    @Test
    public void filterBroadcastReloadsFromPageOne() {
        MainActivity activity = launch(new Intent());
        assertRows(activity, "Bakery");
        activity.sendBroadcast(new Intent("Whatsupjokes").putExtra("type", "filter").putExtra("filter_type", "popular"));
        // A filter broadcast sends the filter name and restarts paging at page one.
        assertEquals("popular", request(2).get("filter"));
        assertEquals("1", request(2).get("go"));
        assertRows(activity, "Smile", "Skeleton", "Bakery");
    }

    @Test
    public void categoryAndOwnPostsArguments() {
        MainActivity activity = launch(new Intent().putExtra("cat_id", "2"));
        // The launch extra cat_id is sent as "catid".
        assertEquals("2", request(1).get("catid"));
        assertRows(activity, "Bakery", "Calendar", "Skeleton");

        logIn();
        activity = launch(new Intent().putExtra("user_id", "mine"));
        // A user_id extra asks for the logged-in user's posts, and the stored id "1" is sent
        // instead of the extra's own value. This is request 2 because the backend keeps counting
        // across both launches.
        assertEquals("1", request(2).get("user_id"));
        assertRows(activity, "Calendar", "Smile", "Doctor");
    }

    @Test
    public void offlineTellsTheUserAndSendsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the connectivity check report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(new Intent());
        assertEquals("Sorry! Not connected to internet", ShadowToast.getTextOfLatestToast());
        // When offline, the feed only shows the toast and sends no request.
        assertTrue(backend.requests.isEmpty());
    }
}

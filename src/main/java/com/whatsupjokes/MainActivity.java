/*
 * Hosts the feed and puts a search box in the action bar. Submitting a query sends a
 * "Whatsupjokes" broadcast and does not call the feed directly. On first creation it copies the
 * launch intent's extras, plus any shared text or image, into the arguments of a new
 * Home_fragment. Other screens use showSearch and hideSearch to toggle the box.
 */
package com.whatsupjokes;

import Fragment.Home_fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

public class MainActivity extends Activity {
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchView = new SearchView(this);
        searchView.setQueryHint("Search jokes");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The feed receives queries through this broadcast action. The "type" extra marks
                // it as a search, and FeedTest shows that empty text clears the search.
                Intent intent = new Intent("Whatsupjokes");
                intent.putExtra("type", "search");
                intent.putExtra("text", query);
                sendBroadcast(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView, so nothing is sent until
                // submit.
                return false;
            }
        });
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(searchView);

        // On recreation the fragment manager restores the existing fragment, and adding another
        // here would stack two.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Copying all extras passes values such as cat_id or user_id straight to the feed.
            Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
                if (intent.getType().startsWith("text/")) {
                    args.putString("textshare", intent.getStringExtra(Intent.EXTRA_TEXT));
                } else if (intent.getType().startsWith("image/")) {
                    // The Uri is stored in string form, so a missing stream becomes the text
                    // "null".
                    args.putString("imageshare", String.valueOf(intent.getParcelableExtra(Intent.EXTRA_STREAM)));
                }
            }
            Home_fragment fragment = new Home_fragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public void showSearch() {
        // DetailTest sees the search hidden while a post is open and visible again after Back.
        searchView.setVisibility(View.VISIBLE);
    }

    public void hideSearch() {
        searchView.setVisibility(View.GONE);
    }

    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only a lost connection is reported. Regaining one shows nothing.
        if (!isConnected) {
            Toast.makeText(this, "Sorry! Not connected to internet", Toast.LENGTH_LONG).show();
        }
    }
}

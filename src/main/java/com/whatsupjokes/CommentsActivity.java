/*
 * Shows a post's comments in a plain list built in code. onCreate posts the post_id from the
 * intent to the comments endpoint, and the response listener adds one row per comment.
 */
package com.whatsupjokes;

import Config.BaseURL;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import util.CustomVolleyJsonRequest;

public class CommentsActivity extends Activity {
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        // The ListView is set directly as the content view, so it becomes the content frame's only
        // child.
        setContentView(listView);

        Map<String, String> params = new HashMap<>();
        params.put("post_id", getIntent().getStringExtra("post_id"));
        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST, BaseURL.GET_COMMENTS, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject comment = data.getJSONObject(i);
                                // Each row reads "user_name: comment", for example "Demo: Ha!".
                                // Adding through the adapter refreshes the list.
                                adapter.add(comment.getString("user_name") + ": " + comment.getString("comment"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only prints its trace, and the list stays empty.
                error.printStackTrace();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_comments_req");
    }
}

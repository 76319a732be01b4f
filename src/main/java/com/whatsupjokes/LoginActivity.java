/*
 * Lets a user log in with email and password. The button checks that both fields are filled, then
 * makeLoginRequest posts them. On success the returned user_id is stored in the PREF_MAIN
 * preferences and the activity finishes with RESULT_OK. On failure the user sees a toast. FeedTest
 * seeds the same key to appear logged in, and the feed then sends that id.
 */
package com.whatsupjokes;

import Config.BaseURL;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.whatsupjoke.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import util.CustomVolleyJsonRequest;

public class LoginActivity extends Activity {
    private EditText et_email, et_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        et_email = findViewById(R.id.et_login_email);
        et_password = findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed, but the password is kept exactly as typed.
                String email = et_email.getText().toString().trim(), password = et_password.getText().toString();
                // A field holding only spaces in the email counts as empty here, so no request is
                // sent.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Enter email and password", Toast.LENGTH_SHORT).show();
                } else {
                    makeLoginRequest(email, password);
                }
            }
        });
    }

    private void makeLoginRequest(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST, BaseURL.GET_LOGIN, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server marks the outcome in a "responce" field. Any value other
                            // than "success" shows the text of the response's "error" field.
                            if (response.getString("responce").equals("success")) {
                                // The id is stored before finish(), so the caller sees RESULT_OK
                                // only after it is saved. apply() writes to disk asynchronously,
                                // but the in-memory value is visible at once.
                                getSharedPreferences("PREF_MAIN", Context.MODE_PRIVATE).edit()
                                        .putString("user_id", response.getJSONObject("data").getString("user_id")).apply();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(LoginActivity.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure, not just a timeout, shows this same message.
                Toast.makeText(LoginActivity.this, "Connection Time out", Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_login_req");
    }
}

/*
 * Shows a paged feed of posts fetched from the server and lets a logged-in user publish a new text
 * post with an optional image. Feed loading runs through makeGetPostRequest, which is triggered on
 * creation, by swipe refresh, by scrolling to the end, by the type buttons and by broadcasts
 * carrying search, filter or like updates. The fields current_page, is_first_time, loadingMore and
 * stopLoadingData are shared by all of these paths to decide which page to ask for, whether to
 * replace or append the list, and whether another load may start. filePath is shared by the
 * compose dialog, the gallery result and the addPost upload task.
 */
package Fragment;

import Adapter.Home_rv_adapter;

import Config.BaseURL;

import Model.Home_model;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.whatsupjoke.R;
import com.whatsupjokes.AppController;
import com.whatsupjokes.LoginActivity;
import com.whatsupjokes.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.JSONParser;
import util.NameValuePair;
import util.RealPathUtil;

public class Home_fragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView rv_post;
    private List<Home_model> home_modelList = new ArrayList<>();
    private Home_rv_adapter adapter;
    private FloatingActionButton fab_msg, fab_comment, fab_image, fab_video;
    /**
     * current_page holds the page the next request will ask for; the response handler overwrites
     * it with the page the server reports and then advances it by one.
     */
    private int total_pages, number_of_item, current_page = 1;
    private static final int GALLERY_REQUEST_CODE = 201;
    private boolean loadingMore;
    private static String TAG = Home_fragment.class.getSimpleName();
    /**
     * stopLoadingData and loadingMore both gate the scroll listener; is_first_time decides whether
     * the refresh spinner shows and whether a response replaces the list rather than appending to
     * it.
     */
    private boolean stopLoadingData, is_first_time = true;
    private String getcat_id;
    private Bitmap bitmap;
    private EditText et_msg;
    private Uri imageuri;

    /**
     * filePath is empty when the pending post has no image; addPost sends a multipart upload only
     * when it is non-empty.
     */
    private String getfilter, gettype, getsearch, filePath = "";
    private ImageView iv_add_post_img;

    public SharedPreferences settings;

    private SwipeRefreshLayout swipeRefreshLayout;

    private AdView mAdView;


    /**
     * Reacts to broadcasts sent under the action registered in onResume, choosing the branch by
     * the type extra.
     */
    private BroadcastReceiver mEditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if (type.contentEquals("search")) {
                getsearch = intent.getStringExtra("text");
                // A new search restarts paging so the first page of results is requested.
                current_page = 1;
                makeGetPostRequest();
            }
            if (type.contentEquals("filter")) {
                getfilter = intent.getStringExtra("filter_type");
                current_page = 1;
                if (ConnectivityReceiver.isConnected()) {
                    makeGetPostRequest();
                    // Set after the request is queued; the response arrives later, so the handler
                    // still sees true and replaces the list instead of appending.
                    is_first_time = true;
                } else {
                    ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
                }
            }
            if (type.contentEquals("like")) {
                String getlike = intent.getStringExtra("like");
                // The position arrives as a string extra and is parsed before being handed to the
                // adapter together with the like value.
                int getposition = Integer.parseInt(intent.getStringExtra("position"));
                adapter.setlike(getposition, getlike);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_activity, container, false);

        // The stored user_id in these preferences marks a logged-in user and is read by the
        // request, the compose dialog and the upload task.
        settings = getActivity().getSharedPreferences("PREF_MAIN", Context.MODE_PRIVATE);


        ((MainActivity) getActivity()).showSearch();

        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Bundle data = getArguments();
        if (data != null) {
            // A category id from the arguments is kept for every later feed request as the catid
            // parameter.
            if (data.getString("cat_id") != null) {
                getcat_id = data.getString("cat_id");
            }
            try {
                if (data.getString("textshare") != null) {
                    // The dialog must open first because it assigns et_msg and iv_add_post_img and
                    // resets filePath; the shared text or image is only filled in afterwards.
                    showMessageDialog();
                    et_msg.setText(data.getString("textshare"));
                }
                if (data.getString("imageshare") != null) {
                    showMessageDialog();
                    imageuri = Uri.parse(data.getString("imageshare"));
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageuri);
                    filePath = data.getString("image");
                    iv_add_post_img.setImageURI(imageuri);

                    String imgDecodableString = null;

                    // Resolves the content URI to a file path with the helper for the running API
                    // level: below 11, 12 to 18, or 19 and up.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        imgDecodableString = RealPathUtil.getRealPathFromURI_BelowAPI11(getActivity(), imageuri);

                        // SDK > 11 && SDK < 19
                    else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        imgDecodableString = RealPathUtil.getRealPathFromURI_API11to18(getActivity(), imageuri);

                        // SDK >= 19 (Android 4.4)
                    else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        imgDecodableString = RealPathUtil.getRealPathFromURI_API19(getActivity(), imageuri);

                    }
                    // When no path can be resolved, the raw shared string is used as the path
                    // instead.
                    if (imgDecodableString != null) {
                        filePath = new File(imgDecodableString).getAbsolutePath();
                    } else {
                        filePath = new File(data.getString("imageshare")).getAbsolutePath();
                    }
                    // A shared file resolving inside the app's own data directory is dropped, so
                    // the post goes out as text only.
                    if (isInAppDataDir(new File(filePath))) {
                        filePath = "";
                    }


                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        fab_msg = view.findViewById(R.id.fab_home_msg);
        fab_comment = view.findViewById(R.id.fab_home_comment);
        fab_image = view.findViewById(R.id.fab_home_img);
        fab_video = view.findViewById(R.id.fab_home_video);

        rv_post = view.findViewById(R.id.rv_home);
        swipeRefreshLayout = view.findViewById(R.id.swipelayout);

        // The same layout manager is read by the scroll listener below to find how close the list
        // is to its end.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());


        rv_post.setLayoutManager(mLayoutManager);

        rv_post.setItemAnimator(new DefaultItemAnimator());

        adapter = new Home_rv_adapter(home_modelList, getActivity());

        rv_post.setAdapter(adapter);

        // Offline, the first load is skipped and the activity is told the connection is down.
        if (ConnectivityReceiver.isConnected()) {
            makeGetPostRequest();
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }

        rv_post.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger the next page.
                if (dy > 0) { // check for scroll down
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    if (!loadingMore)
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if (!stopLoadingData) {
                                // A scroll load appends, so the spinner stays hidden and the list
                                // is not cleared unless the server reports page 1.
                                is_first_time = false;
                                makeGetPostRequest();
                            }
                        }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        fab_msg.setOnClickListener(this);
        fab_comment.setOnClickListener(this);
        fab_image.setOnClickListener(this);
        fab_video.setOnClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_dark, android.R.color.darker_gray, android.R.color.holo_blue_dark, android.R.color.holo_red_light);

        return view;
    }


    /**
     * Compares canonical paths so symlinks and .. segments cannot hide the real location. The
     * separator suffix stops a sibling such as dataDir plus "2" from matching as a prefix.
     */
    private boolean isInAppDataDir(File file) throws IOException {
        String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    @Override
    public void onRefresh() {
        // A refresh restarts from page 1 and replaces the list, after passing an empty constraint
        // to the adapter's filter.
        if (ConnectivityReceiver.isConnected()) {
            is_first_time = true;
            current_page = 1;
            adapter.getFilter().filter("");
            makeGetPostRequest();
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Any button press drops the current search term, so type changes and new posts are not
        // narrowed by an earlier search.
        getsearch = "";

        switch (id) {
            case R.id.fab_home_msg:
                showMessageDialog();
                break;
            case R.id.fab_home_comment:
                // An empty type is left out of the request parameters, which asks for posts of
                // every type.
                gettype = "";
                current_page = 1;
                makeGetPostRequest();
                break;
            case R.id.fab_home_img:
                current_page = 1;
                gettype = "image";
                makeGetPostRequest();
                break;
            case R.id.fab_home_video:
                current_page = 1;
                gettype = "video";
                makeGetPostRequest();
                break;
        }

    }

    /**
     * Builds the feed request from the shared fields and queues it on the application's Volley
     * queue. Both gate flags are raised before sending so scrolling cannot queue a second request
     * while this one is in flight; only a successful response lowers them.
     */
    private void makeGetPostRequest() {
        if (is_first_time) {
            swipeRefreshLayout.setRefreshing(true);
        }
        loadingMore = true;
        stopLoadingData = true;

        String tag_json_obj = "json_post_req";

        Map<String, String> params = new HashMap<>();
        // "go" carries the page number; each optional key below is sent only when its value is
        // non-null and non-empty.
        params.put("go", String.valueOf(current_page));
        if (getcat_id != null && !getcat_id.equalsIgnoreCase("")) {
            params.put("catid", getcat_id);
        }
        if (getfilter != null && !getfilter.equalsIgnoreCase("")) {
            params.put("filter", getfilter);
        }
        if (gettype != null && !gettype.equalsIgnoreCase("")) {
            params.put("type", gettype);
        }
        if (getsearch != null && !getsearch.equalsIgnoreCase("")) {
            params.put("search", getsearch);
        }
        if (getArguments() != null) {
            // The presence of a user_id argument is what matters here; the value sent is the
            // logged-in user's id from preferences, not the argument.
            if (getArguments().containsKey("user_id")) {
                params.put("user_id", settings.getString("user_id", ""));
            }
        }
        // Any logged-in user's id is also sent as u_id, alongside the user_id filter above.
        if (!settings.getString("user_id", "").equalsIgnoreCase("")) {
            params.put("u_id", settings.getString("user_id", ""));
        }

        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_POSTS, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response != null) {
                        // A null total_pages is treated as zero pages.
                        if (response.isNull("total_pages")) {
                            total_pages = 0;
                        } else {
                            total_pages = Integer.parseInt(response.getString("total_pages"));
                        }

                        current_page = Integer.parseInt(response.getString("current_page"));

                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Home_model>>() {
                        }.getType();
                        ArrayList<Home_model> arraylist = gson.fromJson(response.getString("data"), listType);

                        // The list is replaced when this load began as a fresh load or when the
                        // server reports page 1, and appended to otherwise.
                        if (is_first_time || current_page == 1) {
                            home_modelList.clear();
                        }

                        // With total_pages 3, a page 1 response lowers both flags and sets
                        // current_page to 2 for the next scroll load; a page 3 response leaves
                        // them raised, so no further page is requested.
                        if (total_pages == current_page) {
                            stopLoadingData = true;
                            loadingMore = true;
                        } else {
                            stopLoadingData = false;
                            loadingMore = false;
                            current_page++;
                        }

                        // The parsed page is added to the same list instance the adapter was built
                        // with, so notifying the adapter is enough to redraw.
                        home_modelList.addAll(arraylist);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The spinner is stopped even when parsing throws, since the catch only logs.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                swipeRefreshLayout.setRefreshing(false);
                // Only timeout and no-connection errors are shown to the user; other errors are
                // just logged.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(getActivity(), "Connection Time out", Toast.LENGTH_SHORT).show();
                }
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    private void showMessageDialog() {

        // Without a stored user_id the login screen opens under request code 101, and
        // onActivityResult reopens this dialog when login succeeds.
        if (settings.getString("user_id", "").equalsIgnoreCase("")) {

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, 101);

        } else {

            // Clearing filePath keeps an image from an earlier dialog from being attached to this
            // post.
            filePath = "";
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.message_dialoge);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();

            // These fields are reassigned on each opening so the gallery result and the
            // shared-content code fill in the dialog currently shown.
            iv_add_post_img = dialog.findViewById(R.id.iv_dialoge_image);
            et_msg = dialog.findViewById(R.id.et_dialoge_msg);
            FloatingActionButton fab_load_img = dialog.findViewById(R.id.fab_dialoge_image);
            fab_load_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, GALLERY_REQUEST_CODE);
                }
            });

            Button btn_ok = dialog.findViewById(R.id.btn_dialoge_post);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String getmsg = et_msg.getText().toString();
                    // An empty message posts nothing, but the dialog is still dismissed.
                    if (!getmsg.isEmpty()) {
                        if (ConnectivityReceiver.isConnected()) {
                            // The title is a fixed string and the message text becomes the
                            // content.
                            new addPost("Whatsup Jokes", getmsg).execute();
                        } else {
                            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
                        }
                    }
                    dialog.dismiss();
                }
            });

        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts only reach the receiver while
        // the fragment is resumed.
        getActivity().unregisterReceiver(mEditReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mEditReceiver, new IntentFilter("Whatsupjokes"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            showMessageDialog();
        }
        if (requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The picked image's file path is read from the DATA column of the media store
                    // row.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imgDecodableString = cursor.getString(columnIndex);
                    cursor.close();

                    // The decoded file is scaled to exactly 1200 by 1024, while the preview uses
                    // the full-size bitmap loaded from the URI.
                    int scaledWidth = 1200, scaledHeight = 1024;

                    Bitmap out = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imgDecodableString), scaledWidth, scaledHeight, false);
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);

                    // write the scaled, compressed copy to the cache, leaving the picked file as it is
                    File file = new File(getActivity().getCacheDir(), new File(imgDecodableString).getName());
                    // The upload reads this cache copy, written under the original file name as
                    // JPEG at quality 80; if writing fails, filePath still points to that cache
                    // path.
                    filePath = file.getAbsolutePath();
                    try {
                        FileOutputStream fOut = new FileOutputStream(file);
                        out.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (requestCode == GALLERY_REQUEST_CODE) {
                        iv_add_post_img.setImageBitmap(bitmap);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }


    /**
     * Uploads a new post off the main thread while a progress dialog is shown. The constructor
     * collects user_id, title and content; the image, if any, comes from the shared filePath when
     * the task runs.
     */
    public class addPost extends AsyncTask<Void, Void, Void> {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        JSONParser jsonParser;
        boolean response;
        String error_string, success_msg;
        ProgressDialog progressDialog;

        /**
         * Runs on the calling thread, so the user id is read from preferences before any
         * background work.
         */
        public addPost(String title, String content) {
            nameValuePairs.add(new NameValuePair("user_id", settings.getString("user_id", "")));
            nameValuePairs.add(new NameValuePair("title", title));
            nameValuePairs.add(new NameValuePair("content", content));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", "Uploading post data", true);
            jsonParser = new JSONParser(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Encoded spaces in the path are turned back into real spaces so the file can be
                // opened.
                filePath = filePath.replace("%20", " ");

                String json_responce;
                // Without an image the fields go out as a plain POST; with one, the file is sent
                // as a multipart part named image.
                if (filePath.isEmpty()) {
                    json_responce = jsonParser.execPostScriptJSON(BaseURL.ADD_POST, nameValuePairs);
                } else {
                    json_responce = jsonParser.execMultiPartPostScriptJSON(BaseURL.ADD_POST, nameValuePairs, "image/png", filePath, "image");
                }

                Log.e(TAG, json_responce + "," + filePath);
                JSONObject jObj = new JSONObject(json_responce);
                // The server reports success in the "responce" key; on success its data is kept as
                // the message to show, otherwise its error text.
                if (jObj.getString("responce").equals("success")) {
                    response = true;
                    success_msg = jObj.getString("data");
                } else {
                    response = false;
                    error_string = jObj.getString("error");
                }


            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (response) {
                // Reloading from page 1 brings in the new post; the server then reports page 1, so
                // the list is replaced even though is_first_time may be false.
                current_page = 1;
                makeGetPostRequest();
                Toast.makeText(getActivity(), "" + success_msg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "" + error_string, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }


}

/*
 * Shows one post, passed in as JSON, with its HTML text, like and comment counts, and either an
 * autoplaying video with a background-extracted frame or a large image. Buttons share the post,
 * send a like to the server, or open the comments screen. Sharing media first looks for a copy in
 * the external storage root named after the URL's last segment; if none exists, a download task
 * saves it behind the shared progress dialog and then shares it. On back, control returns to
 * MainActivity and a broadcast carries the current like count and the post's list position so the
 * list can update.
 */
package Fragment;

import Config.BaseURL;

import Model.Home_model;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.whatsupjoke.R;
import com.whatsupjokes.AppController;
import com.whatsupjokes.CommentsActivity;
import com.whatsupjokes.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class Home_detail_fragment extends Fragment implements View.OnClickListener, OnPreparedListener {

    /**
     * Tag for log output from this fragment and its tasks.
     */
    private static String TAG = Home_detail_fragment.class.getSimpleName();
    private TextView tv_desc, tv_like, tv_comment;
    private ImageView iv_image, iv_share, iv_whatsapp, iv_like;
    /**
     * Deserialized in onCreateView; click handlers and both download tasks read it, so they depend
     * on the view having been created first.
     */
    Home_model home_model;
    /**
     * Shared by both download tasks; onDestroy sets it to null, which their onPostExecute checks
     * to stop when the fragment is gone.
     */
    private ProgressDialog barProgressDialog;
    private VideoView videoView;
    private LinearLayout iv_comment;

    //Google ads
    private AdView mAdView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.home_detail_activity, container, false);

        //Load Google advert
        mAdView = view.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ((MainActivity) getActivity()).hideSearch();

        // The root view must be focusable and focused, or the back key never reaches the key
        // listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one back press run this once, not on both down
                // and up.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.onBackPressed();
                    activity.showSearch();
                    // The like count is taken from tv_like, so likes added on this screen are
                    // included; post_position tells the receiver which list item to update.
                    Intent intent = new Intent("Whatsupjokes");
                    intent.putExtra("type", "like");
                    intent.putExtra("like", tv_like.getText().toString());
                    intent.putExtra("position", getArguments().getString("post_position"));
                    activity.sendBroadcast(intent);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Created once and reused by both download tasks, so only one dialog exists per fragment.
        barProgressDialog = new ProgressDialog(getActivity());

        barProgressDialog.setTitle("Downloading File ...");
        barProgressDialog.setMessage("Download in progress ...");


        Gson gson = new Gson();
        Type modelType = new TypeToken<Home_model>() {
        }.getType();
        // The "post" argument must hold a serialized Home_model; every later step reads
        // home_model.
        home_model = gson.fromJson(getArguments().getString("post"), modelType);
        tv_desc = view.findViewById(R.id.tv_detail_desc);
        tv_like = view.findViewById(R.id.tv_detail_like);
        tv_comment = view.findViewById(R.id.tv_detail_comment);
        iv_image = view.findViewById(R.id.iv_detail_image);
        videoView = view.findViewById(R.id.vv_detail);
        videoView.setOnPreparedListener(this);
        iv_share = view.findViewById(R.id.iv_detail_share);
        iv_whatsapp = view.findViewById(R.id.iv_detail_whatsapp);
        iv_like = view.findViewById(R.id.iv_detail_like);
        iv_comment = view.findViewById(R.id.iv_comment);
        // Post content is HTML, so it is rendered through Html.fromHtml rather than shown raw.
        tv_desc.setText(Html.fromHtml(home_model.getPost_content()));
        tv_like.setText(home_model.getPost_likes());

        // Both media views start hidden so only the one matching the post type becomes visible;
        // any type other than video or image leaves both hidden.
        iv_image.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);

        if (home_model.getPost_type().equals("video")) {
            videoView.setVisibility(View.VISIBLE);
            try {
                // The video is streamed from URL_VIDEO plus the stored file name, for example
                // "a.mp4" gives BASE_URL + "admin/userfiles/videos/a.mp4".
                videoView.setVideoURI(Uri.parse(BaseURL.URL_VIDEO + home_model.getPost_image()));
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error connecting", Toast.LENGTH_SHORT).show();
            }
           // Extracts a frame from the same video in the background and puts it in iv_image.
           new loadimage(BaseURL.URL_VIDEO + home_model.getPost_image()).execute();

        } else if (home_model.getPost_type().equals("image")) {
            iv_image.setVisibility(View.VISIBLE);
            // Glide shows the pre_loading drawable until the big-size image arrives.
            Glide.with(getActivity()).load(BaseURL.URL_IMAGE_BIG + home_model.getPost_image())
                    .placeholder(R.drawable.pre_loading)
                    .into(iv_image);
        } else
        {
            iv_image.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
        }

        tv_comment.setText(home_model.getReview_count());
        iv_whatsapp.setOnClickListener(this);
        iv_like.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_comment.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view.
        switch (v.getId()) {
            case R.id.iv_detail_whatsapp:
                shareIntent("whatsapp");
                break;
            case R.id.iv_detail_share:
                shareIntent("any");
                break;
            case R.id.iv_detail_like:
                // The like is sent only when connected; offline, the tap does nothing.
                if (ConnectivityReceiver.isConnected()) {
                    makeAddLikeRequest(home_model.getId());
                }
                break;
            case R.id.iv_comment:
                Intent intent = new Intent(getActivity(), CommentsActivity.class);
                intent.putExtra("post_id", home_model.getId());
                getActivity().startActivity(intent);
                break;
        }
    }

    /**
     * type "whatsapp" (case-insensitive) targets that app's package; any other value leaves the
     * system chooser open. For media posts, an existing local copy is shared directly without
     * downloading again; otherwise the matching download task saves it and shares it on
     * completion. Posts of any other type are shared as plain text.
     */
    public void shareIntent(String type) {

        if (home_model.getPost_type().equals("video")) {
            String download_file_path = BaseURL.URL_VIDEO + home_model.getPost_image();
            // Keeps only the last path segment, e.g. ".../big/x.jpg" gives "x.jpg"; with no slash
            // lastIndexOf returns -1, so the whole string is kept.
            String fileName = download_file_path.substring(download_file_path.lastIndexOf('/') + 1);
            File SDCardRoot = Environment.getExternalStorageDirectory();
            File file = new File(SDCardRoot, fileName);
            if (file.exists()) {
                shareVideo(home_model.getPost_content(), file.getAbsolutePath(), type);
            } else {
                new DownloadFilesTask().execute(BaseURL.URL_VIDEO + home_model.getPost_image(), type);
            }

        } else if (home_model.getPost_type().equals("image")) {
            String download_file_path = BaseURL.URL_IMAGE_BIG + home_model.getPost_image();
            String fileName = download_file_path.substring(download_file_path.lastIndexOf('/') + 1);
            File SDCardRoot = Environment.getExternalStorageDirectory();
            File file = new File(SDCardRoot, fileName);
            if (file.exists()) {
                shareImage(home_model.getPost_content(), file.getAbsolutePath(), type);
            } else {
                new DownloadImageTask().execute(BaseURL.URL_IMAGE_BIG + home_model.getPost_image(), type);
            }

        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Concatenation uses the toString of the Spanned returned by Html.fromHtml, so the
            // shared text has no HTML tags.
            sendIntent.putExtra(Intent.EXTRA_TEXT, home_model.getPost_name() + "\n\n" + Html.fromHtml(home_model.getPost_content()));
            if (type.equalsIgnoreCase("whatsapp")) {
                sendIntent.setPackage("com.whatsapp");
            }
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * POSTs post_id to ADD_LIKES through the app-wide request queue, tagged "json_post_req". The
     * displayed count is raised locally only when the server answers "added"; the server's count
     * is not fetched again.
     */
    private void makeAddLikeRequest(String post_id) {


        String tag_json_obj = "json_post_req";

        Map<String, String> params = new HashMap<>();
        params.put("post_id", post_id);
        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST, BaseURL.ADD_LIKES, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {
                            if (response.getString("responce").equals("added")) {
                                // Expects the label to hold a plain integer, as set from
                                // getPost_likes or by this handler; e.g. "5" becomes "6".
                                int total = Integer.parseInt(tv_like.getText().toString());
                                total = total + 1;
                                tv_like.setText("" + total);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Only timeouts and lost connections show a toast; other errors are only logged.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(getActivity(), "Connection Time out", Toast.LENGTH_SHORT).show();
                }
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    @Override
    public void onPause() {
        // Keeps the search hidden while this screen is paused.
        super.onPause();
        ((MainActivity) getActivity()).hideSearch();
    }

    @Override
    public void onPrepared() {
        // Starts playback as soon as the video is prepared.
        videoView.start();
    }


    /**
     * Pulls a frame from the remote video off the UI thread and shows it in iv_image when done.
     */
    public class loadimage extends AsyncTask<Void, Void, Void> {

        String imageurl;
        Bitmap b;

        public loadimage(String url) {
            imageurl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
            try {
                mmr.setDataSource(imageurl);
                mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM);
                mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST);

                // The time is in microseconds, and OPTION_CLOSEST asks for the frame nearest that
                // time rather than the nearest sync frame.
                b = mmr.getFrameAtTime(2000000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST); // frame at 2 seconds

                mmr.getEmbeddedPicture();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Native resources are freed whether or not extraction succeeded.
                mmr.release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            iv_image.setImageBitmap(b);
        }
    }


    /**
     * Scans the file first so the media store assigns it a content Uri; the share intent is built
     * and launched from the scan callback, using that Uri as the stream.
     */
    public void shareVideo(final String title, String path, final String type) {
        MediaScannerConnection.scanFile(
                getActivity(),
                new String[]{
                        path,
                },
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                title);
                        shareIntent.putExtra(
                                android.content.Intent.EXTRA_TITLE,
                                title);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        if (type.equalsIgnoreCase("whatsapp")) {
                            shareIntent.setPackage("com.whatsapp");
                        }
                        startActivity(Intent.createChooser(shareIntent, "From : https://share-link.example/app"));
                    }
                });

    }


    /**
     * The file is exposed through FileProvider with authority packageName + ".fileprovider"; the
     * manifest must declare a provider with that authority whose paths cover the file, or
     * getUriForFile throws IllegalArgumentException.
     */
    private void shareImage(String title, String path, String type) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        share.putExtra(android.content.Intent.EXTRA_TITLE, title);

        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", new File(path)));
        if (type.equalsIgnoreCase("whatsapp")) {
            share.setPackage("com.whatsapp");
        }
        startActivity(Intent.createChooser(share, "Share Image"));
    }

    /**
     * Dismissing avoids leaking the dialog's window; nulling it lets tasks that finish later see
     * the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (barProgressDialog != null) {
            barProgressDialog.dismiss();
            barProgressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Downloads a video to the external storage root with progress shown, then shares it.
     * Arguments are the URL and the share type; the type is kept in a field for onPostExecute.
     */
    private class DownloadFilesTask extends AsyncTask<String, Integer, String> {
        String type;

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            String dwnload_file_path = f_url[0];
            type = f_url[1];
            // Uses the same naming as shareIntent so a later share finds this file and skips the
            // download.
            String fileName = dwnload_file_path.substring(dwnload_file_path.lastIndexOf('/') + 1);
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            try {
                URL url = new URL(dwnload_file_path);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();


                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lenghtOfFile > 0) {
                        // Percent of bytes read, e.g. 512000 of 2048000 gives 25; total is a long
                        // so total * 100 does not overflow int for large files. Progress is
                        // skipped when the server sends no length.
                        publishProgress((int) ((total * 100) / lenghtOfFile));
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                return file.getAbsolutePath();


            } catch (Exception e) {
                // A failed download removes the partial file, so a later share cannot find and
                // send a truncated copy; returning null means nothing is shared.
                file.delete();
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by the user, so the share waits for the download to
            // finish.
            barProgressDialog.show();
            barProgressDialog.setCancelable(false);
            barProgressDialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void setMaxProgrss(int maxval) {
            barProgressDialog.setMax(maxval);
        }

        protected void onProgressUpdate(Integer... progress) {
            if (barProgressDialog != null) {
                barProgressDialog.setMessage("Total  File size  :  KB\n\nDownloading  " + progress[0] + "% complete");
            }
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String filePath) {
            if (barProgressDialog == null) {
                return; // the fragment was destroyed during the download
            }
            barProgressDialog.dismiss();
            // A null path means the download failed, and nothing is shared.
            if (filePath != null) {
                shareVideo(home_model.getPost_content(), filePath, type);
            }
        }
    }

    /**
     * Fetches the big image as a bitmap, saves it to the external storage root, then shares it.
     * Glide's get() blocks until the bitmap is ready, which is why the load runs in
     * doInBackground.
     */
    private class DownloadImageTask extends AsyncTask<String, Integer, String> {
        Bitmap bitmap = null;
        String type;

        @Override
        protected String doInBackground(String... f_url) {
            String imageFile = null;
            String dwnload_file_path = f_url[0];
            type = f_url[1];
            // Same file name rule as shareIntent, so the saved copy is reused on later shares.
            String fileName = dwnload_file_path.substring(dwnload_file_path.lastIndexOf('/') + 1);
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            try {
                bitmap = Glide.with(getActivity())
                        .load(dwnload_file_path)
                        .asBitmap()
                        .into(-1, -1)
                        .get();

                OutputStream output = new FileOutputStream(file);

                // PNG is lossless, so the quality value 90 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
                output.close();
                imageFile = file.getAbsolutePath();

            } catch (ExecutionException e) {
                Log.e(TAG, e.getMessage());
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());

            }
            // Stays null when any step above throws, so onPostExecute skips the share.
            return imageFile;
        }

        @Override
        protected void onPreExecute() {
            barProgressDialog.show();
            barProgressDialog.setCancelable(false);
            barProgressDialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void setMaxProgrss(int maxval) {
            barProgressDialog.setMax(maxval);
        }

        protected void onProgressUpdate(Integer... progress) {
            barProgressDialog.setMessage("Total  File size  :  KB\n\nDownloading  " + progress[0] + "% complete");
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String filePath) {
            if (barProgressDialog == null) {
                return; // the fragment was destroyed during the download
            }
            barProgressDialog.dismiss();
            Log.e(TAG, String.valueOf(filePath));
            // A null path means the image could not be fetched or saved; nothing is shared.
            if (filePath != null) {
                shareImage(home_model.getPost_content(), filePath, type);
            }
        }
    }
}

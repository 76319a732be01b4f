/*
 * Drives MainActivity's posting flow from end to end under Robolectric, checking the results
 * through toasts, shared preferences, the requests the backend field recorded and the feed rows.
 * The covered paths are the home button's login gate, the login screen, text posts, gallery images
 * and content shared into the app. The helpers open the dialog by clicking the home post button
 * and taking the latest shadow dialog, then fill and submit it. They also log in through a real
 * LoginActivity and put a real PNG into the media store, so that a picked or shared URI points at
 * actual bytes.
 */
package com.whatsupjokes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.whatsupjoke.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PostingTest extends AppTest {
    /**
     * This gives the posting dialog only when a user is already stored; otherwise the click starts
     * LoginActivity, as the first test shows, and the latest dialog may be an older one.
     */
    private static Dialog openDialog(Activity activity) {
        activity.findViewById(R.id.fab_home_msg).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * This only types and clicks, without waiting for the reply, so callers wait on the toast
     * before reading the outcome.
     */
    private static void post(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.et_dialoge_msg)).setText(text);
        dialog.findViewById(R.id.btn_dialoge_post).performClick();
    }

    /**
     * setup creates, starts and resumes the screen before its fields are filled; the reply to the
     * click comes later, which is why callers wait on isFinishing or a toast.
     */
    private static LoginActivity logInWith(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** An image in the device's media store, as a gallery would offer it. */
    private static Uri mediaStoreImage() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        // file(uri) reads this row's DATA column for the path, and the file at that path is only
        // created below.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File picked = file(uri);
        // The parent folder may not exist yet, and without it the stream below could not open the
        // file.
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A valid 40 by 30 PNG, so any code that decodes the picked image has real bytes to
            // read.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /**
     * The URI must name an existing media store row, because the first row is read without a
     * check; the cursor closes with the try block.
     */
    private static File file(Uri image) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(image, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    @Test
    public void postButtonAsksForLoginThenOpensTheDialog() {
        MainActivity activity = launch(new Intent());
        activity.findViewById(R.id.fab_home_msg).performClick();
        // With no user stored, the click starts LoginActivity for a result under request code 101
        // instead of showing the dialog.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(101, started.requestCode);
        // A cancelled result is fed back by hand, and the activity must not start the login again.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult()); // a cancelled login does not come back

        // The login happens on its own LoginActivity, which on success stores user_id 1 in
        // PREF_MAIN and finishes with RESULT_OK.
        LoginActivity login = logInWith("demo@jokes.test", "secret");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("1", activity.getSharedPreferences("PREF_MAIN", Context.MODE_PRIVATE).getString("user_id", ""));
        // Only RESULT_OK on the original request, with a user now stored, makes MainActivity show
        // the posting dialog.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginRefusesAWrongPasswordAndEmptyFields() {
        // An empty password is refused on the device: the toast shows and no request reaches the
        // backend.
        LoginActivity login = logInWith("demo@jokes.test", "");
        assertEquals("Enter email and password", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests.isEmpty());
        // A wrong password does reach the backend, whose error arrives as a toast after the reply,
        // and the login screen stays open.
        login = logInWith("demo@jokes.test", "wrong");
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void postingATextAddsItToTheFeed() {
        logIn();
        MainActivity activity = launch(new Intent());
        assertRows(activity, "Bakery");
        post(openDialog(activity), "Knock knock");
        // The post sends the typed text and the stored user id as form fields.
        assertEquals("Knock knock", request(2).get("content"));
        assertEquals("1", request(2).get("user_id"));
        waitFor(() -> "Your post is added".equals(ShadowToast.getTextOfLatestToast()));
        // The new post comes above the seeded one, since the backend gives it the highest id and
        // the feed sorts by id, newest first.
        assertRows(activity, "Whatsup Jokes", "Bakery");
    }

    @Test
    public void anEmptyMessageSendsNothingAndTheBackendsErrorIsShown() {
        logIn();
        MainActivity activity = launch(new Intent());
        assertRows(activity, "Bakery");
        post(openDialog(activity), "");
        // An empty message just closes the dialog and sends nothing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // No user has this id, so the backend refuses the post with its own error text, which the
        // app shows as a toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_MAIN", Context.MODE_PRIVATE).edit().putString("user_id", "99").commit();
        post(openDialog(activity), "Who am I?");
        waitFor(() -> "Please login first".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, backend.requests.size());
    }

    @Test
    public void anImageFromTheGalleryGoesUpAsAnImagePostAndStaysAsItWas() throws Exception {
        Uri uri = mediaStoreImage();
        // These bytes are kept so that the check after the pick can show the picked file was left
        // unchanged.
        byte[] original = Files.readAllBytes(file(uri).toPath());
        logIn();
        MainActivity activity = launch(new Intent());
        assertRows(activity, "Bakery");
        Dialog dialog = openDialog(activity);
        // The dialog's image button starts an ACTION_PICK for a result, which the test answers
        // with the media store URI in place of a gallery.
        dialog.findViewById(R.id.fab_dialoge_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(original, Files.readAllBytes(file(uri).toPath()));
        post(dialog, "Look at this");
        assertNotNull(request(2));
        waitFor(() -> "Your post is added".equals(ShadowToast.getTextOfLatestToast()));
        assertRows(activity, "Whatsup Jokes", "Bakery");
        post(openDialog(activity), "Just words"); // the next post carries no image
        assertRows(activity, "Whatsup Jokes", "Whatsup Jokes", "Bakery");
        // The image button narrows the feed to image posts: the picture went up as one, while both
        // text posts are gone.
        activity.findViewById(R.id.fab_home_img).performClick();
        assertRows(activity, "Whatsup Jokes", "Smile");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the host decodes the shared image for the dialog's preview
    public void textOrAnImageSharedToTheAppOpensTheDialogFilledIn() throws Exception {
        logIn();
        // A text/plain share opens the dialog at once, with the shared text in the message field.
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A shared joke"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A shared joke", ((EditText) dialog.findViewById(R.id.et_dialoge_msg)).getText().toString());

        // An image share passes the media store URI as EXTRA_STREAM, and once posted it appears
        // among the image posts like a gallery pick.
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, mediaStoreImage()));
        post(ShadowDialog.getLatestDialog(), "Shared picture");
        waitFor(() -> "Your post is added".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.fab_home_img).performClick();
        assertRows(activity, "Whatsup Jokes", "Smile");
    }
}

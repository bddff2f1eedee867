/*
 * Takes one or several images shared into the app, lets the user pick a size and a destination in
 * a full-screen dialog, and uploads each image to the server stored in preferences. onCreate reads
 * the shared URIs, may clear stored credentials, and starts LoginActivity when no one is logged
 * in. onResume builds the share dialog once the "Login" preferences say the user is logged in. A
 * post tap runs scaleImage, which decodes, rotates, scales and PNG-encodes every image on the UI
 * thread and then hands the bytes to postImage; postImage sends one PUT per image in the
 * background and reports the outcome in an alert. The last size and receiver choices, the server
 * URL and the login flag are shared with other screens through the same preferences file.
 */
package net.talsabex.photoshare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to the newest instance in onCreate, so other code holding this static sees the latest
     * share screen.
     */
    public static Activity activity;

    /**
     * Both fields point at the "Login" preferences file, which is shared with the login flow;
     * every write in this class goes through this one editor and is applied right after each group
     * of puts.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEditor;

    /**
     * Its UTF-8 bytes are the key material that getDecryptedString passes to DESKeySpec.
     */
    private static String stringToPass = "stringToPass";

    /**
     * In megabytes: scaleImage multiplies it by 1,000,000, so a decoded image may use at most
     * 25,000,000 bytes of pixel memory.
     */
    private final double MAX_IMAGE_SIZE = 25.0;

    String fileName;
    /**
     * One PNG byte array per shared URI, in the same order, rebuilt from scratch by each
     * scaleImage call.
     */
    List<byte[]> imageBytesArray;
    byte[] imageBytes = null;
    /**
     * Replaced by the intent's list for a multi-image share; otherwise the single URI is appended.
     */
    ArrayList<Uri> imageUri = new ArrayList<>();
    Button whiteboardButton, expenseEntryButton, receiptFileButton;
    Button sizeButton, receiverButton;
    Button cancelButton, postButton;
    Button tenPercentButton, fiftyPercentButton, recommendedButton, originalButton;
    View progressView;
    AsyncTask<Void, Void, String> task;
    /**
     * Mirrors whether the progress spinner is shown; only showProgress writes it, and onClick
     * reads it to ignore post taps during an upload.
     */
    Boolean isBusy = false;
    Dialog shareDialog, sizeDialog, receiverDialog;
    Intent shareIntent;
    /**
     * Refreshed from the comment field on every getReceiverUrl call.
     */
    String description;
    AutoCompleteTextView commentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        sharedPreferences = getApplicationContext().getSharedPreferences("Login", MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        // Makes sure a "fileName" string set exists, creating an empty one on first run; an
        // existing set is written back as read.
        if (sharedPreferences.getStringSet("fileName", null) == null) {
            sharedPreferencesEditor.putStringSet("fileName", new HashSet<String>());
            sharedPreferencesEditor.apply();
        } else {
            sharedPreferencesEditor.putStringSet("fileName", sharedPreferences.getStringSet("fileName", null));
            sharedPreferencesEditor.apply();
        }

        if(!imageUri.isEmpty()){
            imageUri.clear();
        }

        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");

        // Multiple images in a list
        if (getIntent().getExtras().get(Intent.EXTRA_STREAM).getClass() == new ArrayList<Uri>().getClass()) {
            // Reached when the EXTRA_STREAM value's runtime class is exactly ArrayList, as in a
            // multi-image share; each URI's path is then logged for debugging.
            imageUri = (ArrayList<Uri>) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            List<String> pathsForImages = new ArrayList<String>();
            for (Uri uri : imageUri) {
                pathsForImages.add(uri.getPath());
                Log.d("**********", uri.getPath() + "\n");
            }
        } else {
            // Only one image, not in a list
            imageUri.add((Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM));
        }

        // Must run before the isLoggedIn check below, so credentials cleared here send the user
        // straight to LoginActivity.
        checkIfInitialized();

        // When not logged in, this activity stays under LoginActivity; the share dialog appears
        // later from onResume, once the user comes back logged in.
        if (sharedPreferences.getBoolean("isLoggedIn", false)) {
            sharedPreferencesEditor.putBoolean("fromSharedDialog", false);
            sharedPreferencesEditor.apply();
        } else {
            sharedPreferencesEditor.putBoolean("fromSharedDialog", true);
            sharedPreferencesEditor.apply();

            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to the foreground, so the null check keeps the dialog from
        // being built twice, and the login check holds it back until LoginActivity has succeeded.
        // showProgress must come after showShareDialog because progressView is only assigned
        // there.
        if (sharedPreferences.getBoolean("isLoggedIn", false) && shareDialog == null) {
            try {
                showShareDialog();
                showProgress(false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Option buttons copy their own label into sizeButton or receiverButton. scaleImage and
        // getReceiverUrl later match those labels in lowercase, so the button texts in the layouts
        // act as values.
        switch (v.getId()){
            case R.id.sizeButton:
                showSizeDialog();
                break;
            case R.id.receiverButton:
                showReceiverDialog();
                break;
            case R.id.tenPercentButton:
                sizeButton.setText(tenPercentButton.getText().toString());
                sizeDialog.dismiss();
                break;
            case R.id.fiftyPercentButton:
                sizeButton.setText(fiftyPercentButton.getText().toString());
                sizeDialog.dismiss();
                break;
            case R.id.recommendedButton:
                sizeButton.setText(recommendedButton.getText().toString());
                sizeDialog.dismiss();
                break;
            case R.id.originalButton:
                sizeButton.setText(originalButton.getText().toString());
                sizeDialog.dismiss();
                break;
            case R.id.whiteboardButton:
                receiverButton.setText(whiteboardButton.getText().toString());
                receiverDialog.dismiss();
                break;
            case R.id.expenseEntryButton:
                receiverButton.setText(expenseEntryButton.getText().toString());
                receiverDialog.dismiss();
                break;
            case R.id.receiptFileButton:
                receiverButton.setText(receiptFileButton.getText().toString());
                receiverDialog.dismiss();
                break;
            case R.id.postButton:
                try {
                    // A break inside the try still leaves the switch, so a tap during an upload
                    // also skips saving the preferences below.
                    if (isBusy) {
                        break;
                    }
                    // The spinner goes up before scaleImage because scaling and encoding run on
                    // the UI thread; on IOException it is hidden here, and scaleImage hides it
                    // itself when an image is too large.
                    showProgress(true);
                    scaleImage();
                } catch (IOException e) {
                    e.printStackTrace();
                    showProgress(false);
                }

                // The choices are saved whatever the upload outcome, so the next share dialog
                // starts with them.
                sharedPreferencesEditor.putString("sizeButtonPreference", sizeButton.getText().toString());
                sharedPreferencesEditor.putString("receiverButtonPreference", receiverButton.getText().toString());
                sharedPreferencesEditor.apply();

                break;
            case R.id.cancelButton:
                sharedPreferencesEditor.putString("sizeButtonPreference", sizeButton.getText().toString());
                sharedPreferencesEditor.putString("receiverButtonPreference", receiverButton.getText().toString());
                sharedPreferencesEditor.apply();

                // Finishing is what closes the share screen; the activity has no content of its
                // own beyond this dialog.
                shareDialog.dismiss();
                finish();
                break;
        }
    }

    /**
     * Builds the full-screen share dialog, routes its buttons to onClick, restores the saved
     * choices and lays one thumbnail per image over the previous one; it must run before any
     * showProgress call, since it is where progressView is found.
     */
    public void showShareDialog() throws IOException {
        shareDialog = new Dialog(this);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.share_dialog);
        shareDialog.setCanceledOnTouchOutside(false);
        shareDialog.show();

        RelativeLayout relativeLayout = shareDialog.findViewById(R.id.shareDialogRelativeLayout);

        cancelButton = shareDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        postButton = shareDialog.findViewById(R.id.postButton);
        postButton.setOnClickListener(this);
        sizeButton = shareDialog.findViewById(R.id.sizeButton);
        sizeButton.setOnClickListener(this);
        receiverButton = shareDialog.findViewById(R.id.receiverButton);
        receiverButton.setOnClickListener(this);

        // Back closes the whole activity; returning false still lets the dialog handle the key
        // itself.
        shareDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });

        progressView = shareDialog.findViewById(R.id.shareDialogProgress);

        // Saved labels are restored only when both exist; otherwise the layout's default texts
        // stay.
        if (sharedPreferences.getString("sizeButtonPreference", null) != null && sharedPreferences.getString("receiverButtonPreference", null) != null) {
            sizeButton.setText(sharedPreferences.getString("sizeButtonPreference", null));
            receiverButton.setText(sharedPreferences.getString("receiverButtonPreference", null));
        }

        float densityMetrics = getResources().getDisplayMetrics().density;

        commentTextView = shareDialog.findViewById(R.id.commentField);

        Window window = shareDialog.getWindow();
        // A full-window, transparent dialog lets the layout draw its own background, and keeping
        // the screen on covers long uploads.
        window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Log.d("***********", String.valueOf(densityMetrics));

        if (!imageUri.isEmpty()) {
            for (int i = 0; i <= imageUri.size() - 1; i++) {
                ImageView img = new ImageView(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Each thumbnail is offset diagonally by 10 times the integer-cast density; at
                // density 2.0 the third image (i = 2) gets 40 px top and left margins, and at
                // density 1.5 the cast makes the step 10 px.
                layoutParams.setMargins((i * 10) * (int) densityMetrics, (i * 10) * (int) densityMetrics, 0, 0);
                img.setBackgroundColor(Color.BLACK);
                img.setPadding(1, 1, 1, 1);
                img.setLayoutParams(layoutParams);

                // Every image is fully decoded and rotated just to make its thumbnail.
                Bitmap srcBitmap = rotateImage(imageUri.get(i), getImageOrientation(this, imageUri.get(i)));

                // The width follows the aspect ratio at a fixed 150 dp height; a 4000x3000 bitmap
                // at density 2.0 gives a height of 300 and a width of 300 * 1.333 = 400 px.
                double scale = (double) srcBitmap.getWidth() / (double) srcBitmap.getHeight();
                double bitmapDimenHeight = 150.0*densityMetrics;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, (int) (bitmapDimenHeight * scale), (int) bitmapDimenHeight, false);
                img.setImageBitmap(scaledBitmap);

                relativeLayout.addView(img);
            }
        }
    }

    /**
     * A new dialog is built on each tap, and the option button fields are reassigned so onClick
     * can tell them apart by id.
     */
    private void showSizeDialog() {
        sizeDialog = new Dialog(this);
        sizeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sizeDialog.setContentView(R.layout.size_dialog);
        sizeDialog.setCanceledOnTouchOutside(true);
        sizeDialog.show();

        Window window = sizeDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tenPercentButton = sizeDialog.findViewById(R.id.tenPercentButton);
        tenPercentButton.setOnClickListener(this);
        fiftyPercentButton = sizeDialog.findViewById(R.id.fiftyPercentButton);
        fiftyPercentButton.setOnClickListener(this);
        recommendedButton = sizeDialog.findViewById(R.id.recommendedButton);
        recommendedButton.setOnClickListener(this);
        originalButton = sizeDialog.findViewById(R.id.originalButton);
        originalButton.setOnClickListener(this);
    }

    /**
     * Same pattern as showSizeDialog, for the three destination choices.
     */
    private void showReceiverDialog() {
        receiverDialog = new Dialog(this);
        receiverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        receiverDialog.setContentView(R.layout.receiver_dialog);
        receiverDialog.setCanceledOnTouchOutside(true);
        receiverDialog.show();

        Window window = receiverDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        whiteboardButton = receiverDialog.findViewById(R.id.whiteboardButton);
        whiteboardButton.setOnClickListener(this);
        expenseEntryButton = receiverDialog.findViewById(R.id.expenseEntryButton);
        expenseEntryButton.setOnClickListener(this);
        receiptFileButton = receiverDialog.findViewById(R.id.receiptFileButton);
        receiptFileButton.setOnClickListener(this);
    }

    /**
     * Every image is decoded and rotated afresh rather than reusing the thumbnails, so the chosen
     * size applies to full resolution. Integer division sets the size: a 4000x3000 image becomes
     * 400x300 at "10%", 2000x1500 at "50%" and 1000x750 at "recommended".
     */
    private void scaleImage() throws IOException {
        imageBytesArray = new ArrayList<>();

        for (Uri uri : imageUri) {
            Bitmap srcBitmap = rotateImage(uri, getImageOrientation(this,uri));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Bitmap scaledBitmap = null;

            String sizeButtonName = sizeButton.getText().toString().toLowerCase();
            switch (sizeButtonName) {
                case "10%":
                    scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, srcBitmap.getWidth() / 10, srcBitmap.getHeight() / 10, false);
                    break;
                case "50%":
                    scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, srcBitmap.getWidth() / 2, srcBitmap.getHeight() / 2, false);
                    break;
                case "recommended":
                    scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, srcBitmap.getWidth() / 4, srcBitmap.getHeight() / 4, false);
                    break;
                case "original":
                    scaledBitmap = srcBitmap;
                    break;
            }

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            imageBytes = byteArrayOutputStream.toByteArray();
            imageBytesArray.add(imageBytes);

            byteArrayOutputStream.close();
            // The bytes are decoded again only to measure how much memory the result takes once
            // decoded.
            Bitmap newBit = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            // An ARGB_8888 4000x3000 "original" uses 48,000,000 bytes and trips the check, while
            // "recommended" gives 1000x750, or 3,000,000 bytes. One oversized image stops the
            // whole post: nothing is uploaded and the spinner is hidden.
            if(newBit.getAllocationByteCount() > MAX_IMAGE_SIZE * 1000000){
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Image(s) is/are too large!\nPlease select a smaller size")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                showProgress(false);

                return;
            }
        }

        Log.d("**************", imageBytesArray.toString());

        // Only reached once every image has passed the size check.
        postImage(imageBytesArray);
    }

    /**
     * Runs on the upload thread and reads the current comment and receiver label each time. The
     * comment is form-encoded as UTF-8, so spaces become "+". The file name is today's date as a
     * two-digit day, a month abbreviation in the default locale and a four-digit year, plus
     * ".png". The return value is a path to append to the stored server URL, or null when the
     * label matches none of the three cases.
     */
    public String getReceiverUrl() throws UnsupportedEncodingException {
        String receiverButtonName = receiverButton.getText().toString().toLowerCase();

        description = commentTextView.getText().toString();
        String encodedDescription = URLEncoder.encode(description, "utf-8");

        String url = null;

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("ddMMMyyyy");
        String formattedDate = df.format(calendar.getTime());

        fileName = formattedDate + ".png";

        switch (receiverButtonName){
            case "whiteboard":
                url = "/api/dashboard/whiteboard/file?" + "Name=" + fileName + "&Description=" + encodedDescription;
                break;
            case "create expense entry":
                // The expense-entry path carries only the description, with no file name.
                url = "/api/personalexpense/expenseentry?" + "Description=" + encodedDescription;
                break;
            case "archive as receipt file":
                url = "/api/files/ExpenseEntry/archive?"+ "Name=" + fileName + "&Description=" + encodedDescription;
                break;
        }

        return url;
    }

    /**
     * A PUT is sent for each byte array, each on its own connection, with the raw PNG bytes as the
     * body. If no user is logged in, "loginAgain" is returned without sending anything. "ok" comes
     * back only when at least one response was 200 or 204 and none was anything else; an
     * IOException stops the remaining images and yields "error".
     */
    public void postImage(final List<byte[]> imageArray) {
        task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String urlName = sharedPreferences.getString("serverUrl", null);

                String result = "error";
                boolean failed = false;

                if (sharedPreferences.getBoolean("isLoggedIn", false)) {
                    try {
                        URL url;
                        HttpURLConnection urlConnection = null;
                        OutputStream outputStream;

                        // A null path means the receiver label was not recognised; result then
                        // stays "error" and nothing is sent.
                        if (getReceiverUrl() != null) {

                            try {
                                for (byte[] imageBytes : imageArray) {
                                    // getReceiverUrl is called again for each image, so the
                                    // description and date are re-read for every request.
                                    url = new URL(urlName + getReceiverUrl());
                                    urlConnection = (HttpURLConnection) url.openConnection();
                                    urlConnection.setRequestMethod("PUT");
                                    urlConnection.setDoOutput(true);
                                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                                    urlConnection.setRequestProperty("Cache-Control", "no-cache");
                                    urlConnection.setRequestProperty("Content-Type", "application/json");

                                    urlConnection.connect();
                                    outputStream = urlConnection.getOutputStream();
                                    outputStream.write(imageBytes);
                                    outputStream.close();

                                    // A single non-success code sets failed, which overrides any
                                    // earlier "ok" in the final check.
                                    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT || urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        result = "ok";
                                    } else {
                                        failed = true;
                                    }

                                    // Each connection is closed before the next image opens a new
                                    // one.
                                    if (urlConnection != null) urlConnection.disconnect();
                                }
                            } catch (IOException e) {
                                Log.e("ImageUploader", "Error uploading image", e);
                                failed = true;
                                if (urlConnection != null) urlConnection.disconnect();
                            }
                        } else {
                            Log.e("ImageUploader", "Error uploading image");
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return "error";
                    }

                    // Both conditions are needed: result records at least one success, and failed
                    // records any error.
                    if (result.equals("ok") && !failed) {
                        return "ok";
                    }
                } else {
                    return "loginAgain";
                }

                return "error";
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                // Runs on the UI thread; the singular or plural wording depends on how many URIs
                // were shared.
                if (response.equals("ok")) {
                    String title, message;
                    if (imageUri.size() > 1) {
                        title = "Images";
                        message = "have";
                    } else {
                        title = "Image";
                        message = "has";
                    }

                    new AlertDialog.Builder(ShareImageActivity.this)
                            .setTitle("Succes!")
                            .setMessage(title + " " + message + " been uploaded")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Confirming the success alert closes the share screen.
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_menu_camera)
                            .show();

                    showProgress(false);
                } else if (response.equals("loginAgain")) {
                    showProgress(false);

                    new AlertDialog.Builder(ShareImageActivity.this)
                            .setTitle("Error!")
                            .setMessage("Usercredentials error. You have to log in again.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Sets the same flag as onCreate does for a logged-out user
                                    // before LoginActivity starts, then this screen finishes.
                                    sharedPreferencesEditor.putBoolean("fromSharedDialog", true);
                                    sharedPreferencesEditor.apply();

                                    Intent intent = new Intent(ShareImageActivity.this, LoginActivity.class);
                                    startActivity(intent);

                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    Log.d("**********", response);
                    // The dialog stays open on failure, so the user can change the choices and
                    // post again.
                    showProgress(false);


                    new AlertDialog.Builder(ShareImageActivity.this)
                            .setTitle("Error!")
                            .setMessage("Error uploading image. Please try again.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }.execute();
    }

    /**
     * Sets the visibility at once, then animates the alpha over the platform's short animation
     * time; the end listener sets the visibility again once the fade ends. isBusy is updated
     * either way, and progressView must already be assigned by showShareDialog.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        isBusy = show;
    }

    /**
     * Reads the MediaStore ORIENTATION column for the URI, in degrees. 0 is returned unless the
     * query gives exactly one row.
     */
    public int getImageOrientation(Context context, Uri contentUrl) {
        Cursor cursor = context.getContentResolver().query(contentUrl, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        int orientation = 0;

        if (cursor.getCount() != 1) {
            cursor.close();
            return orientation;
        }

        cursor.moveToFirst();
        orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    /**
     * Decodes the whole image at full size and rotates it about its centre; since no sampling is
     * set, outWidth and outHeight equal the decoded size, so a 90 degree turn of 4000x3000 returns
     * 3000x4000. The stream is closed only after a successful decode.
     */
    public Bitmap rotateImage(Uri uri, int angle) throws IOException {
        Log.i("Orientation", String.valueOf(angle));

        ContentResolver contentResolver = getContentResolver();
        InputStream inputStream = contentResolver.openInputStream(uri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap srcBitmap = BitmapFactory.decodeStream(inputStream, null, options);

        Matrix matrix = new Matrix();
        matrix.postRotate(angle, srcBitmap.getWidth() / 2, srcBitmap.getHeight() / 2);

        Bitmap rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

        inputStream.close();

        return rotatedBitmap;
    }

    /**
     * Base64-decodes the input and DES-decrypts it with the key derived from stringToPass. Any of
     * the caught exceptions leaves the input as the return value, so a value that is not Base64,
     * or that fails to decrypt, comes back unchanged. The bytes are turned into a String with the
     * platform default charset.
     */
    public static String getDecryptedString (String string){
        String decryptedValue = string;

        try {
            DESKeySpec keySpec = new DESKeySpec(stringToPass.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] encryptedPwdBytes = Base64.decode(string, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] decryptedValueBytes = cipher.doFinal(encryptedPwdBytes);
            decryptedValue = new String(decryptedValueBytes);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // Not Base64, so not an encrypted string
            e.printStackTrace();
        }

        return decryptedValue;
    }

    public void checkIfInitialized() {
        // When the static MainActivity.initialized flag is false and "remember" was not checked,
        // the user is logged out and the stored server URL and credentials are removed; onCreate
        // then sends the user to LoginActivity.
        if (!MainActivity.initialized && !sharedPreferences.getBoolean("isRememberChecked", false)) {
            sharedPreferencesEditor.putBoolean("isLoggedIn", false);
            sharedPreferencesEditor.remove("serverUrl");
            sharedPreferencesEditor.remove("username");
            sharedPreferencesEditor.remove("password");
            sharedPreferencesEditor.apply();
        }
    }
}

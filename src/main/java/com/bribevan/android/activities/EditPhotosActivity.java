/*
 * Lets the user manage their profile photos in a grid. An adapter loads the photos and reports its
 * state through listener events, which drive a loading message, a photo-count label and, when
 * requested, the add-photo chooser. A chosen camera or gallery image is turned into a local file
 * in onActivityResult, downloading it first when the picked path starts with "http". FileUpload
 * then posts the file with a progress dialog and hands the response to photoUploadComplete. Making
 * a photo primary or deleting it calls the API, evicts that photo's cached image, and reloads the
 * grid once the result dialog is dismissed.
 */
package com.bribevan.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.adapters.EditPhotosAdapter;
import com.bribevan.android.fragments.UploadGuidelinesDialogFragment;
import com.bribevan.android.layout.SegmentedRadioButtonGroup;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.CountingFileRequestBody;
import com.bribevan.android.util.DownloadImage;
import com.bribevan.android.util.FileUtils;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.TrackingManager;
import com.bribevan.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditPhotosActivity extends MenuActivity {
    private Context mContext;
    private SegmentedRadioButtonGroup editProfilePage;
    private TextView editPhotoCount;
    private GridView photoGrid;
    /**
     * A single progress dialog created in onCreate and reused for every upload, where FileUpload
     * switches it to a horizontal bar. onStop and onDestroy dismiss it if it is showing, and the
     * upload task checks isShowing before touching it again.
     */
    private ProgressDialog pd;

    private EditPhotosAdapter editPhotosAdapter;

    /**
     * Read from the "upload" intent extra; while true, each finished grid load opens the add-photo
     * chooser. Only the result paths of primary, delete and upload reset it, and a successful
     * upload with the flag still set finishes the activity.
     */
    private boolean showUpload = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isPageBlocked returns true, no layout, adapter or dialog is set up, so pd stays
        // null; the null checks in onStop and onDestroy cover this case.
        if (!isPageBlocked(true, false)) {
            setContentView(R.layout.edit_photos);

            mContext = this;
            showUpload = getIntent().getBooleanExtra("upload", false);

            titleBar.setTitle(getString(R.string.EditProfile));

            editProfilePage = findViewById(R.id.editProfilePage);
            // Any change of the checked segment goes to EditProfileActivity and finishes this
            // activity, so the control only ever navigates away from the photos page.
            editProfilePage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Intent i = new Intent(getApplicationContext(),  EditProfileActivity.class);
                    startActivity(i);
                    finish();
                }
            });

            pd = new ProgressDialog(mContext);
            initAdapter();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Builds a new adapter, wires its load events, starts its search and attaches it to the grid.
     * It runs again after every upload result, so the grid is rebuilt from a fresh load; setting
     * the grid's adapter and click listener replaces the earlier ones rather than adding to them.
     */
    private void initAdapter() {
        editPhotoCount = findViewById(R.id.editPhotoCount);

        editPhotosAdapter = new EditPhotosAdapter(this, R.layout.edit_photos_item);
        editPhotosAdapter.setAdapterListener(new AdapterListener() {
            public void onAdapterEvent(AdapterEvent event, Object... params) {
                switch (event) {
                    case NEW_REQUEST:
                        showLoadingMessage();
                        break;
                    case LOAD_SUCCESS:
                        hideLoadingMessage();

                        // One adapter entry is left out of the count: with 4 entries the label
                        // reads "3 " plus the plural word, and with 2 entries it reads "1 " plus
                        // the singular word.
                        int photoCount = editPhotosAdapter.getCount() - 1;
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.valueOf(photoCount) + " ");

                        if (photoCount == 1) {
                            sb.append(Utils.upperFirst(mContext.getString(R.string.photo)));
                        } else {
                            sb.append(Utils.upperFirst(mContext.getString(R.string.photos)));
                        }

                        editPhotoCount.setText(sb.toString());

                        // Opening the chooser only after the load completes means a launch with
                        // the upload extra lands in the chooser once the grid is ready; an empty
                        // load below does the same.
                        if (showUpload) {
                            addNewPhoto();
                        }

                        break;
                    case LOAD_EMPTY:
                        hideLoadingMessage();

                        if (showUpload) {
                            addNewPhoto();
                        }

                        break;
                    // Failure and timeout share one non-cancelable dialog whose only button closes
                    // the activity, so the user cannot stay on a grid that failed to load.
                    case LOAD_FAIL:
                    case LOAD_TIMEOUT:
                        hideLoadingMessage();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                        AlertDialog alertDialog = alertDialogBuilder
                                .setTitle(getString(R.string.Error))
                                .setMessage(getString(R.string.error_loading_profile))
                                .setCancelable(false)
                                .setNeutralButton(getString(R.string.GoBack), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        finish();
                                    }
                                })
                                .create();

                        alertDialog.show();

                        break;
                }
            }
        });
        editPhotosAdapter.executeSearch();

        photoGrid = this.findViewById(R.id.photoGrid);
        photoGrid.setAdapter(editPhotosAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Only an item whose pic_num is the literal "ADD" is acted on here; taps on any
                // other item do nothing in this listener.
                HashMap<String, String> item = (HashMap<String, String>) adapter.getItemAtPosition(position);
                String picNum = item.get("pic_num").toString();

                if (picNum.equals("ADD")) {
                    addNewPhoto();
                }
            }
        });
    }

    /**
     * Also the list position of the guidelines entry in the chooser built by addNewPhoto, which is
     * why it can serve as a case label there.
     */
    final static private int UPLOAD_GUIDELINES = 0;

    public void showUploadGuidelinesDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        UploadGuidelinesDialogFragment newFragment = UploadGuidelinesDialogFragment.newInstance();
        newFragment.show(ft, "upload_guidelines");
    }

    /**
     * Looks up the guidelines dialog by the same tag used when showing it. The transaction is
     * committed even when no such fragment exists, in which case nothing changes.
     */
    public void hideUploadGuidelinesDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_guidelines");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.commit();
    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Their values
     * equal the chooser's list positions 1 and 2, but the switch in addNewPhoto matches those
     * positions with literals, not with these constants.
     */
    final static private int IMAGE_CAMERA = 1;
    final static private int IMAGE_GALLERY = 2;

    private void addNewPhoto() {
        AlertDialog.Builder getImageFrom = new AlertDialog.Builder(mContext);
        getImageFrom.setTitle(getString(R.string.Select) + ":");

        // The order of these entries fixes the indexes handled below: 0 shows the guidelines, 1
        // the camera, 2 the content picker, and 3 (Cancel) has no case and only dismisses.
        final CharSequence[] opsChars = { getResources().getString(R.string.UploadGuidelinesTitle), getResources().getString(R.string.editphotos_takephoto),
                getResources().getString(R.string.editphotos_selectphoto), getResources().getString(R.string.Cancel) };

        getImageFrom.setItems(opsChars, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case UPLOAD_GUIDELINES:
                        showUploadGuidelinesDialog();
                        break;
                    case 1:
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The fixed camera file is deleted before capture because onActivityResult
                        // treats an existing file as a new photo; a stale file from an earlier
                        // capture would otherwise be uploaded if the camera wrote nothing.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraImageFile(true)));
                        startActivityForResult(intent, IMAGE_CAMERA);
                        break;
                    case 2:
                        Intent pictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        pictureIntent.setType("image/*");
                        startActivityForResult(pictureIntent, IMAGE_GALLERY);
                        break;
                }

                // Reached for every entry, Cancel included, so the chooser always closes after a
                // tap.
                dialog.dismiss();
            }
        });

        getImageFrom.show();
    }

    /**
     * Shows the per-photo menu: index 0 makes the photo primary, 1 asks for delete confirmation,
     * and 2 (Cancel) only dismisses. The picture number, position and URL are passed on unchanged
     * to the chosen action.
     */
    public void editPhotoMenuCallback(final String picNum, final int position, final String picUrl) {
        AlertDialog.Builder editPhotoMenu = new AlertDialog.Builder(mContext);
        editPhotoMenu.setTitle(getString(R.string.editphotos_editmenu_title));

        final CharSequence[] opsChars = { getResources().getString(R.string.editphotos_editmenu_makeprimary),
                getResources().getString(R.string.editphotos_editmenu_deleteimage), getResources().getString(R.string.Cancel) };

        editPhotoMenu.setItems(opsChars, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        makePhotoPrimary(picNum, position, picUrl);
                        break;
                    case 1:
                        deletePhotoCallback(picNum, position, picUrl);
                }

                dialog.dismiss();
            }
        });

        editPhotoMenu.show();
    }

    public void makePhotoPrimary(String picNum, int position, String picUrl) {
        showLoadingMessage(R.string.MakingPhotoPrimary);

        // Evicting this URL from both the disk and the memory cache before the call makes the
        // later grid reload fetch the image again instead of showing the cached copy.
        DiskCacheUtils.removeFromCache(picUrl, ImageLoader.getInstance().getDiscCache());
        MemoryCacheUtils.removeFromCache(picUrl, ImageLoader.getInstance().getMemoryCache());

        // Sends the picture number as the primary parameter, authenticated with the session's API
        // auth; the loading message stays up until the response handler hides it.
        GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.set_primary_pic", session.getApiAuth());
        remoteApiCall.setParam("primary", picNum);
        remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            public void onResponse(boolean success, JSONObject jsonResponse) {
                hideLoadingMessage();

                String alertTitle, alertMessage;
                if (success) {
                    alertTitle = "";
                    alertMessage = getString(R.string.PhotoPrimary);
                } else {
                    alertTitle = getString(R.string.Error);
                    alertMessage = getString(R.string.UnableToPrimaryPhoto);
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                AlertDialog alertDialog = alertDialogBuilder
                        .setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setCancelable(false)
                        .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // The grid is reloaded and the login data refreshed after the OK
                                // press, whether the call succeeded or failed; the reload does not
                                // reopen the photo picker.
                                showUpload = false;
                                editPhotosAdapter.executeSearch();

                                refreshLogin();
                            }
                        })
                        .create();

                alertDialog.show();
            }
        });

        remoteApiCall.call();
    }

    /**
     * Only the Yes button goes on to deletePhoto; No just closes the dialog. Neither button can be
     * skipped by backing out, because the dialog is not cancelable.
     */
    public void deletePhotoCallback(final String picNum, final int position, final String picUrl) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(null)
                .setMessage(getString(R.string.ConfirmDeletePhoto)).setCancelable(false)
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        deletePhoto(picNum, position, picUrl);
                    }
                })
                .setNegativeButton(getString(R.string.No),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Works like makePhotoPrimary, with the delete call and its own messages; the picture number
     * goes in the picnum parameter. The cached image is evicted before the call whatever the
     * outcome.
     */
    private void deletePhoto(String picNum, int position, String picUrl) {
        showLoadingMessage(R.string.DeletingPhoto);

        DiskCacheUtils.removeFromCache(picUrl, ImageLoader.getInstance().getDiscCache());
        MemoryCacheUtils.removeFromCache(picUrl, ImageLoader.getInstance().getMemoryCache());

        GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.delete_pic", session.getApiAuth());
        remoteApiCall.setParam("picnum", picNum);
        remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            public void onResponse(boolean success, JSONObject jsonResponse) {
                hideLoadingMessage();

                String alertTitle, alertMessage;
                if (success) {
                    alertTitle = "";
                    alertMessage = getString(R.string.PhotoDeleted);
                } else {
                    alertTitle = getString(R.string.Error);
                    alertMessage = getString(R.string.UnableToDeletePhoto);
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                AlertDialog alertDialog = alertDialogBuilder
                        .setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setCancelable(false)
                        .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // As with making a photo primary, the grid reloads and the login
                                // data is refreshed after OK on both success and failure, with the
                                // flag cleared so the reload does not open the chooser.
                                showUpload = false;
                                editPhotosAdapter.executeSearch();

                                refreshLogin();
                            }
                        })
                        .create();

                alertDialog.show();
            }
        });

        remoteApiCall.call();
    }

    /**
     * Turns the raw upload response into a result dialog. A null body, one that cannot be parsed,
     * or one without a status all leave result at 0 and are shown as failures; only a status of
     * exactly 1 counts as success.
     */
    private void photoUploadComplete(String uploadPhotoResponse) {
        int result = 0;
        JSONArray errors = null;

        try {
            JSONObject response = new JSONObject(uploadPhotoResponse);

            result = response.optInt("status", 0);
            errors = response.optJSONArray("errors");
        } catch (Exception e) {
            // nothing to do here; result is already set to 0
        }

        // On success the login data is refreshed first. If the activity was opened only to upload,
        // it then finishes without a dialog or tracking, and the later steps never run.
        if (result == 1) {
            refreshLogin();

            if (showUpload) {
                finish();
                return;
            }
        }

        showUpload = false;

        String title, message;

        if (result == 1) {
            title = null;
            message = getString(R.string.PhotoUploaded);
        } else {
            title = getString(R.string.Error);
            message = getString(R.string.UnableToUploadPhoto);

            // Each server error is added on its own bracketed line: errors ["too small","bad
            // type"] append a blank line, then "[too small]" and "[bad type]".
            if (errors != null && errors.length() > 0) {
                message += "\n\n";
                for (int i = 0; i < errors.length(); i++) {
                    message += "[" + errors.opt(i) + "]\n";
                }
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(getString(R.string.OK),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();

                        // After OK the whole grid is rebuilt through initAdapter. showUpload was
                        // cleared above, so this reload never reopens the chooser.
                        initAdapter();
                    }
                })
                .create();

        alertDialog.show();

        if (result == 1) {
            // Tracked only on success and after the dialog is shown, using the session's "duid"
            // value, or an empty string when it is absent.
            TrackingManager.trackPhotoUpload(EditPhotosActivity.this, session.getString("duid", ""));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reset here because the dialogs built on the upload path use mContext.
        mContext = this;
        if (resultCode == Activity.RESULT_OK) {
            File uploadFile = null;

            // For a camera result, a URI returned by the camera wins; otherwise the fixed cache
            // file is used, and only if it exists, so a capture that wrote nothing uploads
            // nothing.
            if (requestCode == IMAGE_CAMERA) {
                if (data != null && data.getData() != null) {
                    uploadFile = new File(data.getData().getPath());
                } else {
                    uploadFile = getCameraImageFile();

                    if (!uploadFile.exists()) {
                        uploadFile = null;
                    }
                }
            } else if (requestCode == IMAGE_GALLERY) {
                // The content URI is resolved to a path. A null path ends here with no upload and
                // no message.
                String selectedImagePath = FileUtils.getPath(this, data.getData());

                if (selectedImagePath != null) {
                    // A path starting with "http" is downloaded first and uploaded from the
                    // download callback. uploadFile stays null in that branch, so the upload at
                    // the end of this method does not also run.
                    if (selectedImagePath.startsWith("http")) {
                        new DownloadImage(this)
                            .setDownloadImageListener(new DownloadImage.DownloadImageListener() {
                                @Override
                                public void onDownloadImage(File downloadedFile) {
                                    // A failed download gives no file and shows as a failed upload.
                                    if (downloadedFile != null) {
                                        uploadPhotoToServer(downloadedFile);
                                    } else {
                                        photoUploadComplete(null);
                                    }
                                }
                            })
                            .execute(selectedImagePath);
                    } else {
                        uploadFile = new File(selectedImagePath);
                    }
                }
            }

            // Reached with a file only for camera results and local gallery paths; cancelled or
            // unresolved picks leave it null and nothing is sent.
            if (uploadFile != null) {
                uploadPhotoToServer(uploadFile);
            }
        }
    }

    private void uploadPhotoToServer(File photoFile) {
        // The base URL comes from the "api.url" system property, with a built-in default when it
        // is unset. The file is sent under the form field "pic1" next to the action and auth
        // fields.
        FileUpload upload = new FileUpload(this, System.getProperty("api.url", "https://www.photo-service.example/public/"));
        upload.addVariable("a", "user.upload_pic_file");
        upload.addVariable("auth", session.getApiAuth());
        upload.addFile("pic1", photoFile);
        upload.execute();
    }

    private File getCameraImageFile() {
        return getCameraImageFile(false);
    }

    /**
     * Uses the external cache when external storage is mounted, otherwise the internal cache. The
     * name is fixed, so there is only ever one pending camera file, and a later capture overwrites
     * it.
     */
    private File getCameraImageFile(boolean delete) {
        String cachePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cachePath = mContext.getExternalCacheDir().getPath();
        } else {
            cachePath = mContext.getCacheDir().getPath();
        }

        File cameraFile = new File(cachePath + File.separator + "__camera.jpg");

        if (delete && cameraFile.exists()) {
            cameraFile.delete();
        }

        return cameraFile;
    }

    /**
     * Posts the collected form fields and files as one multipart request off the main thread. It
     * shows pd as a progress bar while the request is sent, and on completion passes the response
     * body, or null on an I/O failure, to photoUploadComplete. The fields and files must be added
     * before execute.
     */
    private class FileUpload extends AsyncTask<Void, Integer, Void> {
        private String uploadPhotoResponse;
        private String url;
        private HashMap<String, String> vars;
        private HashMap<String, File> files;
        private final OkHttpClient client;
        private Context context;
        /**
         * Total length of the multipart body. It is set in doInBackground after the body is built
         * and read by the progress callback while the body is written.
         */
        long totalSize;

        public FileUpload(Context context, String url) {
            this.url = url;
            this.context = context;

            vars = new HashMap<>();
            files = new HashMap<>();

            this.client = new OkHttpClient();
            // A 10-second connect timeout and 30-second write and read timeouts; a timeout raises
            // an IOException, which ends as a failed upload.
            client.setConnectTimeout(10, TimeUnit.SECONDS);
            client.setWriteTimeout(30, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
        }

        public void addVariable(String name, String value) {
            vars.put(name, value);
        }

        public void addFile(String name, File file) {
            files.put(name, file);
        }

        @Override
        protected void onPreExecute() {
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(context.getString(R.string.UploadingPhoto));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            MultipartBuilder multipartBuilder = new MultipartBuilder();
            multipartBuilder.type(MultipartBuilder.FORM);

            // Each variable becomes a plain form-data part with no content type.
            for (String name: vars.keySet()) {
                multipartBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"" + name + "\""),
                    RequestBody.create(null, vars.get(name))
                );
            }

            // Each file part carries its own name as the filename and is wrapped in a counting
            // body that reports bytes written.
            for (String name: files.keySet()) {
                multipartBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"" + name + "\"; filename=\"" + files.get(name).getName() + "\""),
                    new CountingFileRequestBody(
                        files.get(name),
                        "image/*", new CountingFileRequestBody.ProgressListener() {
                            public void transferred(long num) {
                                // Progress is a percentage of the whole multipart body, not of the
                                // file alone: 250000 of 1000000 bytes publishes 25.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        }
                    )
                );
            }

            RequestBody requestBody = multipartBuilder.build();

            // Measured after build and before the request runs, so it is set by the time the
            // counting body starts reporting transferred bytes.
            totalSize = requestBody.contentLength();

            Request request = new Request.Builder()
                    .header("User-Agent", "app_android")
                    .url(url)
                    .post(requestBody)
                    .build();

            // The body is read whatever the HTTP status, and its JSON status field decides
            // success. On an IOException, uploadPhotoResponse stays null, which
            // photoUploadComplete reports as a failure.
            try {
                Response response = client.newCall(request).execute();

                uploadPhotoResponse = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Skipped once the dialog has been dismissed, for example by onStop while the upload was
         * still running.
         */
        protected void onProgressUpdate(Integer... progress) {
            if (pd != null && pd.isShowing()) {
                pd.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before the result dialog is shown; photoUploadComplete then
            // decides between finishing the activity and showing its message.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            photoUploadComplete(uploadPhotoResponse);
        }
    }
}

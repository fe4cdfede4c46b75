/*
 * Shows a three-column grid of photos supplied by FacebookUploadPhotosAdapter and uploads the ones
 * the user picks. onCreate first wires the adapter's load events to the loading indicator and to
 * dialogs, then sizes the grid to the screen width and hooks up the Done button. The adapter's
 * search starts only at the very end, once everything is in place. Done sends the selected URLs as
 * one JSON array string to "user.upload_pic_facebook", together with the session's "fb_uid". It
 * copies the returned "pic_order" and "main_pic" into the session, then returns to the default
 * activity.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.adapters.FacebookUploadPhotosAdapter;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick photos loaded by FacebookUploadPhotosAdapter and sends the chosen image URLs
 * to "user.upload_pic_facebook". Every exit path returns to Constants.DEFAULT_ACTIVITY_CLASS.
 */
public class FacebookUploadPhotosActivity extends BaseActivity
{
  /**
   * Column count for the grid, and also the divisor that turns the screen width into each square
   * cell's size.
   */
  private static final int NUM_PHOTOS_PER_ROW = 3;
  private GridView profilePhotosGrid;
  private Button profilePhotosDone;

  /**
   * Holds both the loaded photos and the user's selection; the Done handler reads the selection
   * back through getSelectedImages.
   */
  private FacebookUploadPhotosAdapter facebookPhotosAdapter;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, true);

    setContentView(R.layout.facebook_upload_photos);


    // Setup the list adapter and start a search
    facebookPhotosAdapter = new FacebookUploadPhotosAdapter(this, R.layout.facebook_upload_photo_item);
    // The listener is set here, before executeSearch runs at the end of onCreate, so the
    // NEW_REQUEST and load-result events already have a handler when the search starts.
    facebookPhotosAdapter.setAdapterListener(
        new AdapterListener()
        {
          @Override
          public void onAdapterEvent(AdapterEvent event, Object... params)
          {
            switch (event)
            {
              case NEW_REQUEST:
              {
                showLoadingMessage();
                break;
              }

              // All three outcomes leave nothing to choose from, so they share one dialog. The
              // dialog cannot be cancelled, and its only button leaves the screen.
              case LOAD_EMPTY:
              case LOAD_FAIL:
              case LOAD_TIMEOUT:
              {
                // No photos available - tell the user and move on to the default activity
                hideLoadingMessage(true);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FacebookUploadPhotosActivity.this);
                AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.FacebookPhotosTitle))
                                                            .setMessage(getString(R.string.FacebookPhotosNone))
                                                            .setCancelable(false)
                                                            .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                                                            {
                                                              public void onClick(DialogInterface dialog, int id)
                                                              {
                                                                dialog.cancel();
                                                                
                                                                Intent intent = new Intent(getApplicationContext(), Constants.DEFAULT_ACTIVITY_CLASS);
                                                                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing default
                                                                // activity in the task and drops the activities
                                                                // above it; finish() then removes this screen as
                                                                // well.
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(intent);
                                                                finish();
                                                              }
                                                            })
                                                            .create();
                alertDialog.show();
                break;
              }

              // On success the indicator is only hidden; the grid shows whatever the adapter now
              // holds.
              case LOAD_SUCCESS:
              {
                hideLoadingMessage(true);
                break;
              }
            }
          }
        }
    );

    // Setup the search results grid
    profilePhotosGrid = findViewById(R.id.profilePhotosGrid);
    profilePhotosGrid.setAdapter(facebookPhotosAdapter);
    // No item click handler is attached to the grid itself.
    profilePhotosGrid.setOnItemClickListener(null);
    // The searchResultsError view is shown in place of the grid whenever the adapter reports no
    // items.
    profilePhotosGrid.setEmptyView(findViewById(R.id.searchResultsError));
    profilePhotosGrid.setNumColumns(NUM_PHOTOS_PER_ROW);

    // Example: a 1080 px wide screen gives 1080 / 3 = 360 px cells. At 1000 px each cell is 333
    // px, and the leftover 1 px stays empty because NO_STRETCH keeps columns at exactly that
    // width.
    int iDisplayWidth = getResources().getDisplayMetrics().widthPixels;
    int iImageWidth   = iDisplayWidth / NUM_PHOTOS_PER_ROW;
    profilePhotosGrid.setColumnWidth(iImageWidth);
    profilePhotosGrid.setStretchMode(GridView.NO_STRETCH);
    
    // The adapter is given the same width for both dimensions, so its grid images match the square
    // cell size set above.
    facebookPhotosAdapter.setGridImageSize(iImageWidth, iImageWidth);

    // Setup the confirmation buttons
    profilePhotosDone   = findViewById(R.id.profilePhotosDone);

    // Done either uploads the current selection or, when nothing is selected, asks the user before
    // leaving.
    profilePhotosDone.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Retrieve the selected images array
        JSONArray imagesJson = new JSONArray(facebookPhotosAdapter.getSelectedImages());
        
        // See if we're uploading or not
        if (imagesJson != null && imagesJson.length() > 0)
        {
          // This may take a while...
          showLoadingMessage(getString(R.string.FacebookPhotosUploadMessage));
  
          // Construct the API call to upload the selected photos
          GPNicheApiCall remoteApi = new GPNicheApiCall("user.upload_pic_facebook", session.getApiAuth());
          // "fuid" is the session's "fb_uid" value; "url_arr" is the whole selection serialised as
          // one JSON array string, for example ["a.jpg","b.jpg"].
          remoteApi.setParam("fuid", session.getString("fb_uid"));
          remoteApi.setParam("url_arr", imagesJson.toString());
          remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler()
          {
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse)
            {
              // Any exception here is caught and ignored, for example a null response or a missing
              // "result" object. In that case the session keeps its previous values, and the
              // navigation below still runs.
              try
              {
                // Store the updated photo order and main photo in the session
                session.setValue("pic_order", jsonResponse.optJSONObject("result").optString("pic_order"));
                session.setValue("main_pic",  jsonResponse.optJSONObject("result").optString("main_pic"));
              }
              catch(Exception e) { }

              // This runs for success and failure alike; a failed upload is told before leaving.
              hideLoadingMessage(true);
              if (!success) {
                Toast.makeText(getApplicationContext(), getString(R.string.UnableToUploadPhoto), Toast.LENGTH_SHORT).show();
              }
              
              // Success or failure, the user always ends up back at the default activity; a
              // failure only adds the toast first.
              Intent intent = new Intent(getApplicationContext(), Constants.DEFAULT_ACTIVITY_CLASS);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intent);
              finish();

            }
          });
          // The response handler is attached before the call is made, so the reply always reaches
          // the code above.
          remoteApi.call();
        }
        else
        {
          // Trying to continue without selecting any photos - ask before moving on
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FacebookUploadPhotosActivity.this);
          // The dialog cannot be cancelled, so the user must press one of its two buttons.
          AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.FacebookPhotosNoneSelectedTitle))
                                                      .setMessage(getString(R.string.FacebookPhotosNoneSelectedMessage))
                                                      .setCancelable(false)
                                                      .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener()
                                                      {
                                                        // "Yes" only closes the prompt, leaving the grid and
                                                        // any selection as they are so the user can keep
                                                        // picking.
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {
                                                          // Do nothing - close the prompt
                                                          dialog.cancel();
                                                        }
                                                      })
                                                      .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener()
                                                      {
                                                        // "No" leaves for the default activity without
                                                        // uploading anything.
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {
                                                          dialog.cancel();
                                                          
                                                          Intent intent = new Intent(getApplicationContext(), Constants.DEFAULT_ACTIVITY_CLASS);
                                                          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                          startActivity(intent);
                                                          finish();
                                                        }
                                                      })
                                                      .create();
          alertDialog.show();
        }
      }
    });

    // Start the photo search
    facebookPhotosAdapter.executeSearch();
  }


  public void uploadPhotosFromFacebook()
  {

  }
}

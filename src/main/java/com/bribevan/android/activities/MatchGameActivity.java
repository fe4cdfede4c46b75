/*
 * Runs the match game screen, where the user sees one member's photos at a time and votes yes or
 * no. A producer thread fetches candidate profiles through the wanttomeet.get_user call into a
 * two-slot blocking queue. A consumer thread takes one profile only when asked through
 * sendNextProfile and hands it to switchProfile on the UI thread. Voting sends
 * wanttomeet.rate_user and asks the consumer for the next profile at once; a mutual match reply
 * opens a popup that links to a message thread. Threads start in onResume and are interrupted in
 * onStop, while the queue and currentDuid persist between the two.
 */
package com.bribevan.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.adapters.ProfileImageAdapter;
import com.bribevan.android.layout.PhotoViewPager;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tekle.oss.android.animation.AnimationFactory;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Activity represents the Match Game functionality of the application
 */
public class MatchGameActivity extends MenuActivity {
    /**
     * Vote codes passed to submitResponse, which maps them to the rating strings YES, NO and
     * MAYBE; any other value sends the call with no rating parameter.
     */
    private static final int WANTSTOMEET_NO = -1;
    private static final int WANTSTOMEET_MAYBE = 0;
    private static final int WANTSTOMEET_YES = 1;

    private ProgressBar matchGameLoading;
    private ViewGroup topPanel;
    private PhotoViewPager profilePhotoPager;
    private TextView topLocation;
    private TextView topNumPhotos;
    private ViewGroup votePanel;
    private Button voteYesButton;
    private Button voteNoButton;
    private Button voteInfoButton;
    private ViewGroup matchGameErrorPanel;
    private Button matchGameSearchMembers;
    /**
     * Id of the profile now on screen, read by all three vote buttons. It stays 0 until
     * switchProfile shows a profile carrying a duid, and startThreads only requests a fresh
     * profile while it is 0 or below.
     */
    private int currentDuid = 0;
    private CirclePageIndicator titleIndicator;

    /**
     * Capacity-two queue between the producer and consumer threads. stopThreads leaves it in
     * place, so profiles preloaded before onStop are still shown after the next onResume.
     */
    private BlockingQueue<JSONObject> profileQueue = null;
    /**
     * The producer, the consumer and their threads are created by startThreads and cleared by
     * stopThreads; null means they must be rebuilt.
     */
    private ProfileProducer profileProducer = null;
    private Thread profileProducerThread = null;
    private ProfileConsumer profileConsumer = null;
    private Thread profileConsumerThread = null;

    /**
     * Popup views, inflated on the first mutual match and reused for later ones.
     */
    private ViewGroup mutualMatchWindow;
    private ImageView mutualMatchMyPic;
    private ImageView mutualMatchOtherPic;
    private Button mutualMatchSendMessageButton;
    private Button mutualMatchKeepPlayingButton;
    /**
     * Title-bar shortcut to MessagesActivity, shown once the session reports a mutual match.
     */
    private Button messages_button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isPageBlocked returns true no view is bound, so none of the view fields below are
        // set.
        if (!isPageBlocked(true, false)) {
            setContentView(R.layout.match_game);

            this.topPanel = findViewById(R.id.topPanel);
            // The profile, error and vote panels start hidden; only the loading spinner shows
            // until switchProfile or showErrorMessage decides what to display.
            this.topPanel.setVisibility(View.GONE);
            this.matchGameErrorPanel = findViewById(R.id.matchGameErrorPanel);
            this.matchGameErrorPanel.setVisibility(View.GONE);
            this.matchGameSearchMembers = findViewById(R.id.matchGameSearchMembers);
            // Reached from the error panel: leaves the game for the dashboard and finishes this
            // activity, so back does not return here.
            this.matchGameSearchMembers.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
                    startActivity(i);
                    finish();
                }
            });

            this.profilePhotoPager = findViewById(R.id.profilePhotoPager);
            this.profilePhotoPager.setPageTransformer(true, new DepthPageTransformer());
            this.topLocation = findViewById(R.id.topLocation);
            this.topNumPhotos = findViewById(R.id.topNumPhotos);

            this.votePanel = findViewById(R.id.votePanel);
            this.votePanel.setVisibility(View.GONE);
            this.voteYesButton = findViewById(R.id.voteYesButton);
            this.voteYesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A yes vote is only sent when the session's pic_order is set and is not the
                    // text "null"; otherwise the upload-photo popup appears, no rating is sent and
                    // the current profile stays.
                    String pic_order = session.getString("pic_order", null);
                    if (pic_order != null && !pic_order.equals("null")) {
                        submitResponse(currentDuid, WANTSTOMEET_YES);
                    }
                    else {
                        showUploadPhotoPopup(getString(R.string.MatchGameUploadPhotoCustomMessage));
                    }
                }
            });
            this.voteNoButton = findViewById(R.id.voteNoButton);
            this.voteNoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submitResponse(currentDuid, WANTSTOMEET_NO);
                }
            });
            this.voteInfoButton = findViewById(R.id.voteInfoButton);
            this.voteInfoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the full profile of the displayed member; currentDuid is still 0
                    // before any profile arrives.
                    showProfile(String.valueOf(currentDuid));
                }
            });

            this.matchGameLoading = findViewById(R.id.matchGameLoading);
            this.matchGameLoading.setVisibility(View.VISIBLE);

            messages_button = new Button(this);
            // The height fills the title bar, with 5 dp trimmed from top and bottom after
            // conversion to pixels for this screen.
            LinearLayout.LayoutParams mblp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mblp.setMargins(0, (int) Utils.convertDpToPixel(5, this), 0, (int) Utils.convertDpToPixel(5, this));
            messages_button.setLayoutParams(mblp);
            messages_button.setBackgroundColor(Color.TRANSPARENT);
            Drawable menuActionButtonDrawable = getResources().getDrawable(R.drawable.match_game_message_icon);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set first at
            // 80% of its intrinsic size; a 50 by 40 icon becomes 40 by 32.
            menuActionButtonDrawable.setBounds(0, 0, (int) (menuActionButtonDrawable.getIntrinsicWidth()*0.8), (int) (menuActionButtonDrawable.getIntrinsicHeight()*0.8));
            messages_button.setCompoundDrawables(menuActionButtonDrawable, null, null, null);
            messages_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), MessagesActivity.class);
                    startActivity(i);
                }
            });
            // The shortcut stays hidden until the session flag has_mutual_match is true;
            // displayAndBlinkMutualMatchButton can reveal it later.
            if (session.getBoolean("has_mutual_match", false)) {
                messages_button.setVisibility(View.VISIBLE);
            }
            else {
                messages_button.setVisibility(View.GONE);
            }
            titleBar.addWithDivider(messages_button, 2);

            // The loading text stays in the title until switchProfile replaces it with the
            // member's name and age.
            titleBar.setTitle(getString(R.string.LoadingMessage), 18);

            titleIndicator = findViewById(R.id.viewPagerIndicator);
        }
    }

    /**
     * This Method displays and animates the button to go to Messages in actionbar
     */
    public void displayAndBlinkMutualMatchButton() {
        // Relies on onCreate having run its full setup, since messages_button is only created
        // there.
        messages_button.setVisibility(View.VISIBLE);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);
        messages_button.startAnimation(myFadeInAnimation);
    }

    @Override
    public void onResume() {
        super.onResume();

        setSelectedMenuItem("matchgame");

        // Threads are rebuilt on every resume because onStop discards them; the shared queue
        // carries over.
        startThreads();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Interrupts both workers so they stop fetching and waiting while the screen is not
        // visible.
        stopThreads();
    }

    /**
     * Closes the mutual match popup if it is showing, otherwise navigates back
     */
    @Override
    public void onBackPressed() {
        if (mutualMatchWindow != null && mutualMatchWindow.getVisibility() == View.VISIBLE) {
            hideMutualMatchPopup();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Submits the user response from the match game
     * @param duid Match userId
     * @param response Actual user response
     */
    private void submitResponse(final int duid, int response) {
        // All three vote buttons are disabled so one profile cannot be rated twice; switchProfile
        // turns them back on when the next profile is shown.
        voteYesButton.setEnabled(false);
        voteNoButton.setEnabled(false);
        voteInfoButton.setEnabled(false);
        GPNicheApiCall remoteApi = new GPNicheApiCall("wanttomeet.rate_user", session.getApiAuth());
        remoteApi.setParam("rated", String.valueOf(duid));
        switch (response) {
            case WANTSTOMEET_YES:
                remoteApi.setParam("rating", "YES");
                break;

            case WANTSTOMEET_NO:
                remoteApi.setParam("rating", "NO");
                break;

            case WANTSTOMEET_MAYBE:
                remoteApi.setParam("rating", "MAYBE");
                break;

            default:
                break;
        }
        remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            public void onResponse(boolean success, JSONObject jsonResponse) {
                // A failed call, or a reply without mutual_match set to true, shows nothing; the
                // game continues either way.
                if (success) {
                    if (jsonResponse != null && jsonResponse.optJSONObject("result") != null
                            && jsonResponse.optJSONObject("result").optBoolean("mutual_match", false)) {
                        // The popup uses the duid from the server, falling back to the rated duid,
                        // and thread_id 0 when the reply gives none.
                        showMutualMatchPopup(jsonResponse.optJSONObject("result").optInt("duid", duid),
                                jsonResponse.optJSONObject("result").optString("username"),
                                jsonResponse.optJSONObject("result").optString("pic_url"),
                                jsonResponse.optJSONObject("result").optInt("thread_id", 0)
                        );
                    }
                }
            }
        });
        remoteApi.call();

        // The next profile is requested here rather than in the response handler, so the game
        // moves on without waiting for the rating reply.
        profileConsumer.sendNextProfile();
    }

    /**
     * Shows the connection error message
     */
    private void showErrorMessage() {
        // Posted to the UI thread because the consumer thread calls this method directly.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                titleBar.setTitle("");
                matchGameLoading.setVisibility(View.GONE);
                topPanel.setVisibility(View.GONE);
                votePanel.setVisibility(View.GONE);
                // Only the error panel, with its search members button, stays visible, and the
                // title is cleared.
                matchGameErrorPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets the UI for a given match profile received
     * @param currentProfile Match user info
     */
    private void switchProfile(final JSONObject currentProfile) {
        // A null profile comes from a status 1 reply with no result object, and is treated as a
        // load failure.
        if (currentProfile == null) {
            showErrorMessage();
        }
        else {
            // Voting stays hidden while the new profile is built; it is shown with its buttons
            // enabled only at the end.
            votePanel.setVisibility(View.GONE);
            matchGameLoading.setVisibility(View.GONE);
            topPanel.setVisibility(View.VISIBLE);
            // duid defaults to 0 when missing, so on the next resume startThreads treats the
            // screen as empty.
            currentDuid = currentProfile.optInt("duid", 0);
            JSONObject profileData = null;
            // Up to two photos are allowed unless the profile gives num_visible_photos.
            int max_photos = 2;
            List<String> profilePhotos = new ArrayList<String>();
            if (currentProfile.optJSONObject("profile") != null) {
                profileData = currentProfile.optJSONObject("profile");
                max_photos = profileData.optInt("num_visible_photos", 2);
                if (profileData.optJSONArray("photos") != null) {
                    JSONArray profileDataPhotos = profileData.optJSONArray("photos");
                    for (int i = 0; i < profileDataPhotos.length(); i++) {
                        // Each photos entry contributes its url.medium string, in array order.
                        profilePhotos.add(profileDataPhotos.optJSONObject(i).optJSONObject("url").optString("medium"));
                    }
                }
            }
            // With no photo list the top-level pic is used, so the adapter always receives at
            // least one URL.
            if (profilePhotos.isEmpty()) {
                profilePhotos.add(currentProfile.optString("pic"));
            }

            final ProfileImageAdapter photosAdapter = new ProfileImageAdapter(this, currentDuid, profilePhotos, max_photos);
            // Removes the previous profile's page views before the new adapter is attached.
            profilePhotoPager.removeAllViews();
            profilePhotoPager.setAdapter(photosAdapter);
            titleIndicator.setViewPager(profilePhotoPager);
            titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The text view's tag holds a format string that takes the 1-based page and
                    // the page count; selecting index 2 of 4 pages formats 3 and 4.
                    topNumPhotos.setText(String.format(topNumPhotos.getTag().toString(), (position + 1),
                            photosAdapter.getCount()));
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) {}
            });
            // With a single page the indicator is made invisible rather than gone, so the layout
            // keeps its space.
            if (photosAdapter.getCount() <= 1) {
                titleIndicator.setVisibility(View.INVISIBLE);
            }
            else {
                titleIndicator.setVisibility(View.VISIBLE);
            }

            if (profileData != null) {
                topLocation.setText(profileData.optString("location", ""));
                topLocation.setVisibility(View.VISIBLE);
            }
            else {
                topLocation.setText("");
                topLocation.setVisibility(View.GONE);
            }

            // Sets the counter to page 1 here, since the page listener only fires on later page
            // changes.
            topNumPhotos.setText(String.format(topNumPhotos.getTag().toString(), 1, photosAdapter.getCount()));

            String title = "";
            if (profileData != null) {
                // For username sam and age 29 the title reads "sam, 29"; age defaults to 0, and
                // without profile data the title is empty.
                title = profileData.optString("username") + ", " + profileData.optInt("age");
            }
            titleBar.setTitle(title, 18);

            voteYesButton.setEnabled(true);
            voteNoButton.setEnabled(true);
            voteInfoButton.setEnabled(true);
            votePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates, sets and displays a popup when an user has a mutual match with another user
     * @param mutualMatchDuid Matched user id
     * @param mutualMatchUsername Matched username
     * @param mutualMatchPicUrl Matched profile url string
     * @param mutualMatchThreadId Matched thread id to start chatting
     */
    private void showMutualMatchPopup(final int mutualMatchDuid, final String mutualMatchUsername, final String mutualMatchPicUrl, final int mutualMatchThreadId) {
        if (mutualMatchWindow == null) {
            // Inflated once into the main layout; with attachToRoot true the call returns that
            // root, so the popup's views are looked up through it.
            ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.match_game_mutual_popup, getMainLayoutView(), true);
            mutualMatchWindow = view.findViewById(R.id.mutualMatchWindow);
            mutualMatchWindow.setVisibility(View.GONE);
            // Consume touches so they don't reach the views underneath the popup
            mutualMatchWindow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mutualMatchMyPic = view.findViewById(R.id.mutualMatchMyPic);
            try {
                // The user's own main_pic from the session fills this image; load errors are
                // ignored and leave it blank.
                ImageLoader.getInstance().displayImage(session.getString("main_pic"), mutualMatchMyPic);
            }
            catch (Exception ex) {}
            mutualMatchOtherPic = view.findViewById(R.id.mutualMatchOtherPic);
            mutualMatchOtherPic.setImageDrawable(null);
            mutualMatchSendMessageButton = view.findViewById(R.id.mutualMatchSendMessageButton);
            // No message action is attached until a match is bound below.
            mutualMatchSendMessageButton.setOnClickListener(null);
            mutualMatchKeepPlayingButton = view.findViewById(R.id.mutualMatchKeepPlayingButton);
            mutualMatchKeepPlayingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideMutualMatchPopup();
                }
            });
        }
        // Hides any popup still showing and drops its message listener before the new match is
        // bound.
        hideMutualMatchPopup();

        // The other image is cleared first, so a previous match's picture is not shown while the
        // new one loads or when no URL is given.
        mutualMatchOtherPic.setImageDrawable(null);
        if (mutualMatchPicUrl != null) {
            try {
                ImageLoader.getInstance().displayImage(mutualMatchPicUrl, mutualMatchOtherPic);
            }
            catch (Exception ex) {}
        }
        // The listener captures this match's duid, thread id and username, so each popup opens the
        // thread of the match it shows.
        mutualMatchSendMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MessagesThreadActivity.class);
                i.putExtra("duid", mutualMatchDuid);
                i.putExtra("thread_id", mutualMatchThreadId);
                i.putExtra("username", mutualMatchUsername);
                startActivity(i);
            }
        });

        // Slides in from the top over 350 ms; hideMutualMatchPopup plays the matching exit
        // animation.
        mutualMatchWindow.setAnimation(AnimationFactory.inFromTopAnimation(350, null));
        mutualMatchWindow.setVisibility(View.VISIBLE);
    }

    /**
     * Hides Mutual Match Popup
     */
    private void hideMutualMatchPopup() {
        if (mutualMatchWindow != null) {
            if (mutualMatchWindow.getVisibility() == View.VISIBLE) {
                mutualMatchWindow.setAnimation(AnimationFactory.outToTopAnimation(350, null));
                mutualMatchWindow.setVisibility(View.GONE);
            }
            // The message listener is removed even when the popup was already hidden, so a stale
            // match cannot be opened.
            mutualMatchSendMessageButton.setOnClickListener(null);
        }
    }

    /**
     * Creates or restarts threads that process and display profiles
     */
    private void startThreads() {
        // Each piece is created only when missing, so calling this while the threads are running
        // starts nothing twice.
        if (profileQueue == null) {
            profileQueue = new ArrayBlockingQueue<JSONObject>(2);
        }
        if (profileProducer == null) {
            profileProducer = new ProfileProducer(profileQueue);
        }
        if (profileConsumer == null) {
            profileConsumer = new ProfileConsumer(profileQueue);
        }
        if (profileProducerThread == null) {
            profileProducerThread = new Thread(profileProducer);
            profileProducerThread.start();
        }
        if (profileConsumerThread == null) {
            profileConsumerThread = new Thread(profileConsumer);
            profileConsumerThread.start();
        }
        // A new profile is only requested when none is on screen, so returning from another screen
        // keeps the profile the user was rating.
        if (currentDuid <= 0) {
            profileConsumer.sendNextProfile();
        }
    }

    /**
     * Stops profile producer and consumer threads
     */
    private void stopThreads() {
        if (profileProducerThread != null) {
            // The workers leave their loops once the interrupt reaches them as an
            // InterruptedException; the references are cleared so that startThreads builds new
            // ones.
            profileProducerThread.interrupt();
        }
        if (profileConsumerThread != null) {
            profileConsumerThread.interrupt();
        }
        profileProducerThread = null;
        profileConsumerThread = null;
        profileProducer = null;
        profileConsumer = null;
    }

    /**
     * This Class fetches match profiles and preloads them into the shared queue
     */
    private class ProfileProducer implements Runnable {
        /**
         * Cleared only by an interrupt, after which the thread exits.
         */
        private volatile boolean running = true;
        private final BlockingQueue<JSONObject> sharedQueue;

        public ProfileProducer(BlockingQueue<JSONObject> sharedQueue) {
            this.sharedQueue = sharedQueue;
        }

        public void run() {
            while (running) {
                try {
                    // Fetches one candidate synchronously on this worker thread; a null reply is
                    // dropped and the loop asks again.
                    final JSONObject response = new GPNicheApiCall("wanttomeet.get_user", session.getApiAuth()).call(false);
                    if (response != null) {
                        if (response.optJSONObject("result") != null && response.optJSONObject("result").optString("pic") != null) {
                            // The picture is requested through ImageLoader on the UI thread with
                            // no listener, so it can be fetched before the profile reaches the
                            // screen.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ImageLoader.getInstance().loadImage(response.optJSONObject("result").optString("pic"), null);
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                            });
                        }
                        try {
                            // put blocks while two profiles are already waiting, which keeps the
                            // producer at most two queued profiles ahead of the screen.
                            sharedQueue.put(response);
                        }
                        catch (NullPointerException npe) {
                            sharedQueue.put(new JSONObject());
                        }
                    }
                }
                catch (InterruptedException ie) {
                    // An interrupt reaching put ends the loop and the thread.
                    running = false;
                }
            }
        }
    }

    /**
     * This Class handles pulling and updating the UI for a response request
     */
    private class ProfileConsumer implements Runnable {
        private volatile boolean running = true;
        /**
         * Set from the UI thread and cleared by this thread after one profile is handled; requests
         * made before it is cleared merge into that one. Volatile lets each thread see the other's
         * writes.
         */
        private volatile boolean sendNextProfile = false;
        private final BlockingQueue<JSONObject> sharedQueue;

        public ProfileConsumer(BlockingQueue<JSONObject> sharedQueue) {
            this.sharedQueue = sharedQueue;
        }

        public void sendNextProfile() {
            sendNextProfile = true;
        }

        public void run() {
            while (running) {
                try {
                    // The loop only blocks inside take, so while no profile is requested it spins
                    // here; this explicit check lets stopThreads end it between requests.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Operation Interrupted.");
                    }
                    if (sendNextProfile) {
                        // Blocks until the producer has a profile queued.
                        final JSONObject result = sharedQueue.take();
                        if (result != null) {
                            // Only status 1 counts as success; its result object goes to
                            // switchProfile on the UI thread, and any other status shows the error
                            // panel.
                            if (result.optInt("status", 0) == 1) {
                                final JSONObject matchUserInfo = result.optJSONObject("result");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        switchProfile(matchUserInfo);
                                    }
                                });
                            }
                            else {
                                showErrorMessage();
                            }
                        }
                        else {
                            showErrorMessage();
                        }

                        sendNextProfile = false;
                    }
                }
                catch (InterruptedException ie) {
                    running = false;
                }
            }
        }
    }

    /**
     * This Class handles and sets the profile view pager animation
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            // The width is used to shift right-hand pages back, so they fade and shrink in place
            // instead of sliding.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 0.5 the page is drawn at 0.875 scale with alpha 0.5; at position 1
                // it reaches MIN_SCALE 0.75 with alpha 0.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}

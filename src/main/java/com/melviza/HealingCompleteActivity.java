/*
 * Runs the feedback screen shown after a healing. Cards fade in as the user answers a feeling
 * question and a recommendation question. A timed progress animation then leads into an upload to
 * Firebase Storage. One Handler and the statusUpdater Runnable drive the sequence. Statusupdater
 * runs twice per submission: first to reveal the final cards and start FeedbackTask, then again to
 * show the upload result left in feedbackSent. FeedbackTask takes the time from a web service and
 * reads earlier responses for the next session. It puts the new line in front and writes the
 * object back.
 */
package com.melviza;

import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The HealingComplete Activity shows the feedback form after a healing session.
 * This activity enables the user to fill the form to be submitted to a remote location on Firebase.
 */

public class HealingCompleteActivity extends AppCompatActivity {

    /**
     * This is set in onCreateOptionsMenu. statusUpdater uses it to show or hide the retry item.
     */
    private Menu optionsMenu;
    /**
     * This becomes true on the first recommendation answer. From then on, changing either answer
     * restarts the progress bars and pushes the status run back by 6 s.
     */
    private boolean progressStarted = false;
    /**
     * These two flags make sure the follow-up cards are revealed only on the first answer to each
     * question.
     */
    private boolean feelingAnswered = false;
    private boolean recommendationAnswered = false;
    private ImageView iconReallyBad;
    private ImageView iconBad;
    private ImageView iconOkay;
    private ImageView iconGreat;
    private ImageView iconGood;
    private ImageView iconNah;
    private ImageView iconSure;
    private ImageView dividerImage;
    private ImageView headerImage;
    private TextView feelingText;
    private TextView recommendText;
    private TextView statusText1;
    private TextView statusText2;
    private CardView cardOne;
    private CardView cardTwo;
    private CardView cardThree;
    private CardView cardFour;
    private CardView cardFive;
    private CardView cardSix;
    private ScrollView scrollView;
    private ProgressBar progressBarOne;
    private ProgressBar progressBarTwo;

    private Animation fadeInAnimation;
    /**
     * Every status run is posted on this one handler, so removeCallbacks in startProgress can
     * cancel a pending run.
     */
    private Handler handler;
    private Runnable statusUpdater;
    /**
     * This field has three states. Null means no result is waiting, so the next statusUpdater run
     * submits. True or false is an upload result that statusUpdater has not shown yet.
     */
    private Boolean feedbackSent;

    /**
     * Hold the header image lower for a moment, then slide it up into place
     *
     * @param view the view to be animated
     */
    private void slideIn(final View view) {
        // Keep the header image a quarter screen lower, then slide it up
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The from and to offsets are both a quarter of the screen height, so for 1200 ms the view
        // only sits lower. On a screen 1920 px tall that is 480 px. Setting fillAfter keeps the
        // view there until the second animation starts.
        final TranslateAnimation animation = new TranslateAnimation(0, 0, metrics.heightPixels/4, metrics.heightPixels/4);
        animation.setDuration(1200);
        animation.setFillAfter(true);
        view.startAnimation(animation);

        // This starts 100 ms after the hold ends and slides the view from the quarter offset back
        // to 0.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final TranslateAnimation animation = new TranslateAnimation(0, 0, metrics.heightPixels/4, 0);
                animation.setDuration(1200);
                animation.setFillAfter(true);
                view.startAnimation(animation);
            }
        }, 1300);
    }

    /**
     * Fade the card views in from invisible to visible after a specified delay
     *
     * @param view the view to be animated
     * @param delay delay to wait for after which to execute this animation
     * @param emphasize whether to disable and dim the answered questions
     */
    private void revealCard(final View view, int delay, final boolean emphasize) {
        // Fade the card views in from invisible to visible
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                view.startAnimation(fadeInAnimation);
                // Scrolling after each reveal brings the newly shown card into view.
                scrollToBottom();
                // This branch runs only for the final card, after submission. It locks all seven
                // answer icons so the answers can no longer change, and dims the questions and
                // answers to 40% opacity.
                if (emphasize) {
                    for (View v : new View[] {iconReallyBad, iconBad, iconOkay, iconGood, iconGreat, iconNah, iconSure}) {
                        v.setEnabled(false);
                        v.setAlpha(0.4f);
                    }
                    cardTwo.setCardElevation(2.0f);
                    cardThree.setCardElevation(1.0f);
                    cardFour.setCardElevation(2.0f);
                    cardFive.setCardElevation(1.0f);
                    cardSix.setCardElevation(1.0f);
                    feelingText.setAlpha(0.4f);
                    recommendText.setAlpha(0.4f);
                    findViewById(R.id.textViewQuestion).setAlpha(0.4f);
                    findViewById(R.id.textViewQuestion2).setAlpha(0.4f);
                    // The thank-you text dims 4.5 s later, about when statusUpdater reveals
                    // cardOne.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.tvThankYou).setAlpha(0.4f);
                        }
                    }, 4500L);
                }
            }
        }, delay);
    }

    /**
     * Initialize the views and animations
     */
    private void initViews() {
        iconReallyBad = (ImageView) findViewById(R.id.healingComplete_icReallyBad);
        iconBad = (ImageView) findViewById(R.id.healingComplete_icBad);
        iconOkay = (ImageView) findViewById(R.id.healingComplete_icOkay);
        iconGood = (ImageView) findViewById(R.id.healingComplete_icGood);
        iconGreat = (ImageView) findViewById(R.id.healingComplete_icGreat);
        dividerImage = (ImageView) findViewById(R.id.lbreak);
        feelingText = (TextView) findViewById(R.id.textViewAnswer);
        iconNah = (ImageView) findViewById(R.id.healingComplete_icNah);
        iconSure = (ImageView) findViewById(R.id.healingComplete_icSure);
        recommendText = (TextView) findViewById(R.id.textViewAnswer2);
        statusText1 = (TextView) findViewById(R.id.textViewSendingValues1);
        statusText2 = (TextView) findViewById(R.id.textViewSendingValues2);
        cardOne = (CardView) findViewById(R.id.card1);
        cardTwo = (CardView) findViewById(R.id.card2);
        cardThree = (CardView) findViewById(R.id.card3);
        cardFour = (CardView) findViewById(R.id.card4);
        cardFive = (CardView) findViewById(R.id.card5);
        cardSix = (CardView) findViewById(R.id.card6);
        scrollView = (ScrollView) findViewById(R.id.scrollv);
        headerImage = (ImageView) findViewById(R.id.iv);
        progressBarOne = (ProgressBar) findViewById(R.id.progressBar1);
        progressBarTwo = (ProgressBar) findViewById(R.id.progressBar2);

        // Animation to be used for fading in cards
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        // The same animation object is reused for every card reveal and every answer label.
        fadeInAnimation.setDuration(650L);

        // Submits the feedback, and shows the sending result once the upload has ended
        handler = new Handler();
        statusUpdater = new Runnable() {
            @Override
            public void run() {
                // Reading and clearing the result in one step means each result is shown only
                // once. The next run scheduled by the progress timer therefore starts a fresh
                // submission.
                Boolean sent = feedbackSent;
                feedbackSent = null;
                if(sent == null) {
                    // The reveals happen in order: the final card at once with the answers locked,
                    // the divider at 3.15 s, and cardOne at 4.5 s. Showing cardOne also lets the
                    // back key work.
                    revealCard(cardSix, 0, true);
                    revealCard(dividerImage, 3150, false);
                    revealCard(cardOne, 4500, false);
                    submitFeedback();
                    // Online, the upload's end runs this again with its result
                    if(AppUtils.isOnline(HealingCompleteActivity.this)) return;
                }
                int color;
                String status;
                // If the device was offline on the first run, sent is null. The isOnline check
                // fails first, so null is never unboxed, and NOT SENT shows without waiting for
                // the upload.
                if(AppUtils.isOnline(HealingCompleteActivity.this) && sent) {
                    status = "SENT";
                    color = getResources().getColor(R.color.Green);
                    progressBarOne.setVisibility(View.GONE);
                    progressBarTwo.setVisibility(View.GONE);
                    TextView tv = (TextView)findViewById(R.id.tvThankYou);
                    tv.setText("Thank you for your feedback!");
                    optionsMenu.findItem(R.id.healingcomplete_action_retry).setVisible(false);
                } else {
                    status = "NOT SENT";
                    color = getResources().getColor(R.color.Red);
                    // A failure tints both bars red. retrySending tints them green again.
                    progressBarOne.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    progressBarTwo.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    TextView tv = (TextView)findViewById(R.id.tvThankYou);
                    tv.setText("Switch on the internet and click the retry button");
                    optionsMenu.findItem(R.id.healingcomplete_action_retry).setVisible(true);
                }
                statusText1.setText(status);
                statusText2.setText(status);
                statusText1.setTextColor(color);
                statusText2.setTextColor(color);
            }
        };
    }

    /**
     * Start the progress bar animation
     */
    private void startProgress() {
        progressBarOne.setVisibility(View.VISIBLE);
        progressBarTwo.setVisibility(View.VISIBLE);
        // Both bars fill from 0 to 100 at a steady rate over 4 s.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBarOne, "progress", 0, 100);
        animation.setDuration(4000L);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();

        animation = ObjectAnimator.ofInt(progressBarTwo, "progress", 0, 100);
        animation.setDuration(4000L);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();

        // Cancelling first keeps at most one status run pending. Each call puts that run 6 s from
        // now, which is 2 s after the bars fill.
        handler.removeCallbacks(statusUpdater);
        handler.postDelayed(statusUpdater, 6000L);
        statusText1.setVisibility(View.VISIBLE);
        statusText2.setVisibility(View.VISIBLE);
    }

    /**
     * Scroll to bottom of the scroll view
     */
    private void scrollToBottom() {
        // Posting waits until the pending layout pass is done, so fullScroll sees the height with
        // the newly visible card included.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Submit the feedback provided by the user
     */
    private void submitFeedback () {
        // Sign-in is started without waiting for it to finish, and the upload task runs alongside
        // it.
        FirebaseAuth.getInstance().signInAnonymously();
        // The thread pool lets doInBackground block in its polling loop without holding up other
        // AsyncTasks on the default serial executor.
        new FeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Retry sending the feedback provided by the user
     */
    private void retrySending() {
        // startProgress schedules statusUpdater again. feedbackSent was cleared after the last
        // result, so that run submits again.
        startProgress();
        // Replaces the red failure tint and NOT SENT labels with a green SENDING state.
        int color = getResources().getColor(R.color.Green);
        progressBarOne.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        progressBarTwo.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        statusText1.setText("SENDING");
        statusText2.setText("SENDING");
        statusText1.setTextColor(color);
        statusText2.setTextColor(color);
    }

    /**
     * Format the feedback data which is to be submitted
     *
     * @param calendar the current timestamp as a {@link Calendar} object
     * @return the formatted string of the feedback
     */
    public String formatFeedback(Calendar calendar) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy 'at' hh:mm a", Locale.US);
        String timestamp = simpleDateFormat.format(calendar.getTime());
        String feeling = feelingText.getText().toString();
        // Keeps the word after the last space and capitalizes it, so "Feeling great" becomes
        // "Great".
        feeling = feeling.substring(feeling.lastIndexOf(" ") + 1);
        feeling = feeling.substring(0,1).toUpperCase() + feeling.substring(1);
        // Each line holds the user and time in brackets, then a tab, the feeling, a tab, the
        // recommendation, and a newline. An example is "[name on <weekday>, dd.MM.yyyy at hh:mm
        // AM]\tFeeling: Great\tRecommend: Of course\n".
        String userInfo = "[" + AppUtils.getUserName() + " on " + timestamp + "]";

        return userInfo + "\t" +
                "Feeling: " + feeling + "\t" +
                "Recommend: " + recommendText.getText() + "\n";
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored until cardOne, the last card revealed after submission, is
        // visible.
        if (cardOne.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healing_complete);
        ((Analytics) getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Complete").setAction("Open").build());

        initViews();
        slideIn(headerImage);
        // The header slide ends at about 2.5 s (1300 + 1200 ms), and the first question card fades
        // in at 3 s.
        revealCard(cardTwo, 3000, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.healingcomplete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The super call still runs after the retry item is handled.
        if (item.getItemId() == R.id.healingcomplete_action_retry) {
            retrySending();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once the final card is visible, any pause also runs the default back handling, so the
        // finished form closes.
        if(cardOne.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    /**
     * Listener invoked when the user answers to feeling question
     *
     * @param view the view that was clicked
     */
    public void feelingSelected(View view) {

        // Once progress has started, a new feeling restarts the bars and postpones the status run
        // by another 6 s.
        if(progressStarted) {
            startProgress();
        }

        // All five icons are reset to their unselected images before the tapped one is
        // highlighted.
        iconReallyBad.setImageResource(R.drawable.btn_reallybad);
        iconBad.setImageResource(R.drawable.btn_bad);
        iconOkay.setImageResource(R.drawable.btn_okay);
        iconGreat.setImageResource(R.drawable.btn_great);
        iconGood.setImageResource(R.drawable.btn_good);

        switch (view.getId())
        {
            case R.id.healingComplete_icReallyBad:
                iconReallyBad.setImageResource(R.drawable.btn_reallybad_selected);
                feelingText.setText("Feeling worse");
                break;
            case R.id.healingComplete_icBad:
                iconBad.setImageResource(R.drawable.btn_bad_selected);
                feelingText.setText("Feeling low");
                break;
            case R.id.healingComplete_icOkay:
                iconOkay.setImageResource(R.drawable.btn_okay_selected);
                feelingText.setText("Feeling okay");
                break;
            case R.id.healingComplete_icGreat:
                iconGreat.setImageResource(R.drawable.btn_great_selected);
                feelingText.setText("Feeling great");
                break;
            case R.id.healingComplete_icGood:
                iconGood.setImageResource(R.drawable.btn_good_selected);
                feelingText.setText("Feeling good");
                break;
        }
        feelingText.startAnimation(fadeInAnimation);

        // Only on the first answer, the recommendation card appears now and cardFour appears 2.25
        // s later.
        if(!feelingAnswered) {
            feelingAnswered = true;
            revealCard(cardThree, 0, false);
            revealCard(cardFour, 2250, false);
        }
    }

    /**
     * Listener invoked when the user answers to recommendation question
     *
     * @param view the view that was clicked
     */
    public void recommendationAnswerSelected(View view) {

        // This works the same way as in feelingSelected: an answer changed after progress has
        // started restarts the bars.
        if(progressStarted) {
            startProgress();
        }

        if(view.getId() == R.id.healingComplete_icNah) {
            iconSure.setImageResource(R.drawable.btn_sure);
            iconNah.setImageResource(R.drawable.btn_nah_selected);
            recommendText.setText("Nah");
        }
        else if(view.getId() == R.id.healingComplete_icSure) {
            iconNah.setImageResource(R.drawable.btn_nah);
            iconSure.setImageResource(R.drawable.btn_sure_selected);
            recommendText.setText("Of course");
        }

        recommendText.startAnimation(fadeInAnimation);
        // On the first recommendation, cardFive is revealed and the bars start 1 s later.
        if(!recommendationAnswered) {
            recommendationAnswered = true;
            revealCard(cardFive, 0, false);
            progressStarted = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startProgress();
                }
            }, 1000L);

            // startProgress cancels this 6 s run at the 1 s mark and posts a new one, so the first
            // status run lands at about 7 s.
            handler.postDelayed(statusUpdater, 6000L);
        }
    }

    /**
     * Individual task to execute upload operation for {@link HealingCompleteActivity#submitFeedback()}
     */
    private class FeedbackTask extends AsyncTask {
        /**
         * Holds the time read from the server. formatFeedback uses it to stamp the new line.
         */
        Calendar calendar;
        /**
         * Points to the "Responses" object for the next session and this device.
         */
        StorageReference responseRef;
        /**
         * The listeners write these two fields on the main thread while the background thread
         * polls them. A non-null responseText means the earlier content, or "" when there is none,
         * is ready.
         */
        volatile String responseText;
        volatile boolean failed;

        /**
         * Blocks the pool thread until the earlier responses are known or a step fails. It returns
         * null on failure.
         */
        protected String fetchResponse(String... urls) {
            // Get timestamp from server
            RequestQueue queue = Volley.newRequestQueue(HealingCompleteActivity.this);
            queue.add(new StringRequest(Request.Method.GET,
                    "http://api.timezonedb.com/v2/get-time-zone?key=YOUR_API_KEY&format=json&by=zone&zone=Asia/Kolkata",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String timeString = jsonObject.getString("formatted");
                                // The time is parsed with the device's default locale and time
                                // zone.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd' 'HH:mm:ss");
                                Date date = simpleDateFormat.parse(timeString);
                                calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                // A clone is passed so that calendar keeps the server time for the
                                // feedback line.
                                Calendar sessionDate = AppUtils.nextSessionDate((Calendar) calendar.clone());
                                responseRef = AppUtils.responseRef(sessionDate, AppUtils.getDeviceId(), "Responses");
                                // The metadata comes first to learn the stored size, which
                                // getBytes then uses as its limit.
                                responseRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                    @Override
                                    public void onSuccess(StorageMetadata metadata) {
                                        // Get the previous response if any
                                        responseRef.getBytes(metadata.getSizeBytes()).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                            @Override
                                            public void onSuccess(byte[] bytes) {
                                                responseText = new String(bytes);
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                failed = true;
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // No previous response: the new one starts the object
                                        responseText = "";
                                    }
                                });
                            }
                            catch (Exception e) {
                                // A JSON or date parse error stops the polling with no previous
                                // text, and the result is NOT SENT.
                                failed = true;
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            failed = true;
                        }
                    }));

            // Checks every 100 ms. There is no time limit, so the loop ends only when a listener
            // sets one of the two fields.
            while(responseText == null && !failed) {
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException e) { }
            }
            // Each task makes its own queue and stops it here.
            queue.stop();
            return responseText;
        }

        protected void uploadResponse(String response) {
            // A null response means the fetch failed, so the result is reported as not sent.
            if(response != null) {
                try {
                    // Put the current response in front of the previous responses
                    response = formatFeedback(calendar) + response;
                    // The new line goes first, so the object holds responses newest first. The
                    // whole object is rewritten on each upload.
                    responseRef.putBytes(org.apache.commons.codec.binary.StringUtils.getBytesUnchecked(response, "UTF-8"))
                            .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                                    showResult(task.isSuccessful());
                                }
                            });
                    // Returning here leaves the result to the completion listener. The code after
                    // the catch runs only when the response is null or an exception was thrown.
                    return;
                }
                catch (Exception e) { }
            }
            showResult(false);
        }

        private void showResult(boolean sent) {
            // The result is stored first and then statusUpdater is posted on the same handler, so
            // that run finds it.
            feedbackSent = sent;
            handler.post(statusUpdater);
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            // This runs on the pool thread.
            return fetchResponse((String[]) objects);
        }
        @Override
        protected void onPostExecute(Object object) {
            // This runs on the main thread once fetchResponse returns.
            uploadResponse((String) object);
        }
    }
}

/*
 * Works out the next session date from the "timestamp" intent extra, saves it, and shows it to the
 * user in the main text. The rate button works in two steps. The first tap, while its label
 * contains "awesome", turns it into a red "Rate the app?" prompt with a bounce. Any later tap
 * opens the store listing.
 */
package com.melviza;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The Finale Activity of MelviZa app which is responsible to provide the user with the next session
 * date and instructions. Also, it lets the user rate the app;)
 */
public class FinaleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finale);
        AppUtils.trackScreen(getApplication(), "FinalActivity");
        AppUtils.logEvent(this, "FinalActivity");

        // This is the current time, and it stays that way if the extra cannot be parsed.
        Calendar timestamp = Calendar.getInstance();
        // The extra must match the pattern "yyyy-MM-dd HH:mm:ss". A string in any other form
        // throws ParseException and keeps the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);
        try {
            String timeString = getIntent().getExtras().getString("timestamp");
            Date date = sdf.parse(timeString);
            timestamp.setTime(date);
        }
        catch (ParseException e){
        }
        // A clone is passed so that timestamp stays untouched by whatever nextSessionDate does
        // with its argument.
        Calendar nextSession = AppUtils.nextSessionDate((Calendar)timestamp.clone());
        AppUtils.saveSessionDate(this, nextSession);

        TextView textView;
        // The date is built in US English as the month name, then the day, then a comma and the
        // year.
        String formattedDateString = nextSession.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " +
                nextSession.get(Calendar.DATE) + ", " +
                nextSession.get(Calendar.YEAR);

        textView = (TextView)findViewById(R.id.finaleTVMainContent);
        textView.setText("Your name has been added to our next healing session scheduled for " + formattedDateString +
                " (Sunday). Prior to that, we shall be mailing you a healing handbook to help you enhance your " +
                "healing experience.\n\nOnce this healing has been conducted, you shall receive a notification.");
    }

    /**
     * Listener for the rate button
     *
     * @param view the view that was clicked
     */
    public void onRateClicked(View view) {
        FancyButton button;
        button = (FancyButton)view;
        // After the first tap the label no longer contains "awesome", so every later tap takes the
        // store branch.
        if(button.getText().toString().toLowerCase().contains("awesome")) {
            button.setText(" Rate the app?");
            button.setBackgroundColor(getResources().getColor(R.color.Red));
            button.setIconResource("\uf004");
            // Slides the button from 11 px above down to its place over 1.1 s, bouncing as it
            // lands.
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", -11f, 0.0f);
            anim.setDuration(1100L);
            anim.setInterpolator(new BounceInterpolator());
            anim.start();
            AppUtils.logEvent(this, "Awesome");
        }
        else {
            try {
                AppUtils.logEvent(this, "Rate");
                // This uses the market URI first. If no activity can handle it, the catch below
                // opens the same listing over http instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }
    }
}

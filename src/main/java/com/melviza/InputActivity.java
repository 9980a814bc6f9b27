/*
 * Collects a healing request from a form, checks it, and adds it to a shared weekly text file in
 * Firebase Storage. On creation the activity signs in anonymously, fills an email spinner from the
 * device's accounts, and fetches remote config that decides whether healing is being offered.
 * Submitting validates the fields, builds requestMessage, may show a one-time disclaimer, adds
 * device and app metadata, then starts HealingRequestTask. That task gets a timestamp from a time
 * web service, falling back to the device clock. It then downloads the week's existing requests,
 * rejects a repeat from the same device or email, and writes the new request above the old ones.
 */
package com.melviza;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidadvance.topsnackbar.TSnackbar;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Form screen whose fields (submitting, requestMessage, requestTime, requestsRef) carry one
 * submission through validation, the background task and the upload callbacks; submitting is the
 * guard that keeps a second submission from starting until an error, a cancel or the Edit button
 * clears it.
 */
@SuppressWarnings("ConstantConditions")
public class InputActivity extends AppCompatActivity {

    /**
     * Used as the screen name for tracking, as a logged event name and as the analytics category
     * for submission events.
     */
    private static String LOG_TAG="InputActivity";

    /**
     * Set by the first back press on a partly filled form and cleared 2000 ms later; a second
     * press while it is set leaves the screen.
     */
    boolean exitArmed = false;

    /**
     * The resume title and message are filled from remote config only when healing is off and are
     * shown after the upload; requesterName is copied from the name field when the task starts.
     */
    private String resumeMessage = "", resumeTitle = "", requesterName = "";
    /**
     * Written by the time request callback on the main thread or by resolveTimestamp, and polled
     * from the background thread, so it is volatile; null means no time yet.
     */
    private volatile Calendar requestTime;
    /**
     * conductingHealing stays true until a successful remote config fetch says otherwise;
     * permissionGranted is set only by onDeviceIdPermissionGranted.
     */
    private boolean conductingHealing = true, permissionGranted, submitting = false;

    /**
     * Set in doInBackground to the week's requests file and reused in onPostExecute to overwrite
     * that same file.
     */
    StorageReference requestsRef;

    private FirebaseAuth auth;
    private FirebaseRemoteConfig remoteConfig;
    private EditText emailInput, nameInput, ageInput, cityInput, descriptionInput;
    private Spinner genderSpinner, emailSpinner;
    private CheckBox autocompleteCheckBox;
    private SharedPreferences prefs;
    private ArrayAdapter<String> emailAdapter;
    private FABProgressCircle submitProgress;
    private TextView emailLabel;

    /**
     * Built in prepareSubmission, extended with metadata in sendRequest, and wrapped with the date
     * and older requests in onPostExecute before upload.
     */
    private String requestMessage;

    /**
     * Defaults from the XML resource apply until a fetch succeeds, so a failed fetch leaves
     * conducting_healing at its default and the resume texts empty.
     */
    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.appdefaults);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettings(configSettings);

        // The 300 is the cache expiry in seconds, so within five minutes of a successful fetch the
        // cached values are used instead of the network.
        remoteConfig.fetch(300).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()) {
                    remoteConfig.activateFetched();
                    // Read only after activateFetched, so the new values replace the previous ones
                    // before they are read here.
                    conductingHealing = remoteConfig.getBoolean("conducting_healing");
                    if(!conductingHealing) {
                        resumeTitle = remoteConfig.getString("healing_resume_message_title");
                        resumeMessage=remoteConfig.getString("healing_resume_message");
                    }
                }
            }
        });
    }

    /**
     * Order matters: bindViews creates the views and adapter that setupInteractions wires up, and
     * loadDeviceEmails fills that adapter and switches the email views.
     */
    private void initLayout() {
        setContentView(R.layout.activity_input);
        setTitle("Request Healing");
        /* ***** Initialize and configure views ***** */

        bindViews();
        autocompleteCheckBox.setVisibility(View.GONE); // Hidden by default
        setupInteractions();

        loadDeviceEmails();
    }

    /**
     * Besides looking up views, also gets the preferences and auth instance and creates the email
     * adapter, which starts empty with no backing list.
     */
    private void bindViews() {
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        auth=FirebaseAuth.getInstance();

        submitProgress = (FABProgressCircle) findViewById(R.id.fabProgressCircle);

        emailInput = (EditText) findViewById(R.id.inputEDTEmail);
        nameInput = (EditText) findViewById(R.id.inputEDTName);
        ageInput = (EditText) findViewById(R.id.inputEDTAge);
        cityInput = (EditText) findViewById(R.id.inputEDTCity);
        descriptionInput = (EditText) findViewById(R.id.inputEDTDescription);

        genderSpinner = (Spinner) findViewById(R.id.inputSpinnerGender);
        emailSpinner = (Spinner) findViewById(R.id.inputSpinnerEmail);

        emailLabel = (TextView) findViewById(R.id.textViewEmail);
        autocompleteCheckBox = (CheckBox) findViewById(R.id.autocompleteEmail);
        emailAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
    }

    private void setupInteractions() {
        // The checkbox works as a button: checking it asks for the contacts permission and then
        // clears itself at once, so it never stays checked.
        autocompleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    PermissionHelper.requestContactsPermission(InputActivity.this);
                    compoundButton.setChecked(false);
                }
            }
        });

        emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        emailSpinner.setAdapter(emailAdapter);

        // Anonymous sign-in runs on every start; if it fails, the dialog cannot be dismissed and
        // Okay closes the activity.
        auth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(!task.isSuccessful()) {
                    new AlertDialog.Builder(InputActivity.this)
                            .setMessage("Initial setup was unsuccessful. Please connect" +
                                    " to the internet and try again.")
                            .setTitle("No internet connection")
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).setCancelable(false).show();
                }
            }
        });
    }

    /**
     * Can run more than once (again after permission is granted), so each account name is added
     * only if the adapter does not already hold it.
     */
    private void loadDeviceEmails() {
        Account[] accounts = AccountManager.get(this).getAccounts();

        for (Account account : accounts) {
            // Only account names shaped like an email address are kept; other account types are
            // skipped.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                boolean idExists=false;
                for(int i=0; i < emailAdapter.getCount(); i++)
                    if(emailAdapter.getItem(i).equals(account.name))
                        idExists=true;
                if(!idExists)
                    emailAdapter.add(account.name);
            }

        }
        emailAdapter.notifyDataSetChanged();

        // Once at least one address is found, the typed field and checkbox are hidden and the
        // spinner becomes the email source.
        if(emailAdapter.getCount()>0) {
            // We have autofill contents
            emailInput.setVisibility(View.GONE);
            autocompleteCheckBox.setVisibility(View.GONE);
            emailSpinner.setVisibility(View.VISIBLE);
            emailLabel.setVisibility(View.VISIBLE);
        }

        // Below Android M there is no runtime permission to ask for, so the checkbox stays hidden;
        // it is shown only when permission is not yet granted and nothing was found.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            autocompleteCheckBox.setVisibility(View.GONE);
        } else if (permissionGranted && emailAdapter.getCount() == 0) {
            autocompleteCheckBox.setVisibility(View.GONE);
            Toast.makeText(this, "No device IDs found", Toast.LENGTH_SHORT).show();
        } else if (!permissionGranted && emailAdapter.getCount() == 0) {
            autocompleteCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linked to the submit button by its signature; validation marks every invalid field before
     * stopping, rather than returning at the first failure.
     */
    public void submitClicked(View view) {
        if (submitting) return; // Already a healing request in progress

        AppUtils.setKeyboardVisible(this, false);

        /* ***** Validations START ***** */

        boolean isValid = true;
        // The email is lowercased in the field itself, so the text validated, sent and later
        // matched in isRepeatRequest is the lowercased one.
        emailInput.setText(emailInput.getText().toString().toLowerCase());

        // Email is checked only when the typed field is visible; when the spinner is shown an
        // address is already chosen.
        if(emailInput.getVisibility() == View.VISIBLE) {
            if (!AppUtils.isValidEmail(emailInput.getText().toString().trim())) {
                emailInput.setError("Enter a valid email address");
                isValid = false;
            }
            // The checks run in order and setError replaces the earlier message, so an empty email
            // shows this text rather than the invalid-address one.
            if (emailInput.getText().toString().trim().equals("")) {
                emailInput.setError("Enter your email address");
                isValid = false;
            }
        }
        if (nameInput.getText().toString().trim().equals("")) {
            nameInput.setError("Enter a name");
            isValid = false;
        }
        if (cityInput.getText().toString().trim().equals("")) {
            cityInput.setError("Enter a city");
            isValid = false;
        }
        if (descriptionInput.getText().toString().trim().equals("")) {
            descriptionInput.setError("Describe the problem briefly");
            isValid = false;
        }
        // The 600 limit counts the raw text, including spaces and line breaks.
        if (descriptionInput.getText().toString().length() > 600) {
            descriptionInput.setError("Please keep the description short");
            isValid = false;
        }
        // Space runs are collapsed and line breaks removed before counting, so "my   back" plus a
        // newline plus "hurts" becomes "my backhurts", 12 characters, and fails the 15 minimum.
        if (descriptionInput.getText().toString().trim().replaceAll(" +", " ")
                .replaceAll("\\r\\n|\\r|\\n", "").length() < 15) {

            descriptionInput.setError("Please be a little more specific");
            isValid = false;
        }
        // Accepts ages 0 to 99; the empty check comes first so parseInt is not reached for an
        // empty field.
        if (ageInput.getText().toString().equals("") || Integer.parseInt(ageInput.getText()
                .toString()) < 0 || Integer.parseInt(ageInput.getText().toString()) > 99) {

            ageInput.setError("Enter a valid age");
            isValid = false;
        }

        if (isValid)
            prepareSubmission();
    }

    /**
     * Runs only after validation, so the description has at least 15 characters and substring(0,
     * 1) always has a first character.
     */
    private void prepareSubmission() {
        // Set before any dialog so repeat taps on submit are ignored while the disclaimer is open
        // or the request is running.
        submitting = true;
        String name, gender, age, city, description;
        name = nameInput.getText().toString().trim().replaceAll(" +", " ");
        // Spinner position 0 maps to Male and any other position to Female.
        gender = genderSpinner.getSelectedItemPosition() == 0 ? "Male" : "Female";
        age = ageInput.getText().toString().trim();
        city = cityInput.getText().toString().trim().replaceAll(" +", " ");
        // Collapses space runs and repeated line breaks in the stored text, unlike the validation,
        // which removed line breaks only to count characters.
        description = descriptionInput.getText().toString().trim().replaceAll(" +", " ")
                .replaceAll("\\n+", "\n");

        /* ***** Capitalize first letters ****** */
        name = AppUtils.capitalizeWords(name);
        city = AppUtils.capitalizeWords(city);
        description = description.substring(0, 1).toUpperCase(Locale.ENGLISH) + description.substring(1);

        /* ***** Compile fields ***** */
        requestMessage = "Name: " + name;
        requestMessage += "\nGender: " + gender;
        requestMessage += "\nAge: " + age;
        requestMessage += "\nCity: " + city;
        requestMessage += "\nReason for healing: " + description;
        // The email goes on its own line after a blank line, which isRepeatRequest relies on; the
        // spinner takes priority, then the typed field, then the adapter's first item.
        requestMessage += "\n\n" + (emailSpinner.getVisibility() == View.VISIBLE
                ? emailSpinner.getSelectedItem().toString()
                : (emailInput.getVisibility()==View.VISIBLE ? emailInput.getText().toString()
                :emailAdapter.getItem(0)));

        // The disclaimer is shown until agreed to once; the agreement is saved before sending so
        // later submissions skip the dialog.
        if (!prefs.getBoolean("read_disclaimer", false)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Note")
                    .setMessage("Healing is a freewill choice that each person must make when " +
                            "they are ready. You won't request a healing for someone else, " +
                            "without their consent.")
                    .setPositiveButton("I agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("read_disclaimer", true).apply();
                            sendRequest();
                        }
                    })
                    .setNegativeButton("Edit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nameInput.requestFocus();
                            // Clearing submitting here lets the user edit and press submit again.
                            submitting = false;
                            AppUtils.setKeyboardVisible(InputActivity.this, true);
                        }
                    });
            // On API 17 and above, cancelling the dialog (back or a touch outside) also re-enables
            // submission. Below that, only the Edit button does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        nameInput.requestFocus();
                        submitting = false;
                        AppUtils.setKeyboardVisible(InputActivity.this, true);
                    }
                });
            }
            dialog.show();
        } else sendRequest();
    }

    /**
     * Adds a bracketed line with device id, successful request count (1 if never set), version
     * code and version name; if the package lookup fails the line is left off.
     */
    private void sendRequest() {
        /* ***** Attach metadata ***** */
        try {
            String versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            String versionName = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            // This line is what isRepeatRequest searches for the device id, and the email line
            // sits just above it.
            requestMessage += "\n[" + AppUtils.getDeviceId() + "; " + prefs.getInt("successfulRequestCount", 1)
                    + ", " + versionCode + ", v" + versionName + "]";
        } catch (PackageManager.NameNotFoundException ignored) {}

        // When offline, nothing is sent and submitting is cleared, but the metadata line is
        // already appended to requestMessage.
        if (AppUtils.isOnline(this)) {
            submitProgress.show();
            setFieldsEnabled(false);
            // Captured here so the background task reads a fixed value for its test check instead
            // of touching the view off the main thread.
            requesterName = nameInput.getText().toString();

            new HealingRequestTask().execute();
        } else showNoInternet();
    }

    /**
     * Locks or unlocks the whole form; the checkbox and label are also dimmed to half opacity
     * since disabling alone barely changes their look.
     */
    private void setFieldsEnabled(boolean enabled) {
        ageInput.setEnabled(enabled);
        cityInput.setEnabled(enabled);
        nameInput.setEnabled(enabled);
        emailLabel.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        emailSpinner.setEnabled(enabled);
        genderSpinner.setEnabled(enabled);
        autocompleteCheckBox.setEnabled(enabled);
        descriptionInput.setEnabled(enabled);

        autocompleteCheckBox.setAlpha(enabled ? 1f : 0.5f);
        emailLabel.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Undoes everything sendRequest set up (progress, disabled fields, submitting) and shows the
     * message in a red snackbar at the top.
     */
    private void showError(String message) {
        submitProgress.hide();
        setFieldsEnabled(true);
        submitting = false;
        TSnackbar snackbar = TSnackbar.make(findViewById(android.R.id.content),
                message, TSnackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.Error));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER_HORIZONTAL);
        snackbar.show();
    }

    /**
     * Only clears submitting; callers that had shown progress or disabled fields must undo those
     * themselves.
     */
    private void showNoInternet() {
        submitting = false;
        TSnackbar snackbar = TSnackbar.make(findViewById(android.R.id.content),
                "No internet connection", TSnackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.Error));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER_HORIZONTAL);
        snackbar.show();
    }

    private void showHelpDialog() {
        AppUtils.logEvent(this, "WhatsThisDialog");
        new AlertDialog.Builder(this)
                .setTitle("What's this for?")
                .setMessage("You need to fill this to make a request for healing; these details are " +
                        "required for us to understand you better, hence heal you in an effective way.")
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
    }

    /**
     * Marks the permission as granted before reloading so loadDeviceEmails can tell "granted but
     * no accounts" from "not asked yet".
     */
    void onDeviceIdPermissionGranted() {
        permissionGranted = true;
        loadDeviceEmails();
    }

    /**
     * Hides the checkbox because asking again would not show a prompt.
     */
    void onDeviceIdPermissionPermanentlyDenied() {
        Toast.makeText(this, "Permission to read device ID has been permanently denied", Toast.LENGTH_LONG).show();
        autocompleteCheckBox.setVisibility(View.GONE);
    }

    void onDeviceIdPermissionDenied() {
        Toast.makeText(this, "Permission to read device ID was denied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Exits at once when the form is empty; the email counts only while the typed field is
     * visible, since the spinner always has a value.
     */
    @Override
    public void onBackPressed() {
        if (((!nameInput.getText().toString().trim().equals("")
                || !cityInput.getText().toString().trim().equals("")
                || !descriptionInput.getText().toString().trim().equals("")
                || !ageInput.getText().toString().equals(""))
                || (emailInput.getVisibility()==View.VISIBLE ? !emailInput.getText().toString().equals("")
                : false))
                && !exitArmed) {
            exitArmed = true;
            Toast.makeText(InputActivity.this, "Tap back once again", Toast.LENGTH_SHORT).show();
            // A new Handler here posts to the main thread's looper, so clearing exitArmed never
            // races the back press check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitArmed = false;
                }
            }, 2000);
        } else super.onBackPressed();
    }

    /**
     * Layout is built before remote config is set up; sign-in and the config fetch both run
     * asynchronously while the form is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.trackScreen(getApplication(), LOG_TAG);
        AppUtils.logEvent(this, LOG_TAG);

        initLayout();
        setupRemoteConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.input, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns the superclass result for every item, including the help item after its dialog
        // is shown.
        if (id == R.id.input_action_help) showHelpDialog();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is handed to PermissionHelper, which interprets the request code and grant
        // results.
        PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Runs the network steps off the main thread by polling shared fields that Volley and Firebase
     * callbacks fill on the main thread, then uploads from onPostExecute on the main thread.
     */
    private class HealingRequestTask extends AsyncTask {

        /**
         * storedRequests stays null until the week's file has been read; an empty string means the
         * file exists but is empty.
         */
        private volatile String timestamp, storedRequests;

        /**
         * Fallback when the time service does not answer: sets requestTime from the device clock,
         * in the Kolkata zone only when automatic time is on, and formats the timestamp string for
         * the finale screen.
         */
        private void resolveTimestamp() {
            SimpleDateFormat simpleDateFormat;
            boolean autoTime = Settings.System.getInt(InputActivity.this.getContentResolver(),
                    Settings.Global.AUTO_TIME, 0) == 1;

            if (autoTime) { // This device has automatic date and time

                // Using the timezone ID of India
                InputActivity.this.requestTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);
            } else { // Automatic date and time is disabled
                AppUtils.logEvent(InputActivity.this, "SomethingWentWrong1");
                InputActivity.this.requestTime = Calendar.getInstance();
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);
            }

            timestamp = simpleDateFormat.format(Calendar.getInstance().getTime());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reset so the wait loop below waits for a fresh time from this run, not one left from
            // an earlier attempt.
            InputActivity.this.requestTime = null; // One use only

            RequestQueue queue = Volley.newRequestQueue(InputActivity.this);

            // The response is expected to be JSON whose formatted field holds a "yyyy-MM-dd
            // HH:mm:ss" time; no error listener is given, so a failed request simply leaves
            // requestTime null.
            queue.add(new StringRequest(Request.Method.GET,
                    "https://api.timezonedb.com/v2/get-time-zone?key=YOUR_TIMEZONEDB_API_KEY&format=json&by=zone&zone=Asia/Kolkata",
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // timestamp is assigned before parsing, so it keeps the server string even
                        // if parsing then fails and the fallback later overwrites it.
                        timestamp = jsonObject.getString("formatted");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd' '" +
                                "HH:mm:ss", Locale.US);
                        Date date = simpleDateFormat.parse(timestamp);

                        InputActivity.this.requestTime = Calendar.getInstance();
                        InputActivity.this.requestTime.setTime(date);
                    } catch (Exception ignored) {}
                }
            }, null));

            /* ***** Wait until date and time have been retrieved ***** */

            try {
                // Polls every 250 ms; at i = 36, after 37 sleeps or about 9.25 seconds,
                // resolveTimestamp sets requestTime and the loop ends on its next check.
                for (int i = 0; InputActivity.this.requestTime == null; i++) {
                    Thread.sleep(250);
                    if (i > 35) resolveTimestamp(); // Retrieval has failed
                }
                // Stopping the queue drops the time request if it is still pending, so a late
                // reply cannot replace the time chosen by the fallback.
                queue.stop();

                // A clone is passed so getWeekId cannot alter requestTime, which onPostExecute
                // still reads to format the date.
                String weeklyId = AppUtils.getWeekId((Calendar) requestTime.clone());
                // A name containing *test* in any case, or a debug build, sends the request to the
                // test location instead of the live one.
                boolean test = AppUtils.isDebugMode() || requesterName.toLowerCase().contains("*test*");
                requestsRef = AppUtils.getStorageReference(weeklyId, test, "Requests");

                // Reads the file size first so getBytes can be given exactly that size as its byte
                // limit.
                requestsRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata metadata) {
                        requestsRef.getBytes(metadata.getSizeBytes()).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                storedRequests = new String(bytes);
                            }
                        });
                    }
                });
            } catch (final Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(ex.getMessage());
                    }
                });
            }

            /* ***** Wait until all relevant previous requests have been fetched ***** */
            try {
                // Waits the same 37 polls, about 9.25 seconds, for the file contents before giving
                // up with a retry message.
                for (int i = 0; storedRequests == null; i++) {
                    Thread.sleep(250);
                    if (i > 35) {
                        AppUtils.logEvent(InputActivity.this, "SomethingWentWrong2");
                        throw new Exception("Something went wrong. Retry?");
                    }
                }
            } catch (final Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(ex.getMessage());
                    }
                });
            }

            // null here, when the file was never read, is turned into an error in onPostExecute.
            return storedRequests;
        }

        /**
         * Runs on the main thread, so it can touch the views and start the upload directly.
         */
        @Override
        protected void onPostExecute(final Object result) {
            try {
                if (result == null) {
                    AppUtils.logEvent(InputActivity.this, "SomethingWentWrong3");
                    throw new Exception("Something went wrong. Retry?");
                }

                // While healing is on, a repeat is refused before anything is written, and the
                // week is recorded locally as already requested.
                if (conductingHealing && isRepeatRequest((String) result)) {
                    /* ***** Check before writing to Firebase ***** */
                    AppUtils.markWeekRequested(InputActivity.this, AppUtils.getWeekId((Calendar) requestTime.clone()));
                    throw new Exception("You have already requested a healing this week");
                }

                // Calendar.MONTH counts from zero, hence the +1: a MONTH value of 2 is written as
                // 03.
                int day = requestTime.get(Calendar.DAY_OF_MONTH);
                int month = requestTime.get(Calendar.MONTH) + 1;
                int hour = requestTime.get(Calendar.HOUR_OF_DAY);
                int minute = requestTime.get(Calendar.MINUTE);
                int second = requestTime.get(Calendar.SECOND);

                // Pads each part to two digits, so day 5 becomes 05 and minute 7 becomes 07.
                String formatted_day = day < 10 ? "0" + day : Integer.toString(day);
                String formatted_month = month < 10 ? "0" + month : Integer.toString(month);
                String formatted_hour = hour < 10 ? "0" + hour : Integer.toString(hour);
                String formatted_minute = minute < 10 ? "0" + minute : Integer.toString(minute);
                String formatted_second = second < 10 ? "0" + second : Integer.toString(second);

                String formatted_date = requestTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                        Locale.US) + " " + formatted_day + "-" + formatted_month + "-" +
                        requestTime.get(Calendar.YEAR) + " " + formatted_hour + ":" +
                        formatted_minute + ":" + formatted_second;

                // When healing is off, the request is still stored but marked so readers can tell
                // the user was told it is unavailable.
                formatted_date = conductingHealing ? formatted_date : formatted_date
                        + " (Notified unavailability)";

                /* ***** Append form responses below time of request ***** */
                requestMessage = formatted_date + "\n\n" + requestMessage;
                // Older requests go below a dashed divider, so the newest request is at the top
                // and the whole file is replaced on upload.
                if (!((String) result).equals("")) // Requests exist
                    requestMessage += "\n\n------------------------------\n\n" + result;

                // The full text is written back as UTF-8 bytes, overwriting the file read in
                // doInBackground.
                requestsRef.putBytes(org.apache.commons.codec.binary.StringUtils.getBytesUnchecked(requestMessage, "UTF-8"))
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                submitProgress.hide();
                                setFieldsEnabled(true);
                                showNoInternet();
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskResult) {
                                // totalRequestCount counts every upload; successfulRequestCount,
                                // which sendRequest puts in the metadata line, is raised only for
                                // non-repeat requests.
                                prefs.edit().putInt("totalRequestCount", prefs.getInt("totalRequestCount", 0) + 1).apply();
                                prefs.edit().putString("userName", requesterName).apply();
                                // This branch can only be reached while healing is off, since a
                                // repeat with healing on was refused before the upload.
                                if (isRepeatRequest((String) result)) {
                                    if (!AppUtils.isDebugMode())
                                        ((Analytics) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory(LOG_TAG).setAction("Submitted++").setValue(prefs.getInt(
                                                        "totalRequestCount", -1)).build());
                                } else {
                                    prefs.edit().putInt("successfulRequestCount",
                                            prefs.getInt("successfulRequestCount", 0) + 1).apply();
                                    if (!AppUtils.isDebugMode())
                                        ((Analytics) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory(LOG_TAG).setAction("Submitted").setValue(prefs.getInt(
                                                        "successfulRequestCount", -1)).build());
                                }
                                // With healing on, this screen closes and the finale screen opens
                                // with the timestamp; with healing off, the user stays here and
                                // sees the remote config resume message.
                                if (conductingHealing) {
                                    submitProgress.beginFinalAnimation();
                                    // finish is called before startActivity; the new activity
                                    // still starts because finishing only takes effect after this
                                    // callback returns.
                                    InputActivity.this.finish();
                                    Intent intent = new Intent(InputActivity.this, FinaleActivity.class);
                                    intent.putExtra("timestamp", timestamp);
                                    startActivity(intent);
                                } else {
                                    submitProgress.hide();
                                    AppUtils.logEvent(InputActivity.this, "HealingPausedMsg");
                                    new AlertDialog.Builder(InputActivity.this)
                                            .setTitle(resumeTitle)
                                            .setMessage(resumeMessage)
                                            .setPositiveButton("All right", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).show();
                                }
                            }
                        });

            } catch (final Exception ex) {
                // Covers the null result and the repeat refusal above and re-enables the form for
                // another attempt.
                showError(ex.getMessage());
            }
        }

        /**
         * Takes the email from whichever of the spinner or typed field is visible, as
         * prepareSubmission did, so a stored line such as "\nname@host\n" matches the same address
         * submitted again.
         */
        boolean isRepeatRequest(String result){
            String selectedEmail=(emailSpinner.getVisibility() == View.VISIBLE ? emailSpinner
                    .getSelectedItem() : emailInput.getText()).toString();
            // Any occurrence of this device's id, or the chosen email as a whole line, in the week's
            // stored text counts as a repeat. Each stored request carries both in its last lines.
            return result.contains(AppUtils.getDeviceId()) || result.contains("\n" + selectedEmail + "\n");
        }
    }
}

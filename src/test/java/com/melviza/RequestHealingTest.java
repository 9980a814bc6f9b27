/*
 * Drives the healing-request form in InputActivity through Robolectric: helpers open the form,
 * fill its fields and click submit. Each test checks what the screen shows and what lands in the
 * week's request file. Storage calls finish off the main thread, so tests poll with waitFor. The
 * first test meets the disclaimer, while the second and third mark it as read in the default
 * preferences to skip it.
 */
package com.melviza;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A healing request, and the request form's helpers. */
public class RequestHealingTest extends AppTest {
    /**
     * The one permission used alike for requests, grants, rationale settings and results.
     */
    private static final String[] ACCOUNTS = {Manifest.permission.GET_ACCOUNTS};

    private InputActivity open() {
        InputActivity activity = Robolectric.buildActivity(InputActivity.class).setup().get();
        settle();
        return activity;
    }

    private static EditText field(InputActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Finds the submit button by its type among fabProgressCircle's children, not by id, and
     * clicks it.
     */
    private static void submit(InputActivity activity) {
        ViewGroup circle = activity.findViewById(R.id.fabProgressCircle);
        for (int i = 0; i < circle.getChildCount(); i++) {
            if (circle.getChildAt(i) instanceof com.github.clans.fab.FloatingActionButton) circle.getChildAt(i).performClick();
        }
    }

    /**
     * The input is untidy, and the stored record shows it normalised: "jane  doe" becomes "Jane
     * Doe", the email is lowercased, and the description loses its extra spaces and blank line.
     * Spinner position 1 is stored as Female.
     */
    private static InputActivity fillAndSubmit(InputActivity activity, String email) {
        field(activity, R.id.inputEDTEmail, email);
        field(activity, R.id.inputEDTName, "jane  doe");
        field(activity, R.id.inputEDTAge, "42");
        field(activity, R.id.inputEDTCity, "new delhi");
        field(activity, R.id.inputEDTDescription, "constant   headaches\n\nfor weeks");
        ((Spinner) activity.findViewById(R.id.inputSpinnerGender)).setSelection(1);
        submit(activity);
        return activity;
    }

    private static String snackbar(InputActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void requestGoesOnTopOfTheWeekAndRepeatsAreRefused() throws Exception {
        String week = AppUtils.getWeekId(Calendar.getInstance());
        // The expected record ends in a 30-dash line followed by this older entry, so a new
        // request is put on top of the file.
        put("Requests/" + week, "Older request");
        InputActivity first = fillAndSubmit(open(), "Jane@Example.com");
        // read_disclaimer is unset here, so the Note disclaimer comes first, and the request goes
        // on only after its positive button is clicked.
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Note", shadowOf(disclaimer).getTitle());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertFalse(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertEquals(FinaleActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        String stored = read("Requests/" + week);
        // The record starts with a timestamp of three word characters, a dd-dd-dddd date and
        // hh:mm:ss. Then come the normalised fields, the lowercased email and a bracketed line led
        // by DEVICE_ID.
        assertTrue(stored, stored.matches("\\w{3} \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\n\nName: Jane Doe\nGender: Female\n"
                + "Age: 42\nCity: New Delhi\nReason for healing: Constant headaches\nfor weeks\n\njane@example.com\n"
                + "\\[" + DEVICE_ID + "; 1, 1, v1.0\\]\n\n-{30}\n\nOlder request"));

        // Clearing the shadow lets the assertNull below show that the disclaimer is not asked for
        // again.
        ShadowAlertDialog.reset();
        InputActivity again = fillAndSubmit(open(), "other@example.com");
        waitFor(() -> snackbar(again) != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("You have already requested a healing this week", snackbar(again));

        // With ANDROID_ID changed the device is new, so this refusal comes from the email matching
        // the one the first round stored, lowercased.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        InputActivity sameEmail = fillAndSubmit(open(), "jane@example.com");
        waitFor(() -> snackbar(sameEmail) != null);
        assertEquals("You have already requested a healing this week", snackbar(sameEmail));
        // Neither refused attempt changed the week's file.
        assertEquals(stored, read("Requests/" + week));
    }

    @Test
    public void pausedHealingStoresTaggedRequestAndShowsResumeMessage() throws Exception {
        String week = AppUtils.getWeekId(Calendar.getInstance());
        put("Requests/" + week, "");
        put("remote_config.properties", "conducting_healing=false\nhealing_resume_message_title=Back soon\n");
        // Marks the disclaimer as read in the default preferences file, so no disclaimer is shown.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("read_disclaimer", true).commit();
        InputActivity activity = fillAndSubmit(open(), "jane@example.com");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Back soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The request is still stored, with a tag after the first line's timestamp; (?s) lets the
        // last .* span the later lines.
        assertTrue(read("Requests/" + week).matches("(?s)[^\n]* \\(Notified unavailability\\)\n\nName: Jane Doe.*"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingWeekFileEndsInRetryError() throws Exception {
        // No week file is seeded, so the metadata lookup fails as it does for a missing object.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("read_disclaimer", true).commit();
        InputActivity activity = fillAndSubmit(open(), "jane@example.com");
        waitFor(() -> snackbar(activity) != null);
        assertEquals("Something went wrong. Retry?", snackbar(activity));
        // Nothing at all was written to the backend.
        assertFalse(backend.exists());
    }

    @Test
    public void eachBadFieldShowsItsErrorAndNothingIsSent() {
        InputActivity activity = open();
        // An empty form gets an error on every field at once.
        submit(activity);
        assertEquals("Enter your email address", ((EditText) activity.findViewById(R.id.inputEDTEmail)).getError().toString());
        assertEquals("Enter a name", ((EditText) activity.findViewById(R.id.inputEDTName)).getError().toString());
        assertEquals("Enter a city", ((EditText) activity.findViewById(R.id.inputEDTCity)).getError().toString());
        assertEquals("Please be a little more specific", ((EditText) activity.findViewById(R.id.inputEDTDescription)).getError().toString());
        assertEquals("Enter a valid age", ((EditText) activity.findViewById(R.id.inputEDTAge)).getError().toString());

        EditText email = field(activity, R.id.inputEDTEmail, "jane@example");
        // A description of 601 x characters is over the limit, and age 100 is out of range.
        EditText description = field(activity, R.id.inputEDTDescription, new String(new char[601]).replace('\0', 'x'));
        EditText age = field(activity, R.id.inputEDTAge, "100");
        submit(activity);
        assertEquals("Enter a valid email address", email.getError().toString());
        assertEquals("Please keep the description short", description.getError().toString());
        assertEquals("Enter a valid age", age.getError().toString());

        // Errors are cleared first so the asserts see only what this submit sets: five short words
        // on two lines are still too vague, and age 0 passes.
        field(activity, R.id.inputEDTDescription, "ab  cd\ne   fg  hij").setError(null);
        field(activity, R.id.inputEDTAge, "0").setError(null);
        submit(activity);
        assertEquals("Please be a little more specific", description.getError().toString());
        assertNull(age.getError());
        field(activity, R.id.inputEDTAge, "99").setError(null);
        submit(activity);
        assertNull(age.getError());
        // The email is still invalid, so nothing was sent and no disclaimer appeared.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void helpItemAndBackGuard() {
        InputActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.input_action_help);
        assertEquals("What's this for?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With the form partly filled, the first back press only warns by toast, and the second
        // closes the screen.
        field(activity, R.id.inputEDTCity, "Delhi");
        activity.onBackPressed();
        assertEquals("Tap back once again", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceEmailAccountsFillTheSpinner() {
        // Only the first account, a com.google one named by an email address, should be offered;
        // the other account differs in both type and name.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("Jane D", "com.chat"));
        InputActivity activity = open();
        Spinner emails = activity.findViewById(R.id.inputSpinnerEmail);
        assertEquals(View.VISIBLE, emails.getVisibility());
        assertEquals(1, emails.getAdapter().getCount());
        assertEquals("jane@example.com", emails.getAdapter().getItem(0));
        assertEquals(View.GONE, activity.findViewById(R.id.inputEDTEmail).getVisibility());
    }

    @Test
    public void autocompleteBoxAsksForAccountsAndRoutesTheAnswer() {
        InputActivity activity = open();
        CheckBox box = activity.findViewById(R.id.autocompleteEmail);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        assertEquals(ACCOUNTS[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(box.isChecked());

        // The rationale flag picks the denial message: set means a plain denial, while unset means
        // a permanent denial, which also hides the box.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS[0], true);
        activity.onRequestPermissionsResult(0, ACCOUNTS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission to read device ID was denied", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS[0], false);
        activity.onRequestPermissionsResult(0, ACCOUNTS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission to read device ID has been permanently denied", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, box.getVisibility());

        // With the permission granted but no accounts on the device, the toast reports that none
        // were found.
        shadowOf(app).grantPermissions(ACCOUNTS);
        activity.onRequestPermissionsResult(0, ACCOUNTS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("No device IDs found", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Requests the GET_ACCOUNTS permission for InputActivity under request code 0 and maps the outcome
 * to one of three callbacks: granted, denied, or denied without further prompting.
 */
package com.melviza;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {

    private static final String[] contactsPermissions = new String[] { "android.permission.GET_ACCOUNTS" };

    static void requestContactsPermission(InputActivity activity) {
        // If the permission is already held, the dialog is skipped and the granted callback runs
        // at once.
        if (PermissionUtils.hasSelfPermissions(activity, contactsPermissions)) {
            activity.onDeviceIdPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(
                    activity,
                    contactsPermissions,
                    0);
        }
    }

    static void handlePermissionResult(InputActivity activity, int requestCode, int[] results) {
        // Results for any other request code are ignored.
        if (requestCode == 0) {
            if (PermissionUtils.verifyPermissions(results)) {
                activity.onDeviceIdPermissionGranted();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, contactsPermissions)) {
                activity.onDeviceIdPermissionPermanentlyDenied();
            } else {
                activity.onDeviceIdPermissionDenied();
            }
        }
    }
}

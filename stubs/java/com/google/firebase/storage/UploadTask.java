/* Stand-in for Firebase Storage's UploadTask (see FirebaseStorage): the result of a finished upload. */
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}

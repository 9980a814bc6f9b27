/*
 * Stand-in for Firebase Storage, which no registry here serves. The bucket is a local folder, set
 * by the system property firebase.backend.dir (default: <java.io.tmpdir>/melviza-backend); an
 * object's path in the bucket is its file's path under that folder.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.backend.dir",
                new File(System.getProperty("java.io.tmpdir"), "melviza-backend").getPath())));
    }
}

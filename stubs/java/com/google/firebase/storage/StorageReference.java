/*
 * Stand-in for Firebase Storage's StorageReference (see FirebaseStorage): an object is a file
 * under the backend folder. Each call finishes its Task off the main thread, as a network call
 * would, and fails as the real one does when the object does not exist.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    private static final Executor network = Executors.newCachedThreadPool();
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public Task<StorageMetadata> getMetadata() {
        return Tasks.call(network, () -> {
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location: " + file);
            return new StorageMetadata(file.length());
        });
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        return Tasks.call(network, () -> {
            if (file.length() > maxDownloadSizeBytes) throw new IOException("Object is larger than " + maxDownloadSizeBytes + " bytes");
            return Files.readAllBytes(file.toPath());
        });
    }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        return Tasks.call(network, () -> {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return new UploadTask.TaskSnapshot();
        });
    }
}

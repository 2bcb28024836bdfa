// Stand-in for Firebase Storage StorageReference: a path to a file under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects are local files written on the calling thread, so each task is already finished when
 * returned; getDownloadUrl gives a file Uri instead of an https link, and a missing object fails
 * with FileNotFoundException rather than Firebase's StorageException.
 */
public class StorageReference {
    private static final String NOT_FOUND = "Object does not exist at location.";
    private final List<String> path;

    StorageReference(List<String> path) {
        this.path = path;
    }

    private File file() {
        return new File(FirebaseStorage.ROOT, String.join(File.separator, path));
    }

    public StorageReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String s : pathString.split("/")) if (!s.isEmpty()) p.add(s);
        return new StorageReference(p);
    }

    public String getPath() {
        return "/" + String.join("/", path);
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        try {
            file().getParentFile().mkdirs();
            Files.write(file().toPath(), bytes);
            task.succeed(new UploadTask.TaskSnapshot(bytes.length));
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try {
            file().getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(new UploadTask.TaskSnapshot(file().length()));
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) return Tasks.forException(new FileNotFoundException(NOT_FOUND));
        return Tasks.forResult(Uri.fromFile(file()));
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try {
            if (!file().isFile()) throw new FileNotFoundException(NOT_FOUND);
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    public Task<Void> delete() {
        if (!file().delete()) return Tasks.forException(new FileNotFoundException(NOT_FOUND));
        return Tasks.forResult(null);
    }
}

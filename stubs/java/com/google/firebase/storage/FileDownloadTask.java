// Stand-in for Firebase Storage FileDownloadTask: the result of copying a stored object into a local file.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}

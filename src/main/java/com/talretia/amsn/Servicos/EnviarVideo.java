/*
 * Sends a batch of videos to one friend: each picked file becomes a video message whose file is
 * compressed, uploaded to Firebase Storage and then written to the friend's messages node along
 * with a notification request. onHandleIntent reads the friend and file list from the intent,
 * sendVideos builds the messages, and sendMessage starts one VideoCompressor per message. A shared
 * counter, numberOfTasks, is raised before each task starts and lowered once when its upload ends,
 * and the service stops itself when the counter reaches zero. Notifications use three fixed ids: 3
 * for "preparing", 0 for upload progress and 1 for the final result.
 */
package com.talretia.amsn.Servicos;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import app.util.Helpers;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.rudresh.videocompression.videocompression.MediaController;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Entidades.AudioMessage;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.Entidades.VideoMessage;
import com.talretia.amsn.R;
import com.talretia.amsn.TelaConversa;
import com.talretia.filepicker.filter.entity.VideoFile;

import app.entity.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class EnviarVideo extends IntentService {

    /**
     * Filled from the "list" extra in onHandleIntent and read by sendVideos, so it must be set
     * before sendVideos runs.
     */
    public ArrayList<VideoFile> videoFiles;
    /**
     * Recipient of every message in the batch; supplies the ids, the messages node and the
     * "friend" extra for notifications that open TelaConversa.
     */
    public Friends friend;
    /**
     * Number of compress-and-upload tasks still running; changed only through the synchronized
     * changeNumberOfTasks.
     */
    public int numberOfTasks = 0;

    public EnviarVideo() {
        super("EnviarVideo");
    }

    /**
     * Removes the ongoing progress notification (id 0), so the result notification does not sit
     * beside a stale progress bar.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(0);
    }

    /**
     * Works in two passes: first one VideoMessage per file, then one send per message. The font
     * color is read once for the whole batch. An empty list starts no task, so the counter never
     * changes here.
     */
    public void sendVideos() {
        ArrayList<AudioMessage> mensagens = new ArrayList<>();
        for (VideoFile videoFile : videoFiles) {
            AudioMessage audioMessage = new VideoMessage();
            audioMessage.setName(videoFile.name);
            audioMessage.setPathEnviado(videoFile.path);
            audioMessage.setSize(videoFile.size);
            // The extension is taken from the path string and mapped to a MIME type; an extension
            // MimeTypeMap does not know gives a null MIME type.
            audioMessage.setExtension(MimeTypeMap.getFileExtensionFromUrl(videoFile.path));
            audioMessage.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(audioMessage.getExtension()));
            audioMessage.setDuration(videoFile.duration);
            mensagens.add(audioMessage);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("FONTCOLOR", Context.MODE_PRIVATE);
        // Uses the color saved under "COLOR" in the "FONTCOLOR" preferences, falling back to the
        // literal color when none is saved.
        int color = sharedPreferences.getInt("COLOR", Color.parseColor("#1aa18d"));

        for (AudioMessage mensagem : mensagens) {
            sendMessage(mensagem, color);
        }
    }

    /**
     * Compresses the video, uploads it to storage and then stores the message in the database.
     */
    public class VideoCompressor extends AsyncTask<Void, Void, Boolean> {

        /**
         * Database message being sent; its text is replaced after upload with the final serialized
         * video message.
         */
        public Mensagens mensagem;
        /**
         * Messages node for the friend, taken from the outer friend when the task is built.
         */
        public DatabaseReference myRef;
        /**
         * Parsed copy of the message text; it is the object that gets the storage path and
         * download URL before being serialized back.
         */
        public VideoMessage videoMessage;

        public VideoCompressor(Mensagens mensagem) {
            this.mensagem = mensagem;
            this.myRef = Helpers.Common.messagesRef(friend);
            this.videoMessage = this.mensagem.toVideoMessage();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Every video posts under id 3, so each new "preparing" notice replaces the last one.
            showPreparingNotification(EnviarVideo.this, videoMessage.getName());
        }

        /**
         * Written by doInBackground and read by onPostExecute: the compressed copy's path if
         * compression succeeded, otherwise the original file.
         */
        public String path;

        @Override
        public Boolean doInBackground(Void... voids) {
            // Reads the original path on the worker thread. MediaController.cachedFile is read
            // here, before the next queued video's compression replaces it.
            path = mensagem.toVideoMessage().getPathEnviado();
            boolean compressed = MediaController.getInstance().convertVideo(path);
            // Upload the compressed copy when compression succeeded, the original otherwise
            if (compressed)
                path = MediaController.cachedFile.getPath();
            return compressed;
        }

        @Override
        public void onPostExecute(Boolean compressed) {
            super.onPostExecute(compressed);

            // Object names are "video" plus the current milliseconds and a push key under the
            // recipient's paraId, so two uploads in the same millisecond still differ.
            final StorageReference filePath = FirebaseStorage.getInstance().getReference()
                    .child(mensagem.getParaId())
                    .child("videos")
                    .child("video" + System.currentTimeMillis() + "_" + myRef.push().getKey());
            // Uploads whichever file path now points to, so a failed compression still sends the
            // uncompressed video.
            final UploadTask uploadTask = filePath.putFile(Uri.fromFile(new File(path)));

            // Each progress event redraws notification 0 with the transferred and total bytes.
            uploadTask.addOnProgressListener(taskSnapshot -> {
                showProgressNotification(getString(R.string.enviando_arquivo) + " " + videoMessage.getName(),
                        taskSnapshot.getBytesTransferred(),
                        taskSnapshot.getTotalByteCount());
            }).addOnCompleteListener(task -> {
                // The database entry is written only after the download URL is known, so a stored
                // message always carries a usable url.
                if (task.isSuccessful()) {
                    filePath.getDownloadUrl().addOnSuccessListener(uri -> {
                        // Puts the storage path and URL into the video message, then overwrites
                        // the message text with it, replacing the local-only description that
                        // sendMessage stored.
                        videoMessage.setFirebasePath(filePath.getPath());
                        videoMessage.setUrl(uri.toString());
                        mensagem.setMessage(videoMessage.toString());
                        // A fresh push key becomes the message id, so the id matches the node it
                        // is stored under; it is separate from the key used in the object name.
                        DatabaseReference ref = myRef.push();
                        mensagem.setId(ref.getKey());
                        ref.setValue(mensagem);

                        // userName holds the friend's id as text, not a display name.
                        String userName = String.valueOf(friend.getId());
                        // A request node that the sending side does not watch again; the map
                        // copies the message id, serialized text, sender and style fields, tagged
                        // as type "file".
                        DatabaseReference notificationRequests = FirebaseDatabase.getInstance().getReference()
                                .child("notificationRequests");
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("id", mensagem.getId());
                        map.put("tipo", "file");
                        map.put("mensagem", mensagem.getMessage());
                        map.put("de", UserSession.getInstance().getId());
                        map.put("cor", mensagem.getColor());
                        map.put("sublinhado", mensagem.isSublinhado());
                        map.put("riscado", mensagem.isRiscado());
                        map.put("negrito", mensagem.isNegrito());
                        map.put("fonte", mensagem.getFont());
                        map.put("italico", mensagem.isItalico());
                        map.put("userName", userName);
                        notificationRequests.push().setValue(map);

                        // The success branch and both failure branches each show a result and call
                        // decreaseTasks exactly once, balancing the increaseTasks made in
                        // sendMessage.
                        showFinishedNotification(EnviarVideo.this, videoMessage.getName(), true);
                        decreaseTasks();
                    }).addOnFailureListener(e -> {
                        showFinishedNotification(EnviarVideo.this, videoMessage.getName(), false);
                        decreaseTasks();
                    });

                } else {
                    // Upload failure: no database entry or notification request is written for
                    // this video.
                    showFinishedNotification(EnviarVideo.this, videoMessage.getName(), false);
                    decreaseTasks();
                }
            });
        }
    }

    /**
     * Builds an unsent, unread video message to the friend, stamped with the current time, then
     * starts its compression task. The counter is raised before execute so it cannot reach zero
     * before this task ends. With two videos: 1, then 2; after both finish: 1, then 0, which stops
     * the service.
     */
    public void sendMessage(AudioMessage audioMessage, int color) {
        final UserSession sessao = UserSession.getInstance();
        Mensagens mensagem = new Mensagens();
        mensagem.setDe(sessao.getId());
        mensagem.setPara(friend.getId());
        mensagem.setMessage(audioMessage.toString());
        mensagem.setTipo(MensagensAdapter.MENSAGEM_DE_VIDEO);
        mensagem.setColor(color);
        mensagem.setEnviado(false);
        mensagem.setVisualizada(false);
        mensagem.setTime(System.currentTimeMillis());
        mensagem.setParaId(friend.getParaId());

        VideoCompressor videoCompressor = new VideoCompressor(mensagem);
        increaseTasks();
        videoCompressor.execute();
    }

    // Stops the service once no upload task is pending anymore
    public final synchronized void changeNumberOfTasks(int what) {
        this.numberOfTasks += what;
        if (this.numberOfTasks <= 0) {
            stopSelf();
        }
    }

    public void decreaseTasks() {
        this.changeNumberOfTasks(-1);
    }

    public void increaseTasks() {
        this.changeNumberOfTasks(1);
    }


    @Override
    public void onHandleIntent(Intent intent) {
        // Expects a "friend" parcelable and a "list" parcelable array list; sendVideos uses both
        // at once.
        this.friend = intent.getParcelableExtra("friend");
        this.videoFiles = intent.getParcelableArrayListExtra("list");
        sendVideos();
    }

    /**
     * Result notice under id 1, auto-cancelled on tap, with a check icon on success and a close
     * icon on failure.
     */
    public void showResultNotification(String text, Intent intent, boolean isSuccess) {
        int icon;
        // Request code 0 with FLAG_UPDATE_CURRENT means PendingIntents for the same activity share
        // one identity, so the latest extras replace the earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (isSuccess) {
            icon = R.drawable.ic_check_black_24dp;
        } else {
            icon = R.drawable.ic_close_black_24dp;
        }
        createNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(1, builder.build());
        }
    }

    public void showProgressNotification(String text, long bytesSent, long totalBytes) {
        // Computed in long before the cast, so large files do not overflow; e.g. 2,500,000 of
        // 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25. A total of zero or less leaves 0.
        int percent = 0;
        if (totalBytes > 0) {
            percent = (int) ((100 * bytesSent) / totalBytes);
        }
        createNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setAutoCancel(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Once upload progress starts, the "preparing" notice (id 3) is removed and the
            // ongoing progress bar (id 0) takes its place.
            notificationManager.cancel(3);
            notificationManager.notify(0, builder.build());
        }
    }

    /**
     * Called before each notification; on Android O and later it registers the "default" channel
     * that every builder here uses, and registering an existing id again does not reset it. Older
     * versions have no channels and ignore the id.
     */
    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("default",
                        "Default",
            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Static, taking the service as a parameter, so the AsyncTask callbacks can post through the
     * outer service; tapping opens TelaConversa for the current friend.
     */
    public static void showPreparingNotification(EnviarVideo enviarService, String fileName) {
        String message = enviarService.getString(R.string.preparando_para_enivar) + " " + fileName;
        PendingIntent intent = PendingIntent.getActivity(enviarService, 0, new Intent(enviarService, TelaConversa.class).putExtra("friend", enviarService.friend), PendingIntent.FLAG_UPDATE_CURRENT);
        enviarService.createNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(enviarService, "default")
                .setSmallIcon(R.drawable.ic_check_black_24dp)
                .setContentTitle(enviarService.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(intent);
        NotificationManager notificationManager = (NotificationManager) enviarService.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, builder.build());
    }

    /**
     * Clears the progress bar, then posts the result under id 1; nohaveError true picks the
     * success text and check icon, false the failure text and close icon.
     */
    public static void showFinishedNotification(EnviarVideo uploadService, String fileName, boolean nohaveError) {
        uploadService.cancelNotification();
        fileName += " ";
        uploadService.showResultNotification((nohaveError ? uploadService.getString(R.string.enviado_com_sucesso) : uploadService.getString(R.string.falha_ao_enviar)), new Intent(uploadService, TelaConversa.class).putExtra("friend", uploadService.friend), nohaveError);
    }

}

/*
 * Downloads the media attached to an incoming chat message from Firebase Storage into folders
 * under external storage, then records the result. onHandleIntent reads the message from the
 * intent and parses its text into a media object chosen by the message type. It checks that the
 * target file stays inside its media folder and then starts the download. When a download
 * succeeds, the listener puts the local path into the media object, writes it back into the
 * message text and calls persistMessage, which updates the remote copy, stores the message locally
 * and posts it on the EventBus. The remote storage object is also deleted.
 */
package com.talretia.amsn.Servicos;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import app.util.Helpers;

import androidx.room.Room;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.AudioMessage;
import com.talretia.amsn.Entidades.FotoMessage;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.Entidades.VideoMessage;
import com.talretia.amsn.Entidades.VoiceMessage;

import app.entity.FileMessage;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class BaixarFiles extends IntentService {
    /**
     * Last message read from an intent; an intent that is null leaves it unchanged, so the
     * previous message is handled again.
     */
    public Mensagens message;

    public BaixarFiles() {
        super("BaixarFiles");
    }

    /**
     * Compares canonical paths, so any ".." segments are resolved first, and it adds a trailing
     * separator so a sibling folder does not match: base /a/b gives prefix "/a/b/", which accepts
     * /a/b/c but rejects /a/bc/x. An IOException counts as outside, so the caller skips the
     * download.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called from the download listeners once the local file exists; the message passed in already
     * carries the received path in its text.
     */
    public final void persistMessage(Mensagens message) {

        // Runs on its own thread because Room rejects queries on the main thread by default, and
        // Task completion listeners added without an executor run on the main thread.
        new Thread(() -> {
            Banco db = Room.databaseBuilder(getApplicationContext(),
                    Banco.class, "amigos").build();
            // Looks up the friend by the sender id; that friend is what messagesRef uses to choose
            // the remote node that gets overwritten.
            Friends friend = db.friendsDao().getById(message.getDe());
            // Marks the message as seen before both writes, so the remote copy and the local row
            // agree.
            message.setVisualizada(true);
            Helpers.Common.messagesRef(friend).child(message.getId()).getRef().setValue(message);
            db.mensagensDao().insert(message);
            db.close();
            // Posted only after the insert and close, so a subscriber that reads the database
            // finds the row.
            EventBus.getDefault().post(message);
        }).start();

    }

    /**
     * IntentService calls this on a worker thread, one intent at a time. Only the download starts
     * here; the listeners finish the work after this returns.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            message = intent.getParcelableExtra("mensagem");
        }
        // Listeners that fire later use this copy, so a later intent cannot swap their message.
        final Mensagens message = this.message;

        VoiceMessage voz;
        FotoMessage imagem;
        StorageReference ref;
        // Types without a case here do nothing, and neither does a media object whose storage path
        // fails hasText.
        switch (message.getTipo()) {
            case MensagensAdapter.MENSAGEM_DE_IMAGEM:
                //imagem
                imagem = new FotoMessage(message.getMessage());
                // The image is fetched only when hasText accepts its storage path.
                if (Helpers.Common.hasText(imagem.getUrl())) {
                    ref = FirebaseStorage.getInstance().getReference().child(imagem.getUrl());
                    try {
                        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clm/media/images/";
                        File mediaStorageDir = new File(dir);
                        // The file is named <millis>.<extension> directly in the images folder.
                        File localFile = new File(mediaStorageDir, System.currentTimeMillis() + "." + imagem.getExtension());
                        // break leaves the whole switch, so no file is created and no download
                        // starts.
                        if (!isInside(mediaStorageDir, localFile)) break;
                        if (!mediaStorageDir.exists()) mediaStorageDir.mkdirs();
                        // Creates the empty target before the download; a false return for an
                        // existing file is ignored.
                        localFile.createNewFile();
                        ref.getFile(localFile).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                imagem.setPathRecebido(localFile.getAbsolutePath());
                                message.setMessage(imagem.toString());
                                persistMessage(message);
                                // The remote object is deleted only after a successful download,
                                // once persistence has been handed to its thread.
                                ref.delete();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MensagensAdapter.MENSAGEM_DE_VOZ_PERSONALIZADA:
                //voz
                voz = new VoiceMessage(message.getMessage());
                if (!Helpers.Common.hasText(voz.getUrl())) break;
                ref = FirebaseStorage.getInstance().getReference().child(voz.getUrl());
                try {
                    // Voice files go into a subfolder per sender, so containment is checked
                    // against the shared voice folder rather than the per-sender one.
                    File voiceBaseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/clm/media/voice/");
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clm/media/voice/" + message.getDe() + "/";
                    File mediaStorageDir = new File(dir);
                    File localFile = new File(mediaStorageDir, "voice" + System.currentTimeMillis());
                    // The sender id is part of the folder path, so a sender id that climbs out of
                    // the voice folder is rejected here.
                    if (!isInside(voiceBaseDir, localFile)) break;
                    if (!mediaStorageDir.exists()) mediaStorageDir.mkdirs();
                    localFile.createNewFile();
                    ref.getFile(localFile).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Unlike the image case, the remote object is deleted before the
                            // message is persisted.
                            ref.delete();
                            voz.setPathRecebido(localFile.getAbsolutePath());
                            message.setMessage(voz.toString());
                            persistMessage(message);
                        }

                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case MensagensAdapter.MENSAGEM_DE_AUDIO:
                //audio
                AudioMessage audioMessage = new AudioMessage(message.getMessage());
                if (Helpers.Common.hasText(audioMessage.getUrl())) {
                    ref = FirebaseStorage.getInstance().getReference().child(audioMessage.getUrl());
                    try {
                        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clm/media/audios/";
                        File mediaStorageDir = new File(dir);
                        // The file name comes from the message's own name plus ".mp3", whatever
                        // the real format is; a repeated name reuses the same file.
                        File localFile = new File(mediaStorageDir, audioMessage.getName() + ".mp3");
                        if (!isInside(mediaStorageDir, localFile)) break;
                        if (!mediaStorageDir.exists()) mediaStorageDir.mkdirs();
                        localFile.createNewFile();
                        ref.getFile(localFile).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                ref.delete();
                                audioMessage.setPathRecebido(localFile.getAbsolutePath());
                                message.setMessage(audioMessage.toString());
                                persistMessage(message);
                            }

                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MensagensAdapter.MENSAGEM_DE_VIDEO:
                //Video
                VideoMessage videoMessage = new VideoMessage(message.getMessage());
                if (Helpers.Common.hasText(videoMessage.getFirebasePath())) {
                    ref = FirebaseStorage.getInstance().getReference().child(videoMessage.getFirebasePath());
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clm/media/videos/";
                    File mediaStorageDir = new File(dir);
                    // Name example: extension "mp4" from sender 42 gives video<millis>_42.mp4.
                    File localFile = new File(mediaStorageDir, "video" + System.currentTimeMillis() + "_" + message.getDe() + "." + videoMessage.getExtension());
                    if (!isInside(mediaStorageDir, localFile)) break;
                    // There is no createNewFile call here, unlike the image, voice and audio
                    // cases, and so no IOException to catch.
                    if (!mediaStorageDir.exists()) mediaStorageDir.mkdirs();

                    ref.getFile(localFile).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            videoMessage.setPathRecebido(localFile.getAbsolutePath());
                            message.setMessage(videoMessage.toString());
                            ref.delete();
                            persistMessage(message);
                        }

                    });
                }
                break;
            case MensagensAdapter.MENSAGEM_DE_FILE:
                //arquivo
                FileMessage arquivo = new FileMessage(message.getMessage());
                if (Helpers.Common.hasText(arquivo.getUrl())) {
                    ref = FirebaseStorage.getInstance().getReference().child(arquivo.getUrl());
                    //cria a pasta
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clm";
                    File mediaStorageDir = new File(dir);
                    // Files go straight into /clm: name "report", sender 42 and extension "pdf"
                    // give report<millis>42.pdf.
                    File localFile = new File(mediaStorageDir, arquivo.getName() + System.currentTimeMillis() + message.getDe() + "." + arquivo.getExtension());
                    if (!isInside(mediaStorageDir, localFile)) break;
                    if (!mediaStorageDir.exists()) mediaStorageDir.mkdirs();
                    ref.getFile(localFile).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            ref.delete();
                            arquivo.setPathRecebido(localFile.getPath());
                            message.setMessage(arquivo.toString());
                            persistMessage(message);
                        }

                    });
                    // Sets the path and rewrites the in-memory message as soon as the download
                    // starts; nothing is persisted until the listener runs.
                    arquivo.setPathRecebido(localFile.getPath());
                    message.setMessage(arquivo.toString());

                }
                break;
        }
    }
}

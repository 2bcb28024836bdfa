/*
 * Sends picked audio files to one friend. onHandleIntent reads the friend and file list,
 * sendAudios turns each file into an AudioMessage and reads the chosen colour, and
 * sendAudioMessage stores each message locally, uploads the file and, on success, writes the
 * message to the database and asks an HTTP endpoint to notify the recipient.
 */
package com.talretia.amsn.Servicos;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import app.util.Helpers;
import android.webkit.MimeTypeMap;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.AudioMessage;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.filepicker.filter.entity.AudioFile;

import app.entity.UserSession;
import app.model.network.AppRetryPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class EnviarAudio extends IntentService {
    /**
     * Picked files from the last intent; sendAudios reads them right after onHandleIntent sets
     * them.
     */
    public ArrayList<AudioFile> audioFiles;
    /**
     * Recipient, used for the recipient ids and the remote messages path.
     */
    public Friends friend;

    public EnviarAudio() {
        super("enviandoaudio");
    }

    /**
     * Builds all the AudioMessage objects before sending, then sends them in list order with the
     * same colour.
     */
    public void sendAudios() {

        ArrayList<AudioMessage> messages = new ArrayList<>();
        for (AudioFile arquivo : audioFiles) {
            AudioMessage message = new AudioMessage();
            message.setName(arquivo.name);
            message.setPathEnviado(arquivo.path);
            message.setSize(arquivo.size);
            // The extension comes from the path, e.g. "/sd/song.mp3" gives "mp3", which
            // MimeTypeMap maps to "audio/mpeg".
            message.setExtension(MimeTypeMap.getFileExtensionFromUrl(arquivo.path));
            message.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(message.getExtension()));
            message.setDuration(arquivo.duration);
            messages.add(message);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("FONTCOLOR", MODE_PRIVATE);
        // Falls back to #1aa18d when no colour was ever saved under "COLOR".
        int cor = sharedPreferences.getInt("COLOR", Color.parseColor("#1aa18d"));

        for (AudioMessage message : messages) {
            sendAudioMessage(message, cor);
        }

    }


    @Override
    public void onHandleIntent(Intent intent) {
        friend = intent.getParcelableExtra("friend");
        audioFiles = intent.getParcelableArrayListExtra("list");
        sendAudios();
    }

    /**
     * Creates a pushed key first so the local row, the storage name and the final remote write all
     * share one message id.
     */
    public void sendAudioMessage(AudioMessage message, int cor) {
        Mensagens mensagens = new Mensagens();
        mensagens.setDe(UserSession.getInstance().getId());
        mensagens.setPara(friend.getId());
        mensagens.setMessage(message.toString());
        // audio
        mensagens.setTipo(MensagensAdapter.MENSAGEM_DE_AUDIO);
        mensagens.setColor(cor);
        mensagens.setEnviado(false);
        mensagens.setVisualizada(false);
        mensagens.setTime(System.currentTimeMillis());
        mensagens.setParaId(friend.getParaId());
        DatabaseReference reference = Helpers.Common.messagesRef(friend).push();
        mensagens.setId(reference.getKey());

        // The local row is inserted before the upload with enviado false, and the EventBus post
        // lets the chat show it at once.
        Banco banco = Helpers.Common.database(this);
        banco.mensagensDao().insert(mensagens);
        banco.close();
        EventBus.getDefault().post(mensagens);
        // Storage path: <paraId>/audios/audio<millis>_<message id>.
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(mensagens.getParaId()).child("audios").child(
                "audio" + System.currentTimeMillis() + "_" + mensagens.getId()
        );

        // Uploads the original file as-is from the path the picker gave.
        UploadTask uploadTask = ref.putFile(Uri.fromFile(new File(message.getPathEnviado())));

        uploadTask.addOnCompleteListener(task -> {
            // On failure nothing is written remotely and no notification is sent; the local row
            // stays as it was inserted.
            if (task.isSuccessful()) {
                // Stores the storage path, not a download URL; BaixarFiles on the receiving side
                // passes this path back to getReference().child.
                message.setUrl(ref.getPath());
                mensagens.setMessage(message.toString());
                reference.setValue(mensagens);
                notifyRecipient(mensagens, "sms");
            }
        });

    }

    /**
     * Sends a Volley form POST with null response and error listeners; "data" carries the
     * message's toString and "to" the recipient id.
     */
    public void notifyRecipient(Mensagens mensagens, String tipo) {
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://push-notify.example/notificamensagem", null, null) {
            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("tipo", tipo);
                params.put("data", mensagens.toString());
                params.put("to", String.valueOf(mensagens.getPara()));
                return params;
            }
        };

        request.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(request);
    }

}

/*
 * Sends picked images with captions to one friend. onHandleIntent reads the friend, image paths
 * and captions, sendImages pairs each path with its caption, and sendImageMessage stores each
 * message locally, re-encodes the image as JPEG bytes and uploads them. A successful upload is
 * followed by the remote write and an HTTP notification.
 */
package com.talretia.amsn.Servicos;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import app.util.Helpers;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.FotoMessage;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;

import app.entity.UserSession;
import app.chat.core.util.BitmapLoader;
import app.model.network.AppRetryPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class EnviarImagens extends IntentService {

    /**
     * Image paths; captions must hold an entry for each index used here.
     */
    public ArrayList<String> imagePaths;
    public ArrayList<String> captions;
    public Friends friend;


    public EnviarImagens() {
        super("enviarimagemexecutado");
    }

    /**
     * Pairs paths and captions by index, so the two lists must be in the same order.
     */
    public void sendImages() {
        ArrayList<FotoMessage> messages = new ArrayList<>();
        for (int i = 0; i < imagePaths.size(); i++) {
            File file = new File(imagePaths.get(i));
            FotoMessage message = new FotoMessage();
            message.setPathEnviado(imagePaths.get(i));
            // A captions list shorter than imagePaths throws IndexOutOfBoundsException here,
            // before anything is sent.
            message.setText(captions.get(i));
            // The extension is taken from the original name even though the uploaded bytes are
            // always JPEG.
            message.setExtension(MimeTypeMap.getFileExtensionFromUrl(file.toString()));
            messages.add(message);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("FONTCOLOR", MODE_PRIVATE);
        int cor = sharedPreferences.getInt("COLOR", Color.parseColor("#1aa18d"));

        for (FotoMessage message : messages) {
            sendImageMessage(message, cor);
        }

    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        friend = intent.getParcelableExtra("friend");
        imagePaths = intent.getStringArrayListExtra("list");
        captions = intent.getStringArrayListExtra("legendas");
        sendImages();
    }

    /**
     * Follows the same order as EnviarAudio: push key, local insert, EventBus post, upload, and
     * then the remote write on success.
     */
    public void sendImageMessage(FotoMessage message, int color) {
        Mensagens mensagens = new Mensagens();
        mensagens.setDe(UserSession.getInstance().getId());
        mensagens.setPara(friend.getId());
        mensagens.setMessage(message.toString());
        // imagem
        mensagens.setTipo(MensagensAdapter.MENSAGEM_DE_IMAGEM);
        mensagens.setColor(color);
        mensagens.setEnviado(false);
        mensagens.setVisualizada(false);
        mensagens.setTime(System.currentTimeMillis());
        mensagens.setParaId(friend.getParaId());
        DatabaseReference reference = Helpers.Common.messagesRef(friend).push();
        mensagens.setId(reference.getKey());

        Banco banco = Helpers.Common.database(this);
        banco.mensagensDao().insert(mensagens);
        banco.close();

        EventBus.getDefault().post(mensagens);
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(mensagens.getParaId()).child("images").child(
                "image" + System.currentTimeMillis() + "_" + mensagens.getId()
        );
        // Creates the shared loader on first use and reuses it after that.
        if (BitmapLoader.instance == null) {
            BitmapLoader.instance = new BitmapLoader();
        }
        Bitmap bitmap = BitmapLoader.instance.load(message.getPathEnviado());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes every image as JPEG at quality 100, whatever its original format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        // Uploads the in-memory bytes, so the whole encoded image is held in memory first.
        UploadTask uploadTask = ref.putBytes(data);
        uploadTask.addOnCompleteListener(task -> {
            // On failure the local row stays unsent and nothing is written remotely.
            if (task.isSuccessful()) {
                message.setUrl(ref.getPath());
                mensagens.setMessage(message.toString());
                reference.setValue(mensagens);
                notifyRecipient(mensagens, "sms");
            }
        });


    }

    /**
     * Form POST with null listeners: "tipo", the message's toString as "data", and the recipient
     * id as "to".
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

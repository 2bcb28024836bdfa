/*
 * Sends picked documents to one friend through Firebase Storage. onHandleIntent reads the friend
 * and file list, sendDocuments builds one FileMessage per file, and sendDocumentMessage uploads
 * each one. Only after a successful upload is the message written to the realtime database and a
 * notification request queued under "notificationRequests". Unlike the audio and image senders,
 * nothing is stored locally or posted on the EventBus; a failed upload shows an error toast.
 */
package com.talretia.amsn.Servicos;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import app.util.Helpers;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.R;
import com.talretia.filepicker.filter.entity.NormalFile;

import app.entity.FileMessage;
import app.entity.UserSession;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class EnviarDocumentos extends IntentService {
    /**
     * Picked files from the last intent, read by sendDocuments.
     */
    public ArrayList<NormalFile> documents;
    public Friends friend;

    public EnviarDocumentos() {
        super("enviandodocumentos");
    }

    /**
     * All messages share the colour read once from the "FONTCOLOR" preferences.
     */
    public void sendDocuments(){
        ArrayList<FileMessage> messages = new ArrayList<>();
        for(NormalFile arquivo : documents){
            FileMessage message = new FileMessage();
            message.setName(arquivo.name);
            message.setPathEnviado(arquivo.path);
            message.setSize(arquivo.size);
            message.setExtension(MimeTypeMap.getFileExtensionFromUrl(arquivo.path));
            // The MIME type comes from the picker entry rather than from MimeTypeMap.
            message.setMimeType(arquivo.mimeType);
            messages.add(message);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("FONTCOLOR", Context.MODE_PRIVATE);
        int cor = sharedPreferences.getInt("COLOR", Color.parseColor("#1aa18d"));

        for(FileMessage message : messages){
            sendDocumentMessage(message, cor);
        }
    }
    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        friend = intent.getParcelableExtra("friend");
        documents = intent.getParcelableArrayListExtra("list");
        sendDocuments();
    }

    /**
     * Until the upload finishes the message has no id, and nothing about it is saved anywhere.
     */
    public void sendDocumentMessage(FileMessage message, int cor){
        Mensagens mensagens = new Mensagens();
        mensagens.setDe(UserSession.getInstance().getId());
        mensagens.setPara(friend.getId());
        mensagens.setMessage(message.toString());
        // arquivo
        mensagens.setTipo(MensagensAdapter.MENSAGEM_DE_FILE);
        mensagens.setColor(cor);
        mensagens.setEnviado(false);
        mensagens.setVisualizada(false);
        mensagens.setTime(System.currentTimeMillis());
        mensagens.setParaId(friend.getParaId());
        // The message's child key is created only once the upload succeeds.
        DatabaseReference reference = Helpers.Common.messagesRef(friend);

        // Documents use the same "images" folder and "image" prefix as EnviarImagens. The push key
        // keeps names apart when several documents start in the same millisecond.
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(mensagens.getParaId()).child("images").child(
                "image" + System.currentTimeMillis() + "_" + reference.push().getKey()
        );

        // The same File is used for the upload and later to recompute the extension.
        File file = new File(message.getPathEnviado());
        UploadTask uploadTask = ref.putFile(Uri.fromFile(file));

        uploadTask.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                // Keeps the storage path, which the receiver resolves again with
                // getReference().child.
                message.setUrl(ref.getPath());
                String absolutePath = file.getAbsolutePath();
                // e.g. "/sd/report.pdf" gives "pdf"; the dot >= 0 check matters because substring(-1) throws.
                int dot = absolutePath.lastIndexOf(".");
                if (dot >= 0) {
                    message.setExtension(absolutePath.substring(dot + 1));
                }
                mensagens.setMessage(message.toString());
                // A second push key, separate from the one in the storage file name, becomes the
                // message id.
                DatabaseReference messageRef = reference.push();
                mensagens.setId(messageRef.getKey());
                messageRef.setValue(mensagens);
                // The friend's id is passed as userName and goes into that field of the request.
                pushNotification(String.valueOf(friend.getId()), mensagens, "file");
            } else {
                // Names the file whose upload failed; other files in the batch go on
                // independently.
                Toasty.error(this, getString(R.string.falha_ao_enviar) + " " + message.getName()).show();
            }
        });

    }

    /**
     * Adds a request node with a generated key holding the message id, text, sender, colour, font
     * and the styling flags.
     */
    public void pushNotification(String userName,
                                  Mensagens mensLida, String tipo) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("notificationRequests");
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", mensLida.getId());
        map.put("tipo", tipo);
        map.put("mensagem", mensLida.getMessage());
        map.put("de", UserSession.getInstance().getId());
        map.put("cor", mensLida.getColor());
        map.put("sublinhado", mensLida.isSublinhado());
        map.put("riscado", mensLida.isRiscado());
        map.put("negrito", mensLida.isNegrito());
        map.put("fonte", mensLida.getFont());
        map.put("italico", mensLida.isItalico());
        map.put("userName", userName);
        ref.push().setValue(map);

    }
}

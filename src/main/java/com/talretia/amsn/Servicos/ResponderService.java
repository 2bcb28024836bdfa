/*
 * Handles an inline reply typed into a notification: it reads the reply text and the friend,
 * builds a text message styled with the user's saved font settings and pushes it to the friend's
 * messages node. When the write completes, successfully or not, it cancels the notification posted
 * under the friend's id, stores the message in the local database on a new thread, posts the
 * friend on the EventBus and sends a POST notice to the chat server. A failed write also shows an
 * error toast.
 */
package com.talretia.amsn.Servicos;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import app.util.Helpers;

import androidx.core.app.RemoteInput;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.database.DatabaseReference;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.R;

import app.model.network.AppRetryPolicy;
import app.entity.UserSession;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ResponderService extends IntentService {

    /**
     * Remote-input bundle from the last handled intent; null when the intent carried no inline
     * reply.
     */
    public Bundle remoteInputResults = null;

    public ResponderService() {
        super("name");
    }

    /**
     * Copies the color, font id, strikethrough, underline, italic and bold settings from the
     * "FONTCOLOR" preferences, with defaults when unset. Both the sent and received times are set
     * to the current millis.
     */
    public void sendReply(String message, Friends friend) {

        SharedPreferences sharedPreferences = getSharedPreferences("FONTCOLOR", Context.MODE_PRIVATE);

        Mensagens mensagem = new Mensagens();
        mensagem.setTimeReceveid(System.currentTimeMillis());
        mensagem.setMessage(message);
        mensagem.setTipo(MensagensAdapter.MENSAGEM_DE_TEXTO);
        int color = sharedPreferences.getInt("COLOR",
                Color.parseColor("#1aa18d"));
        int fontId = sharedPreferences.getInt("FONTE", 0);
        boolean striked = sharedPreferences.getBoolean("RISCADO", false);
        boolean underline = sharedPreferences.getBoolean("SUBLINHADO", false);
        boolean italic = sharedPreferences.getBoolean("ITALICO", false);
        boolean bold = sharedPreferences.getBoolean("NEGRITO", false);
        final UserSession usuario = UserSession.getInstance();
        mensagem.setDe(usuario.getId());
        mensagem.setPara(friend.getId());
        mensagem.setVisualizada(false);
        mensagem.setEnviado(false);
        mensagem.setItalico(italic);
        mensagem.setSublinhado(underline);
        mensagem.setNegrito(bold);
        mensagem.setParaId(friend.getParaId());
        mensagem.setTime(System.currentTimeMillis());
        mensagem.setColor(color);
        mensagem.setFont(fontId);
        mensagem.setRiscado(striked);

        // The push key is made on the client and stored as the message id before the write, so the
        // saved id matches its node key.
        DatabaseReference db_mensagens = Helpers.Common.messagesRef(friend);
        DatabaseReference ref = db_mensagens.push();
        mensagem.setId(ref.getKey());

        // Runs on completion whatever the outcome, so the notification is cleared, the message is
        // stored locally and the server is notified even when the write failed.
        ref.setValue(mensagem).addOnCompleteListener(task -> {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancel(friend.getId());
            // Store the reply locally off the main thread
            new Thread(() -> {
                Banco b = Helpers.Common.database(getApplicationContext());
                b.mensagensDao().insert(mensagem);
                b.mensagensDao().markAsRead(friend.getId());
                EventBus.getDefault().post(friend);
                b.close();
            }).start();
            if (!task.isSuccessful()) {
                Toasty.error(this, getString(R.string.mensagem_nao_enviada_falha_de_conexao)).show();
            }

            // Sends "sms" as the tipo of the POST notice.
            notifyServer(mensagem, "sms");
        });

    }

    /**
     * Sends a form POST with tipo, the serialized message and the recipient id; with null
     * listeners the response and any error are ignored, and retries follow AppRetryPolicy.
     */
    public void notifyServer(Mensagens mensagem, String tipo) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://chat-server.example/notificamensagem", null, null) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("tipo", tipo);
                params.put("data", mensagem.toString());
                params.put("to", String.valueOf(mensagem.getPara()));
                return params;
            }
        };
        request.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(request);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Returns null when the intent has no remote input, in which case nothing is sent.
        remoteInputResults = RemoteInput.getResultsFromIntent(intent);
        if (remoteInputResults != null) {
            // The text is read under the key "reply", which must match the key of the RemoteInput
            // attached to the notification action.
            String message = (String) remoteInputResults.getCharSequence("reply");
            sendReply(message, intent.getParcelableExtra("friend"));
        }
    }
}

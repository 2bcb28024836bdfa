/*
 * Receives Firebase push messages and turns each one, according to its "tipo" field, into local
 * changes and user-facing alerts: stored contacts and messages are updated in the Room database
 * "amigos", EventBus events tell open screens to refresh, and system notifications or a
 * conversation screen are shown. onMessageReceived is the single entry point and dispatches to the
 * handle* methods, which do their database work on new threads and then call the show* methods to
 * build notifications. Each show* method creates its notification channel on Android O and later
 * before posting, and picks sounds through isRawResourceExisting with a fallback to the default
 * notification sound. Per-contact SharedPreferences named "NOTIFICPESSOA" plus the contact id,
 * together with TelaConversa.currentFriendId, decide whether a message alert appears at all.
 */
package com.talretia.amsn.Servicos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import app.util.Helpers;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;
import androidx.media.AudioAttributesCompat;
import androidx.room.Room;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.FriendsRequest;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.Entidades.YoutubeContent;
import com.talretia.amsn.R;
import com.talretia.amsn.TelaConversa;
import com.talretia.amsn.TelaPrincipal;
import com.talretia.amsn.TelaSocitacaoAmizade;
import com.talretia.amsn.Utils.ImageUtils;

import app.entity.Scene;
import app.entity.UserSession;
import app.model.events.FriendRemovedEvent;
import app.core.common.notification.NotificationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notificacao extends FirebaseMessagingService implements NotificationHandler {

    /**
     * Set anew from the "tipo" value on every call to onMessageReceived; the compared strings all
     * differ, so at most one of these flags is true after a call.
     */
    public boolean isAddContact;
    public boolean isStatusChange;
    public boolean isSms;
    public boolean isDeleteContact;
    public boolean isAcceptedRequest;

    public SharedPreferences soundPrefs;
    public SharedPreferences conversationPrefs;

    /**
     * Drops the message unless it carries a non-null "tipo" and a user session exists. Everything
     * after that depends only on the type string, so an unknown type does nothing.
     */
    @Override
    public void onMessageReceived(@NotNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (!remoteMessage.getData().containsKey("tipo")) return;
        if (!UserSession.getInstance().hasUser()) return;
        //early return if tipo null
        String type = remoteMessage.getData().get("tipo");
        if(type == null){
            return;
        }

        isAddContact = type.equalsIgnoreCase("adicionar_contato");
        isStatusChange = type.equalsIgnoreCase("status_mudanca");
        isSms = type.equalsIgnoreCase("sms");
        isDeleteContact = type.equalsIgnoreCase("deletecontato");
        isAcceptedRequest = type.equalsIgnoreCase("aceitou_solicitacao");

        // Only one branch of this chain runs; "user_updated" is checked separately below and
        // cannot match any of these types, so that block is independent of the chain.
        if (isAddContact) {
            handleFriendRequest(remoteMessage);
        } else if (isStatusChange) {
            handleStatusChange(remoteMessage);
        } else if (isSms) {
            handleSms(remoteMessage);
        } else if (isDeleteContact) {
            handleDeleteContact(remoteMessage);
        } else if (isAcceptedRequest) {
            /****
             * *  refresh all contacts
             */
            Friends.getFriendsOnServer(this);

            // A missing "nome" makes the concatenated title begin with the text "null".
            String nome = remoteMessage.getData().get("nome");
            String photo = null;
            if (remoteMessage.getData().containsKey("foto")) {
                photo = remoteMessage.getData().get("foto");
            }
            showAcceptedNotification(nome + " " + getString(R.string.aceitou_sua_solicitacao_de_amizade), getString(R.string.diga_oi), photo);
        } else if (type.equalsIgnoreCase("wink")) {
            // The payload is parsed on the calling thread before the worker starts, so the lambda
            // captures an already built Mensagens.
            Mensagens mNewMsg = new Gson().fromJson(remoteMessage.getData().get("data"), Mensagens.class);
            // Same flow as handleSms, except that the per-contact switch consulted is
            // "EXIBIRWINKS" instead of "EXIBIRNOTIFICACAO".
            new Thread(() -> {
                // A fresh database handle is built per worker thread and closed on every exit path
                // below, including the early return for an unknown sender.
                Banco banco = Room.databaseBuilder(Notificacao.this, Banco.class, "amigos").build();
                Friends friend = banco.friendsDao().getById(mNewMsg.getDe());
                // Winks from senders that are not stored contacts are discarded without being
                // saved or announced.
                if (friend == null) {
                    banco.close();
                    return;
                }
                // Save new message
                mNewMsg.setTimeReceveid(System.currentTimeMillis());
                banco.mensagensDao().insert(mNewMsg);

                List<Mensagens> msgList = banco.mensagensDao().getMessagesWith(friend.getId());

                banco.close();
                EventBus.getDefault().post(mNewMsg);
                SharedPreferences soundPrefs = getSharedPreferences("SONSCONFIG", Context.MODE_PRIVATE);
                String sound = soundPrefs.getString("SMS", "type").toLowerCase();
                SharedPreferences conversationPrefs = getSharedPreferences("NOTIFICPESSOA" + mNewMsg.getDe(), Context.MODE_PRIVATE);
                if (TelaConversa.currentFriendId != mNewMsg.getDe() && conversationPrefs.getBoolean("EXIBIRWINKS", true)) {
                    showMessageNotification(msgList, sound, friend);
                }
            }).start();
        } else if (type.equalsIgnoreCase("nudge")) {
            // The data map is captured before the thread starts, so the worker reads the same
            // values the push carried.
            Map<String, String> data = remoteMessage.getData();
            new Thread(() -> {

                Banco banco = Room.databaseBuilder(Notificacao.this, Banco.class, "amigos").build();

                // The broadcast is sent before the sender is looked up, so listeners hear about
                // the nudge even when the sender is not a stored contact.
                Intent intent = new Intent();
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in
                // packages the system has marked as stopped.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("updateConversation", "now");
                intent.setAction("com.talretia.chatlivemessenger.Receiver.NudgeReceiver");
                sendBroadcast(intent);

                Friends friends = banco.friendsDao().getById(Integer.parseInt(data.get("de")));
                banco.close();

                if (friends == null) {
                    return;
                }
                SharedPreferences conversationPrefs = getSharedPreferences("NOTIFICPESSOA" + friends.getId(), Context.MODE_PRIVATE);
                // The conversation is opened only when it is not already on screen and the
                // contact's "EXIBIRATENCAO" setting (default true) allows it.
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context.
                if (TelaConversa.currentFriendId != Integer.parseInt(data.get("de")) && conversationPrefs.getBoolean("EXIBIRATENCAO", true))
                    startActivity(new Intent(Notificacao.this, TelaConversa.class).putExtra("friend", friends).putExtra("nudge", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }).start();
        }

        /*
          Profile update - refresh the stored contact
         */
        if (type.equalsIgnoreCase("user_updated")) {
            new Thread(() -> {
                Banco db = Room.databaseBuilder(Notificacao.this, Banco.class, "amigos").build();

                // A missing or non-numeric "id" makes parseInt throw inside the worker thread, so
                // nothing is stored or posted.
                Friends user = db.friendsDao().getById(Integer.parseInt(remoteMessage.getData().get("id")));

                if (user == null) {
                    db.close();
                    return;
                }
                // The keys are tested in the order cover, foto, frase, nome, and only the first
                // present one is applied. A "cover" payload is a JSON array whose first object
                // supplies cover, frase, foto and status together.
                if (remoteMessage.getData().get("cover") != null) {
                    try {
                        JSONObject userObject = new JSONArray(remoteMessage.getData().get("cover")).getJSONObject(0);
                        if (userObject.has("cover")) {
                            user.setCoverPic(userObject.getString("cover"));
                        } else {
                            // When the object has no "cover" key, the contact's cover falls back
                            // to Scene.getDefaultCover() instead of keeping the old value.
                            user.setCoverPic(Scene.getDefaultCover());
                        }
                        user.setFrase(userObject.getString("frase"));
                        user.setFoto(userObject.getString("foto"));
                        user.setStatus(userObject.getInt("status"));
                        db.friendsDao().update(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (remoteMessage.getData().get("foto") != null) {
                    user.setFoto(remoteMessage.getData().get("foto"));
                    db.friendsDao().update(user);
                } else if (remoteMessage.getData().get("frase") != null) {
                    user.setFrase(remoteMessage.getData().get("frase"));
                    db.friendsDao().update(user);
                } else if (remoteMessage.getData().get("nome") != null) {
                    user.setName(remoteMessage.getData().get("nome"));
                    db.friendsDao().update(user);
                }
                db.close();
                // The event is posted even when no branch changed anything, so listeners should
                // treat it as a refresh of this contact.
                EventBus.getDefault().post(user);
            }).start();
        }
    }

    /**
     * Refreshes the contact list from the server and posts an empty FriendsRequest as a signal
     * that pending requests should be reloaded. After that it shows the friend-request alert using
     * the sender's "nome" and "foto".
     */
    public void handleFriendRequest(RemoteMessage remoteMessage) {
        /****
         * *  refresh all contacts
         */
        Friends.getFriendsOnServer(this);
        //refresh all request
        EventBus.getDefault().post(new FriendsRequest());

        String nome = remoteMessage.getData().get("nome");
        showFriendRequestNotification(getString(R.string.nova_solicitacao_de_amizade), nome + " " + getString(R.string.quer_ser_seu_amigo_no_clm), remoteMessage.getData().get("foto"));
    }

    /**
     * Stores an incoming chat message, then alerts the user. The message is saved only when its
     * sender (getDe) is a stored contact. The notification shows the whole stored history with
     * that contact, so the query runs after the insert to include the new message.
     */
    public void handleSms(RemoteMessage remoteMessage) {
        Mensagens mNewMsg = new Gson().fromJson(remoteMessage.getData().get("data"), Mensagens.class);
        new Thread(() -> {
            Banco banco = Room.databaseBuilder(Notificacao.this, Banco.class, "amigos").build();

            //get message sender Friend object
            Friends friend = banco.friendsDao().getById(mNewMsg.getDe());

            if (friend == null) {
                banco.close();
                return;
            }

            //save message
            mNewMsg.setTimeReceveid(System.currentTimeMillis());
            banco.mensagensDao().insert(mNewMsg);
            //get all messages exchanged with the sender
            List<Mensagens> msgList = banco.mensagensDao().getMessagesWith(friend.getId());

            banco.close();

            // Posted whether or not a notification is shown, so an open conversation shows it too.
            EventBus.getDefault().post(mNewMsg);
            // Under the key "SMS", "SONSCONFIG" holds the name of a raw sound resource. It is
            // lower-cased here, and showMessageNotification turns spaces into underscores; for
            // example, "Nova Mensagem" becomes "nova_mensagem". Any name that matches no raw
            // resource falls back to the system sound.
            SharedPreferences soundPrefs = getSharedPreferences("SONSCONFIG", Context.MODE_PRIVATE);
            String sound = soundPrefs.getString("SMS", "type").toLowerCase();
            SharedPreferences conversationPrefs = getSharedPreferences("NOTIFICPESSOA" + mNewMsg.getDe(), Context.MODE_PRIVATE);
            // The alert is skipped while the conversation with this sender is open, or when the
            // contact's "EXIBIRNOTIFICACAO" setting (default true) is off.
            if (TelaConversa.currentFriendId != mNewMsg.getDe() && conversationPrefs.getBoolean("EXIBIRNOTIFICACAO", true)) {
                showMessageNotification(msgList, sound, friend);
            }
        }).start();
    }

    /**
     * Applies a contact's new status from "newStatus". It also announces a contact who moves from
     * status 3 to any other status, which the inline comment below treats as coming online.
     */
    public void handleStatusChange(RemoteMessage remoteMessage) {
        new Thread(() -> {
            Banco banco = Room.databaseBuilder(Notificacao.this, Banco.class, "amigos").build();

            Friends tempContact = banco.friendsDao().getById(Integer.parseInt(remoteMessage.getData().get("id")));
            // A status push about someone who is not a stored contact unsubscribes from that
            // person's "user_friends_<id>" topic, so such pushes stop arriving.
            if (tempContact == null) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("user_friends_" + remoteMessage.getData().get("id"));
                return;
            }
            //If the contact was offline and now is not, show a notification
            if (tempContact.getStatus() == 3 && Integer.valueOf(remoteMessage.getData().get("newStatus")) != 3) {
                // The status must be updated before showFriendStatusNotification runs, because
                // that method picks the avatar frame from getStatus(); with the old value 3 it
                // would draw the offline frame.
                tempContact.setStatus(Integer.parseInt(remoteMessage.getData().get("newStatus")));
                // The sound name comes from "SONSCONFIG" under "CONTACTONLINE", defaulting to
                // "contact_online". Tapping the alert opens TelaConversa with this contact.
                showFriendStatusNotification(getString(R.string.acabou_de_entrar), tempContact.getFrase(), getSharedPreferences("SONSCONFIG", Context.MODE_PRIVATE).getString("CONTACTONLINE", "contact_online").toLowerCase(), new Intent(this, TelaConversa.class).putExtra("friend", tempContact), tempContact);
            }
            // Applied again for every case, so the stored contact always ends up with the pushed
            // status, whether or not a notification was shown.
            tempContact.setStatus(Integer.valueOf(remoteMessage.getData().get("newStatus")));

            banco.friendsDao().update(tempContact);

            banco.close();
            EventBus.getDefault().post(tempContact);
        }).start();
    }

    /**
     * Removes the contact named by "de" when it is stored. FriendRemovedEvent is posted either
     * way, so screens reload their lists even for an unknown id.
     */
    public void handleDeleteContact(RemoteMessage remoteMessage) {
        new Thread(() -> {
            Banco banco = Helpers.Common.database(Notificacao.this);

            Friends mRemetente = banco.friendsDao().getById(Integer.parseInt(remoteMessage.getData().get("de")));
            if (mRemetente != null) {
                banco.friendsDao().delete(mRemetente);
            }
            banco.close();
            EventBus.getDefault().post(new FriendRemovedEvent());
        }).start();
    }


    /**
     * Posts the friend-request alert under channel "56448". It plays the default notification
     * sound, vibrates the device directly, and opens TelaSocitacaoAmizade when tapped.
     */
    public void showFriendRequestNotification(String title, String message, String imageUrl) {
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "notification")
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(0)
                .setPriority(10)
                .setShowWhen(true)
                .setChannelId("56448")
                .setSmallIcon(R.drawable.ic_msn_notification);
        // A numeric imageUrl is the index of a bundled avatar; anything else is fetched as a URL.
        // A null imageUrl also ends in the bundled "boneco" image: parseInt(null) throws
        // NumberFormatException, and new URL(null) throws MalformedURLException, which is an
        // IOException.
        try {
            int resID = ImageUtils.getAvatarResId(getApplicationContext(), Integer.parseInt(imageUrl));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), resID));
        } catch (NumberFormatException e) {
            try (InputStream inputStream = new URL(imageUrl).openStream()) {
                mBuilder.setLargeIcon(BitmapFactory.decodeStream(inputStream));
            } catch (IOException e2) {
                e2.printStackTrace();
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.boneco));
            }
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // From Android O the channel, not the builder, controls sound, lights and vibration. Once
        // a channel id exists, later calls with the same id do not change its sound or vibration
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("56448", getString(R.string.nova_solicitacao_de_amizade), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getString(R.string.alguem_te_adicionou_como_amigo));
            channel.enableLights(true);
            AudioAttributes.Builder aab = new AudioAttributes.Builder();
            aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            aab.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            channel.setSound(alarmSound, aab.build());
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotifyManager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributesCompat.Builder aab = new AudioAttributesCompat.Builder();
            aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            aab.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            // This sound only takes effect below Android O, where channels do not exist.
            mBuilder.setSound(alarmSound);
        } else {
            mBuilder.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);
        }

        // Get instance of Vibrator from current Context

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The device vibrates for 500 ms at amplitude 1 as soon as this method runs, separately
        // from any vibration the channel produces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(500, 1));
        else
            v.vibrate(500);

        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        // Request code 520 is also used by showAcceptedNotification. The intents target different
        // activities, so the two PendingIntents stay distinct.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 520, new Intent(this, TelaSocitacaoAmizade.class), PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setAutoCancel(true);
        mBuilder.setLights(Color.YELLOW, 500, 3000);
        mBuilder.setContentIntent(resultPendingIntent);

        // Notification id 0 is shared with showAcceptedNotification, so a newer alert of either
        // kind replaces the older one.
        mNotifyManager.notify(0, mBuilder.build());
    }

    /**
     * Builds a conversation-style notification for one contact from the full message list, with a
     * direct reply action and a per-contact sound. msgList must hold at least one message, since
     * its last element supplies the timestamp.
     */
    public void showMessageNotification(List<Mensagens> msgList, String soundName, @NonNull Friends myContact) {
        Intent intent = new Intent(this, TelaConversa.class).putExtra("friend", myContact);

        // The Person key is the contact id, so every message added below is attributed to the same
        // sender.
        Person friend = new Person.Builder().setName(myContact.getNameToShow()).setImportant(true).setBot(false).setKey(String.valueOf(myContact.getId())).build();
        // The avatar is resolved with the same rule as the large icon below: numeric means a
        // bundled avatar, otherwise a URL download, and on failure the "boneco" drawable.
        try {
            Context context = getApplicationContext();
            IconCompat iconCompat = IconCompat.createWithResource(context, ImageUtils.getAvatarResId(context, Integer.parseInt(myContact.getFotoRight())));
            friend = friend.toBuilder().setIcon(iconCompat).build();
        } catch (NumberFormatException e) {
            try (InputStream inputStream = new URL(myContact.getFotoRight()).openStream()) {
                friend = friend.toBuilder().setIcon(IconCompat.createWithBitmap(BitmapFactory.decodeStream(inputStream))).build();
            } catch (IOException e2) {
                e2.printStackTrace();
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.boneco)).getBitmap();
                friend = friend.toBuilder().setIcon(IconCompat.createWithBitmap(bitmap)).build();
            }
        }
        String sonsName = soundName.replaceAll(" ", "_");
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent responseIntent = new Intent(getApplicationContext(), ResponderService.class).putExtra("friend", myContact);
        // Using the contact id as request code keeps each contact's reply PendingIntent separate,
        // so replies go to the right friend extra.
        PendingIntent responsePendingIntent = PendingIntent.getService(this, myContact.getId(), responseIntent, PendingIntent.FLAG_ONE_SHOT);
        Intent conversaIntent = new Intent(getApplicationContext(), TelaConversa.class);
        PendingIntent openTelaConversa = PendingIntent.getActivity(getApplicationContext(), 0, conversaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent mResultConversa = PendingIntent.getActivity(getApplicationContext(), 0, conversaIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle(friend).setConversationTitle(myContact.getNameToShow()).setGroupConversation(false);
        // Channel "1" is created further down for Android O and later. On older versions the
        // priority set here decides whether the alert pops up.
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(getApplicationContext(), "notification").setAutoCancel(true).setPriority(10).setShowWhen(true).setPriority(Notification.PRIORITY_MAX).setChannelId("1").setSmallIcon(R.drawable.ic_msn_notification).setStyle(messageStyle);
        try {
            int resID = ImageUtils.getAvatarResId(getApplicationContext(), Integer.parseInt(myContact.getFotoRight()));
            notificationCompat.setLargeIcon(BitmapFactory.decodeResource(getResources(), resID));
        } catch (NumberFormatException e) {
            try (InputStream inputStream = new URL(myContact.getFotoRight()).openStream()) {
                notificationCompat.setLargeIcon(BitmapFactory.decodeStream(inputStream));
            } catch (IOException e2) {
                e2.printStackTrace();
                notificationCompat.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.boneco));
            }
        }
        //Reply link
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The reply text is delivered to ResponderService under the RemoteInput key "reply".
            // The action is added only from Android N onward.
            RemoteInput remoteInput = new RemoteInput.Builder("reply").setLabel(getString(R.string.responder)).build();
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_send_black_24dp, getString(R.string.responder), responsePendingIntent).setAllowGeneratedReplies(true).addRemoteInput(remoteInput).build();
            notificationCompat.addAction(replyAction);
        }
        //first notification text only say: Enviou um sms
        notificationCompat.setContentText(getString(R.string.enviou_uma_mensagem));
        //Then add all messages to the style
        for (Mensagens message : msgList) {
            if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_WINK) {
                messageStyle.addMessage(getString(R.string.enviou_um_wink), message.getTime(), friend);
            } else if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_TEXTO) {
                messageStyle.addMessage(message.getMessage(), message.getTime(), friend);
            } else if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_VIDEO) {
                messageStyle.addMessage(getString(R.string.enviou_um_video), message.getTime(), friend);
            } else if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_IMAGEM) {
                messageStyle.addMessage(getString(R.string.enviou_uma_imagem), message.getTime(), friend);
            } else if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_FILE) {
                messageStyle.addMessage(getString(R.string.enviou_um_arquivo), message.getTime(), friend);
            } else if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_AUDIO) {
                messageStyle.addMessage(getString(R.string.enviou_um_audio), message.getTime(), friend);
            } else if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_VOZ_PERSONALIZADA) {
                messageStyle.addMessage(getString(R.string.enviou_uma_mensagen_de_voz), message.getTime(), friend);
            } else if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_MULTIMEDIA) {
                messageStyle.addMessage(new YoutubeContent(message.getMessage()).getMessage(), message.getTime(), friend);
            }
        }

        // The notification time is taken from the last message in the list; an empty list would
        // throw IndexOutOfBoundsException here.
        notificationCompat.setWhen(msgList.get(msgList.size() - 1).getTime());
        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + sonsName + "/");
        //If sound does not exist, roll back to the default notification sound
        if (!isRawResourceExisting(sonsName)) {
            alarmSound = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
        }

        // API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("1", "Mensagens", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setSound(alarmSound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            if (mNotifyManager != null) {
                mNotifyManager.createNotificationChannel(channel);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributesCompat.Builder aab = new AudioAttributesCompat.Builder();
            aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            aab.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
            notificationCompat.setSound(alarmSound);

        } else {
            notificationCompat.setSound(alarmSound, AudioManager.STREAM_NOTIFICATION);
        }
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.remote_view);
        // The fallback text "Mensagem" applies only when the last list entry is null.
        if (msgList.get(msgList.size() - 1) != null) {
            contentView.setCharSequence(R.id.txtMessage, "setText", msgList.get(msgList.size() - 1).getMessage());
        } else {
            contentView.setCharSequence(R.id.txtMessage, "setText", "Mensagem");
        }

        // The contact id serves as both the request code and the notification id. With
        // FLAG_UPDATE_CURRENT each contact keeps its own tap intent, and each new message updates
        // that contact's existing notification instead of adding another.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), myContact.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationCompat.setAutoCancel(true);
        notificationCompat.setContentIntent(resultPendingIntent);
        if (mNotifyManager != null) {
            mNotifyManager.notify(myContact.getId(), notificationCompat.build());
        }
    }

    /**
     * Shows the "request accepted" alert on the same channel, "56448", as friend requests; tapping
     * it opens TelaPrincipal. No sound is set on the builder, so on Android O and later any sound
     * comes from how that channel was first created.
     */
    public void showAcceptedNotification(String title, String message, String imageUrl) {

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "notification")
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(0)
                .setPriority(10)
                .setShowWhen(true)
                .setChannelId("56448")
                .setSmallIcon(R.drawable.ic_msn_notification);

        // A null or empty imageUrl leaves the notification without a large icon, whereas
        // showFriendRequestNotification falls back to "boneco" in that case.
        if (Helpers.Common.hasText(imageUrl))
            try {
                int resID = ImageUtils.getAvatarResId(getApplicationContext(), Integer.parseInt(imageUrl));
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), resID));
            } catch (NumberFormatException e) {
                try (InputStream inputStream = new URL(imageUrl).openStream()) {
                    mBuilder.setLargeIcon(BitmapFactory.decodeStream(inputStream));
                } catch (IOException e2) {
                    e2.printStackTrace();
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.boneco));
                }
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("56448", getString(R.string.nova_solicitacao_de_amizade), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getString(R.string.alguem_te_adicionou_como_amigo));
            channel.enableLights(true);
            AudioAttributes.Builder aab = new AudioAttributes.Builder();
            aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            aab.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mNotifyManager.createNotificationChannel(channel);
        }

        AudioAttributesCompat.Builder aab = new AudioAttributesCompat.Builder();
        aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        aab.setUsage(AudioAttributes.USAGE_NOTIFICATION);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 520, new Intent(this, TelaPrincipal.class), PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setLights(Color.YELLOW, 500, 3000);
        mBuilder.setContentIntent(resultPendingIntent);

        if (mNotifyManager != null) {
            // Uses id 0, the same id as the friend-request alert, so one replaces the other.
            mNotifyManager.notify(0, mBuilder.build());
        }
    }

    /**
     * Posts a "contact came online" alert on channel "231231" with a custom layout holding the
     * title, the contact's name, the avatar and a status frame. The system dismisses it
     * automatically after 10 seconds.
     */
    public void showFriendStatusNotification(String title, String message, String soundName, Intent intent, Friends myContact) {
        String sonsName = soundName.replaceAll(" ", "_");

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "notification")
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(0)
                .setPriority(10)
                .setShowWhen(true)
                .setTimeoutAfter(10000)
                .setChannelId("231231")
                .setSmallIcon(R.mipmap.ic_launcher);

        // The sound is resolved the same way as in showMessageNotification. For the default
        // "contact_online", the raw resource is used when it exists; otherwise the system sound is
        // used.
        Uri sonstatus = Uri.parse("android.resource://" + getPackageName() + "/raw/" + sonsName + "/");

        //If sound does not exist, roll back to the default notification sound
        if (!isRawResourceExisting(sonsName)) {
            sonstatus = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("231231", "ALERTAS", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getString(R.string.algum_contato_acabou_de_entrar));
            channel.enableLights(true);
            AudioAttributes.Builder aab = new AudioAttributes.Builder();
            aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            aab.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            channel.setSound(sonstatus, aab.build());
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            if (mNotifyManager != null) {
                mNotifyManager.createNotificationChannel(channel);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributesCompat.Builder aab = new AudioAttributesCompat.Builder();
            aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            aab.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            mBuilder.setSound(sonstatus);
        } else {
            mBuilder.setSound(sonstatus, AudioManager.STREAM_NOTIFICATION);
        }

        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The device vibrates directly for 500 ms, as in the friend-request alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(500, 1));
        else
            v.vibrate(500);

        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.remote_view);
        contentView.setCharSequence(R.id.txtMessage, "setText", title);
        contentView.setCharSequence(R.id.textView35, "setText", myContact.getNameToShow());
        try {
            contentView.setImageViewResource(R.id.img, ImageUtils.getAvatarResId(getApplicationContext(), Integer.parseInt(myContact.getFotoRight())));
        } catch (NumberFormatException e) {
            try (InputStream inputStream = new URL(myContact.getFotoRight()).openStream()) {
                contentView.setImageViewBitmap(R.id.img, BitmapFactory.decodeStream(inputStream));
            } catch (IOException e2) {
                e2.printStackTrace();
                contentView.setImageViewResource(R.id.img, R.drawable.boneco);
            }
        }

        // Status 0, 1 and 2 select the online, busy and away frames. Any other value, including 3,
        // draws the offline frame.
        switch (myContact.getStatus()) {
            case 0:
                contentView.setImageViewResource(R.id.frameImg, R.drawable.av_online);
                break;
            case 1:
                contentView.setImageViewResource(R.id.frameImg, R.drawable.av_ocupado);
                break;
            case 2:
                contentView.setImageViewResource(R.id.frameImg, R.drawable.av_ausente);
                break;
            default:
                contentView.setImageViewResource(R.id.frameImg, R.drawable.av_offline);
        }
        contentView.setViewPadding(R.id.viewToPadding, 10, 10, 10, 10);

        // The same RemoteViews is used for the heads-up, collapsed and expanded forms, so every
        // form looks alike.
        mBuilder.setCustomHeadsUpContentView(contentView);
        mBuilder.setCustomContentView(contentView);
        mBuilder.setCustomBigContentView(contentView);
        mBuilder.setSmallIcon(R.drawable.ic_msn_notification);


        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, myContact.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setAutoCancel(true);
        mBuilder.setLights(Color.YELLOW, 500, 3000);
        mBuilder.setContentIntent(resultPendingIntent);

        // The notification id is the contact id, the same id showMessageNotification uses, so for
        // one contact a status alert and a message alert replace each other.
        mNotifyManager.notify(myContact.getId(), mBuilder.build());
    }

    /**
     * getIdentifier returns 0 when no resource with that name and type "raw" exists in this
     * package. For example, "contact_online" yields true only if such a raw file is bundled.
     */
    public boolean isRawResourceExisting(String name) {
        Resources r = getResources();
        int resId = r.getIdentifier(name, "raw", getPackageName());
        if (resId == 0) {
            return false;
        }

        return true;
    }
}

/*
 * Shows a one-to-one chat with the friend passed in the "friend" extra. Stored messages come from
 * the Room database, and new messages and typing events come from Firebase child listeners; the
 * screen also sends text, winks, YouTube links and picked files. onCreate builds the layout,
 * onStart registers with EventBus and builds the emoji popup, onResume loads or reuses the adapter
 * and then calls attachListeners, and onPause removes the listeners and receiver and marks the
 * friend's messages read. Text, wink and YouTube messages pass through sendMessage, which writes
 * to Firebase, the adapter and the local database. The static currentFriendId holds the open
 * friend's id between onResume and onPause.
 */
package com.talretia.amsn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import app.util.Helpers;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.fxn.utility.ImageQuality;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.vanniktech.emoji.EmojiManager;
import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Adapters.MensagensAdapterMSN;
import com.talretia.amsn.Adapters.WinksAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.CustomViews.TextViewCLM;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.Entidades.YoutubeContent;
import com.talretia.amsn.Receiver.NudgeReceiver;
import com.talretia.amsn.Servicos.BaixarFiles;
import com.talretia.amsn.Servicos.EnviarAudio;
import com.talretia.amsn.Servicos.EnviarDocumentos;
import com.talretia.amsn.Servicos.EnviarVideo;
import com.talretia.amsn.Utils.ImageUtils;
import com.talretia.filepicker.activity.AudioPickActivity;
import com.talretia.filepicker.activity.NormalFilePickActivity;
import com.talretia.filepicker.activity.VideoPickActivity;

import com.vanniktech.emoji.EmojiPopup;
import com.bumptech.glide.Glide;
import app.model.MsnDecorationObserver;
import app.model.MsnDeleteContactRequest;
import app.model.core.util.FontContextWrapper;
import app.model.network.AppRetryPolicy;
import app.model.dao.FriendsDao;
import app.model.core.decoration.UnreadDecoration;
import app.model.events.FriendRemovedEvent;
import app.entity.Scene;
import app.entity.TypingEvent;
import app.entity.UserSession;

import es.dmoral.toasty.Toasty;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class TelaConversaMSN extends AppCompatActivity {
    /**
     * Set to friend's id in onResume and to -1 in onPause; the message filter in onResume's
     * background load compares each stored message against it.
     */
    public static int currentFriendId;
    /**
     * Comes from the "friend" extra in onCreate or from saved state in onRestoreInstanceState, and
     * updatedFriend replaces it when a Friends event carries the same id. Nearly every method
     * reads it without a null check.
     */
    public Friends friend;
    public UserSession currentUser;
    public EmojiPopup emojiPopup;
    public VideoView winkVideo;
    /**
     * Each is created once by attachListeners and reused across calls; onPause detaches and nulls
     * both, so the next attachListeners builds new ones.
     */
    public ChildEventListener messagesListener, userListener;
    public RecyclerView chatRecycler;
    /**
     * Null until the background load started in onResume finishes. handleIncomingMessage checks
     * for null, while descer, updatedMessage and sendMessage call it directly and so rely on that
     * load having completed.
     */
    public MensagensAdapterMSN messagesAdapter;
    /**
     * Set only when the loaded list holds at least one unread incoming message.
     */
    public RecyclerView.ItemDecoration unreadDecoration;
    public Toolbar toolbar;
    /**
     * A fresh anonymous receiver is registered in each onResume and unregistered in onPause.
     */
    public NudgeReceiver nudgeReceiver;
    public SharedPreferences preferences;
    /**
     * Filled by the loadYoutubePreview response, then read and reset to null by sendYoutubeLink.
     */
    public String youtubeThumb, youtubeTitle;
    /**
     * Created on the first onResume and kept, so the text field gets one watcher however many
     * times the activity resumes.
     */
    public TypingWatcher typingWatcher;

    /**
     * Has an empty body, so choosing opConfig in the options menu runs nothing here.
     */
    public void configuraCorFonte(View view) {
    }

    /**
     * Static bridge that userListener's onChildAdded uses to reach handleTypingStatus on this
     * instance.
     */
    public static void forwardTypingStatus(TelaConversaMSN telaConversaMSN, DataSnapshot dataSnapshot) {
        telaConversaMSN.handleTypingStatus(dataSnapshot);
    }

    /**
     * Static bridge that TypingWatcher calls with the first URL found when the field's text
     * contains a YouTube host.
     */
    public static void forwardYoutubePreview(TelaConversaMSN telaConversaMSN, String link) {
        telaConversaMSN.loadYoutubePreview(link);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The wrapping happens before any view is inflated, so every view in this activity is
        // created against the FontContextWrapper context.
        super.attachBaseContext(new FontContextWrapper(newBase));
    }

    /**
     * Handles one message child from the friend's reference. Both added and changed children come
     * here. isISent is true when the sender id differs from friend's id.
     */
    public void handleIncomingMessage(DataSnapshot snapshot) {
        boolean isISent;

        Mensagens message = snapshot.getValue(Mensagens.class);
        // A snapshot that doesn't map to Mensagens, or whose id is rejected by hasText, is deleted
        // from the server and dropped.
        if (message == null || !Helpers.Common.hasText(message.getId())) {
            snapshot.getRef().removeValue();
            return;
        }
        // Example: with friend.getId() 7, a message whose getDe() is 7 is incoming (false); one
        // from any other id, such as the current user's own, counts as sent by this side.
        isISent = message.getDe() != friend.getId();
        if (isISent) {
            // An own message delivered from the server has reached it, so it is marked sent before
            // being saved.
            message.setEnviado(true);
        }
        // An incoming message already marked seen was handled by an earlier delivery, so it is
        // neither saved nor listed again; this check is what stops the re-delivery triggered by
        // the write-back below.
        if (!isISent && message.isVisualizada()) {
            return;
        }
        if (!isISent) {
            // Only incoming messages reach this switch. The five file types go to the download
            // service with the whole message in the "mensagem" extra and are not marked seen here.
            switch (message.getTipo()) {
                // File messages are fetched by the download service
                case MensagensAdapter.MENSAGEM_DE_VIDEO:
                case MensagensAdapter.MENSAGEM_DE_AUDIO:
                case MensagensAdapter.MENSAGEM_DE_IMAGEM:
                case MensagensAdapter.MENSAGEM_DE_VOZ_PERSONALIZADA:
                case MensagensAdapter.MENSAGEM_DE_FILE:
                    Intent intent = new Intent(this, BaixarFiles.class);
                    intent.putExtra("mensagem", message);
                    startService(intent);
                    break;
                default:
                    // Marking seen writes the message back under its own id, which makes the
                    // listener deliver it again through onChildChanged; that second delivery
                    // returns at the seen check above.
                    if (!message.isVisualizada()) {
                        message.setVisualizada(true);
                        Helpers.Common.messagesRef(friend).child(message.getId()).getRef().setValue(message);
                        if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_WINK) {
                            try {
                                // The wink index travels as the message text; a text that is not a
                                // number prints the stack trace, and the message is still saved
                                // and listed.
                                playEffectVideo(Integer.parseInt(message.getMessage()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
        // Saving happens for both directions and stamps the receive time; it runs on its own
        // thread, so it can finish after the adapter add below.
        saveMessage(message);
        // Once seen, messages not sent by friend are deleted from the server. A type 43 message
        // whose video url fails hasText stays there and is also not added to the list.
        if (isISent && message.isVisualizada()) {
            if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_VIDEO && !Helpers.Common.hasText(message.toVideoMessage().getUrl())) {
                return;
            }
            // The deletion is issued on a background thread, so the message is saved locally
            // before the server copy is gone.
            removeSnapshot(snapshot);
        }
        // The adapter is still null while onResume's first load runs; a message arriving then is
        // saved locally but not listed by this call.
        if (messagesAdapter != null) {
            messagesAdapter.add(message);
        }
    }

    public final void handleTypingStatus(DataSnapshot snapshot) {
        TypingEvent event = snapshot.getValue(TypingEvent.class);
        // Only recent typing events from this friend are shown; every other event is discarded
        if (event == null) {
            snapshot.getRef().removeValue();
        } else if (event.getDe() != friend.getId() || event.getTimeSented() >= 10000) {
            snapshot.getRef().removeValue();
        } else if (event.getTipo() == 138) {
            // The digitando view shows for a true typing flag and hides for false, and the
            // consumed event is then deleted.
            findViewById(R.id.digitando).setVisibility(event.isTyping() ? View.VISIBLE : View.GONE);
            snapshot.getRef().removeValue();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the next onResume, no friend id is published as open.
        currentFriendId = -1;
        // The wink player is stopped and released and the field nulled; onResume looks the view up
        // again, and playEffectVideo needs it to be non-null.
        if (winkVideo != null) {
            winkVideo.removeCallbacks(null);
            winkVideo.stopPlayback();
            winkVideo.suspend();
            winkVideo = null;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is swallowed.
        try {
            unregisterReceiver(nudgeReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Removing the listeners stops Firebase callbacks into a paused activity; nulling them
        // makes attachListeners create new ones on the next resume.
        Query messagesQuery = Helpers.Common.messagesRef(friend);
        if (messagesListener != null) {
            messagesQuery.removeEventListener(messagesListener);
            messagesListener = null;
        }
        if (userListener != null) {
            Helpers.Common.eventsRef(currentUser.getId(), currentUser.getUid()).removeEventListener(userListener);
            userListener = null;
        }
        // The Room query runs off the main thread and marks all of the friend's stored messages
        // read when the chat is left.
        new Thread(() -> {
            Banco db = Helpers.Common.database(TelaConversaMSN.this);
            db.mensagensDao().markAsRead(friend.getId());
            db.close();
        }).start();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 101, a granted first permission reopens the image picker through
        // enviarImagem with no view; a denial or empty result shows an info toast. Other codes do
        // nothing here.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) enviarImagem(null);
            else Toasty.info(this, R.string.precisamos_permissao).show();

        }
    }

    /**
     * Stamps the receive time on the passed object and inserts it on a new thread; an insert
     * exception is printed, and the database is still closed afterwards.
     */
    public void saveMessage(Mensagens mensagem) {
        new Thread(() -> {
            Banco db = Helpers.Common.database(this);
            try {
                mensagem.setTimeReceveid(System.currentTimeMillis());
                db.mensagensDao().insert(mensagem);
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
        }).start();
    }

    /**
     * Receives Friends objects posted on EventBus, including the one the nickname sheet posts.
     * Only a friend with the same id replaces the field, and refreshHeader then redraws the name,
     * avatar, theme and menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatedFriend(Friends friend) {
        if (friend.getId() == this.friend.getId()) {
            this.friend = friend;
            refreshHeader();
        }
    }

    /**
     * A nudge is sent only while the friend's status is 0; any other status shows its name and
     * returns before anything plays or is sent. The local nudge plays first, and the server's response and errors
     * are ignored.
     */
    public void chamarAtencao(View view) {
        if (friend.getStatus() != 0) {
            Toasty.info(this, getResources().getString(Helpers.Common.statusName(friend.getStatus()))).show();
            return;
        }
        playNudge();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/chamaratencao",
                response -> {

                },
                volleyError -> {
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The form carries the current user's id, tipo 703 and the friend's id as
                // recipient.
                params.put("userId", String.valueOf(UserSession.getInstance().getId()));
                params.put("tipo", String.valueOf(703));
                params.put("para", String.valueOf(friend.getId()));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(stringRequest);

    }

    public void descer(View view) {
        // Scrolls to the last index of the adapter's list; with an empty list that index is -1.
        chatRecycler.scrollToPosition(messagesAdapter.getList().size() - 1);
    }

    public void setupRecycler() {

        chatRecycler = findViewById(R.id.rcConversa);
        // A fixed size and a null item animator mean that adds and removals redraw without
        // animation.
        chatRecycler.setHasFixedSize(true);
        chatRecycler.setNestedScrollingEnabled(false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        chatRecycler.setLayoutManager(layoutManager);
        chatRecycler.setItemAnimator(null);

        // While emojiPopup.isShowing() is true, a tap on the text field resets the toggle icon to ee_1
        // with no tint, the same state showEmoticons sets in its else branch.
        findViewById(R.id.editText).setOnClickListener(v -> {
            // emojiPopup is built in onStart, after this listener is set, so it is read only when
            // a tap happens.
            if (emojiPopup.isShowing()) {
                ImageView img = findViewById(R.id.imageView18);
                img.setImageResource(R.drawable.ee_1);
                img.setColorFilter(null);
                emojiPopup.dismiss();
            }
        });

    }


    /**
     * Tints the send and scroll buttons with the friend's scene colour. The back button is then
     * made black or white by the brightness of the scene image. A scene name that fails hasText falls
     * back to the default cover.
     */
    public void applyTheme() {

        // Both buttons are tinted before the custom check, so a custom scene still gets coloured
        // buttons.
        Scene scene = Scene.fromJson(friend.getCoverPic());
        if (!Helpers.Common.hasText(scene.getName())) {
            scene = new Scene(Scene.getDefaultCover());
        }
        FloatingActionButton butao = findViewById(R.id.fabDown);
        FloatingActionButton btnActionEnviar = findViewById(R.id.btnEnviar);
        btnActionEnviar.setBackgroundTintList(ColorStateList.valueOf(scene.getCor()));
        butao.setBackgroundTintList(ColorStateList.valueOf(scene.getCor()));
        ImageButton back = findViewById(R.id.btnBack);
        // A custom scene returns here before any image lookup, so the back button keeps whatever
        // filter it already had.
        if (scene.getName().equals("custom")) {
            return;
        }
        // The cast requires the scene's resource image to be a bitmap drawable.
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(scene.getResourceImage());

        Palette palette = Palette.from(drawable.getBitmap()).generate();
        // Example: a dominant colour with luminance 0.6 gives a black back button and one with 0.1
        // a white one. When there is no dominant swatch the white default is used, which counts as
        // light.
        int cor = palette.getDominantColor(Color.WHITE);
        // Light cover backgrounds get a black back button, dark ones a white one
        boolean isLight = cor == Color.TRANSPARENT || ColorUtils.calculateLuminance(cor) > 0.25;
        if (!isLight) {
            back.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            back.setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

    }


    /**
     * When isInvalidParaId() is true, no picker opens and Helpers.Common.showSendFailure(this, friend) is called instead.
     * Every send path in this class has the same gate. Request code 768 must match
     * onActivityResult.
     */
    public void enviarAudio(View view) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }
        Intent audio = new Intent(this, AudioPickActivity.class);
        // The extras ask the picker for a recorder and a folder list and pass the scene colour;
        // the picked list comes back under request code 768.
        audio.putExtra("IsNeedRecorder", true);
        audio.putExtra("color", Scene.fromJson(friend.getCoverPic()).getCor());
        audio.putExtra("isNeedFolderList", true);
        startActivityForResult(audio, 768);
    }

    public void enviarDocumento(View view) {

        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }
        // Request code 1024 is routed by onActivityResult to EnviarDocumentos; the suffix array is
        // passed to the picker exactly as written.
        Intent documento = new Intent(this, NormalFilePickActivity.class);
        documento.putExtra("isNeedFolderList", true);
        documento.putExtra("color", Scene.fromJson(friend.getCoverPic()).getCor());
        documento.putExtra("Suffix", new String[]{"xlsx", "xls", "doc", "dOcX", "ppt", ".pptx", "pdf", "apk"});
        startActivityForResult(documento, 1024);

    }

    public void enviarImagem(View view) {

        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }
        // Pix reports back under request code 256 with up to 31 images, and onActivityResult
        // passes them to TelaPreEnviarImagem.
        Options options = Options.init()
                .setRequestCode(256)                                           //Request code for activity results
                .setCount(31)                                                    //Number of images to restrict selection count
                .setFrontfacing(false)                                         //Front Facing camera on start
                .setImageQuality(ImageQuality.LOW)                          //Image Quality
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) //Orientation
                .setPath("/clm/images");                                       //Custom Path For media Storage
        Pix.start(this, options);

    }

    public void enviarVideos(View view) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }
        Intent arquivo = new Intent(this, VideoPickActivity.class);
        arquivo.putExtra("color", Scene.fromJson(friend.getCoverPic()).getCor());
        arquivo.putExtra("isNeedFolderList", true);
        // Request code 512 is routed by onActivityResult to the EnviarVideo service.
        startActivityForResult(arquivo, 512);
    }

    public void playNudge() {
        // The wake lock times out after 6000 ms, so it releases itself without an explicit release
        // call.
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        assert mgr != null;
        PowerManager.WakeLock wakeLock = mgr.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "clm:myapp");
        wakeLock.acquire(6000);
        // The player releases itself on completion through the method reference.
        MediaPlayer nudgePlayer = MediaPlayer.create(this, R.raw.nudge);
        assert nudgePlayer != null;
        nudgePlayer.setOnCompletionListener(MediaPlayer::release);
        nudgePlayer.start();
        vibrateDevice();
        // Each view gets its own technique and duration, so the shaking ends at different times;
        // the text field's 45000 ms shake starts 200 ms after the rest.
        YoYo.with(Techniques.Shake).duration(3600).playOn(findViewById(R.id.tela_conversa));
        YoYo.with(Techniques.Wobble).duration(3600).playOn(findViewById(R.id.rcConversa));
        new Handler().postDelayed(() -> YoYo.with(Techniques.Shake).duration(45000).playOn(findViewById(R.id.editText)), 200);
        YoYo.with(Techniques.Wobble).duration(2700).playOn(findViewById(R.id.img));
        YoYo.with(Techniques.Shake).duration(3000).playOn(findViewById(R.id.txtNome));
        YoYo.with(Techniques.Wobble).duration(2504).playOn(findViewById(R.id.barraSobreEdittext));
        YoYo.with(Techniques.Shake).duration(1600).playOn(findViewById(R.id.imageView18));
        YoYo.with(Techniques.Wobble).duration(1800).playOn(findViewById(R.id.btnWink));
        YoYo.with(Techniques.Wobble).duration(1950).playOn(findViewById(R.id.btnAtencao));
        YoYo.with(Techniques.Shake).duration(600).playOn(findViewById(R.id.imageView19));
        YoYo.with(Techniques.Wobble).duration(1600).playOn(findViewById(R.id.imgFoto));
        YoYo.with(Techniques.Wobble).duration(2220).playOn(findViewById(R.id.imageView20));
        YoYo.with(Techniques.Shake).duration(3000).playOn(findViewById(R.id.btnEnviar));


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns here, so nothing is started.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Each code matches the one its picker was started with: 256 images, 512 videos, 768
        // audio, 1024 documents. Images go to a preview screen, and the other lists go straight to
        // upload services; each intent also carries the friend.
        switch (requestCode) {
            case 256:
                Intent preEnviarImagem = new Intent(this, TelaPreEnviarImagem.class);
                preEnviarImagem.putExtra("list", data.getStringArrayListExtra(Pix.IMAGE_RESULTS));
                preEnviarImagem.putExtra("friend", friend);

                startActivity(preEnviarImagem);
                break;
            case 512:
                Intent enviarVideo = new Intent(this, EnviarVideo.class);
                enviarVideo.putExtra("list", data.getParcelableArrayListExtra("ResultPickVideo"));
                enviarVideo.putExtra("friend", friend);

                startService(enviarVideo);
                break;
            case 768:
                Intent enviarAudio = new Intent(this, EnviarAudio.class);
                enviarAudio.putExtra("list", data.getParcelableArrayListExtra("ResultPickAudio"));
                enviarAudio.putExtra("friend", friend);
                startService(enviarAudio);
                break;
            case 1024:
                Intent enviarDocumentos = new Intent(this, EnviarDocumentos.class);
                enviarDocumentos.putExtra("list", data.getParcelableArrayListExtra("ResultPickFILE"));
                enviarDocumentos.putExtra("friend", friend);
                startService(enviarDocumentos);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatedMessage(Mensagens mensagem) {
        // Delivered on the main thread by EventBus; messages whose sender is not this friend are
        // ignored, and accepted ones go straight to the adapter.
        if (mensagem.getDe() != friend.getId()) {
            return;
        }
        messagesAdapter.add(mensagem);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and above the status bar is drawn by the app in transparent; on 19 and 20 it
        // is made translucent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_tela_conversa_msn);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitle(" ");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Window w = getWindow();
        // The layout extends under the system bars, with stable insets.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Without the "friend" extra the field stays null and the notification cancel below fails
        // on friend.getId(), so callers must supply it.
        if (getIntent().hasExtra("friend"))
            friend = getIntent().getParcelableExtra("friend");
        // The notification cancelled next is the one posted under the friend's id.
        currentUser = UserSession.getInstance();
        ((NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE))).cancel(friend.getId());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setupRecycler();
        preferences = getSharedPreferences("FONTCOLOR", MODE_PRIVATE);
        // The same preference file, key and default colour are read again in sendMessage, so the
        // field shows the colour outgoing messages carry.
        int cor = preferences.getInt("COLOR", Color.parseColor("#1aa18d"));
        EditText msg = findViewById(R.id.editText);
        msg.setTextColor(cor);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tela_conversa, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.opConfig:
                // item.getActionView() is passed to configuraCorFonte, whose body is empty.
                configuraCorFonte(item.getActionView());
                break;
            case R.id.opLimparConversa:
                friend.clearConversation(this);
                break;
            case R.id.opAlterarApelido:
                // The nickname sheet: the field is prefilled with the current nickname, the
                // keyboard is forced open, and the save button takes the scene colour of the
                // current user's session.
                View bottomSheet = LayoutInflater.from(this).inflate(R.layout.alterar_apelido, null);
                BottomSheetDialog dialog = new BottomSheetDialog(this);
                dialog.setContentView(bottomSheet);
                Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.setCancelable(true);
                EditText nome = bottomSheet.findViewById(R.id.edtFraseRap);
                dialog.setOnDismissListener(d -> {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    assert inputMethodManager != null;
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_IMPLICIT_ONLY);
                });
                Scene scene = UserSession.getInstance().getScene();
                int cor = scene.getCor();
                FloatingActionButton btnSalvar = bottomSheet.findViewById(R.id.fab);
                btnSalvar.setBackgroundTintList(ColorStateList.valueOf(cor));
                // This second setOnDismissListener replaces the one set above, so only this one
                // runs when the sheet closes.
                dialog.setOnDismissListener(dialog1 -> {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    assert inputMethodManager != null;
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                });
                btnSalvar.setOnClickListener(v -> {
                    // An empty name leaves the sheet open and changes nothing.
                    if (nome.getText().toString().isEmpty()) {
                        return;
                    }
                    friend.setNickName(nome.getText().toString());
                    // The update runs off the main thread; the posted friend returns through
                    // updatedFriend to redraw the header, and the dismiss is moved to the UI
                    // thread.
                    new Thread(() -> {
                        Banco banco = Helpers.Common.database(this);
                        banco.friendsDao().update(friend);
                        banco.close();
                        EventBus.getDefault().post(friend);
                        runOnUiThread(dialog::dismiss);
                    }).start();

                });
                nome.setText(friend.getNickName());
                dialog.show();
                nome.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                break;
            case R.id.opFazerFavorito:
                // Both favourite items go through setFavoriteStatus, and onPrepareOptionsMenu
                // shows only the one that applies.
                setFavoriteStatus(true);
                break;
            case R.id.opRemoverFavorito:
                setFavoriteStatus(false);
                break;
            case R.id.opVideos:
                // These menu items use the same gated send methods as the buttons, passing a null
                // view.
                enviarVideos(null);
                break;
            case R.id.opAudios:
                enviarAudio(null);
                break;
            case R.id.opDocumentos:
                enviarDocumento(null);
                break;
            case R.id.opRemover:
                // Removal first asks for confirmation, then posts to the server with
                // AppRetryPolicy.
                AlertDialog.Builder alerta = new AlertDialog.Builder(this);
                alerta.setTitle(R.string.voce_deseja_excluir_o_contato);
                alerta.setMessage(getString(R.string.voce_tem_certeza_que_deseja_remover) + " " + friend.getName() + " ?");
                alerta.setPositiveButton(getString(R.string.sim), (dialog1, which) -> {
                    MsnDeleteContactRequest request = new MsnDeleteContactRequest(this, Request.Method.POST, "https://backend.example/deletarcontato", response -> {
                        // Only the exact response "sucesso" continues; any other successful
                        // response leaves the contact in place with no message.
                        if (response.equals("sucesso")) {
                            // Topic pushes for this friend stop; the local row is deleted off the
                            // main thread, then the success toast shows, the activity finishes and
                            // FriendRemovedEvent is posted.
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("user_" + friend.getId());
                            new Thread(() -> {
                                Banco banco = Helpers.Common.database(TelaConversaMSN.this);
                                banco.friendsDao().delete(friend);
                                banco.close();
                                runOnUiThread(() -> {
                                    Toasty.success(this, friend.getName() + " " + getString(R.string.removido)).show();
                                    finish();
                                });
                                EventBus.getDefault().post(new FriendRemovedEvent());

                            }).start();
                        }
                    }, error -> {
                        Toasty.error(this, getString(R.string.algo_deu_errado)).show();
                        error.printStackTrace();
                    });
                    request.setRetryPolicy(new AppRetryPolicy());
                    App.instance.addToRequestQueue(request);
                });
                alerta.setNegativeButton(getString(R.string.nao), null);
                alerta.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(@NotNull Bundle state) {
        super.onRestoreInstanceState(state);
        // Both values are restored only when "rcState" is present, which onSaveInstanceState
        // writes only when a layout manager exists; chatRecycler is already set by onCreate's
        // setupRecycler at this point.
        if (state.containsKey("rcState")) {
            friend = state.getParcelable("friend");
            Parcelable listState = state.getParcelable("rcState");
            Objects.requireNonNull(chatRecycler.getLayoutManager())
                    .onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Published before the load below, whose filter compares against it.
        if (friend != null) {
            currentFriendId = friend.getId();
        }
        // Looked up again on each resume, since onPause nulls it.
        winkVideo = findViewById(R.id.videoView);
        IntentFilter filter = new IntentFilter();
        // While the activity is resumed, any broadcast with this action plays the nudge.
        filter.addAction("com.talretia.chatlivemessenger.Receiver.NudgeReceiver");
        nudgeReceiver = new NudgeReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playNudge();
            }
        };
        registerReceiver(nudgeReceiver, filter);
        // Only the first resume loads from the database; later resumes keep the adapter and only
        // reattach the listeners that onPause removed.
        if (messagesAdapter == null) {
            final Banco banco = Room.databaseBuilder(this, Banco.class, "amigos").build();
            new Thread(() -> {
                // Loading by paraId, marking read and closing all happen on the worker thread
                // before the list is handed to the UI thread.
                List<Mensagens> loadedMessages = banco.mensagensDao().getByParaId(friend.getParaId());
                banco.mensagensDao().markAsRead(friend.getId());
                banco.close();
                runOnUiThread(() -> {
                    int unreads = 0;
                    // Messages whose sender and recipient both differ from currentFriendId are
                    // dropped. Example: with 3 kept incoming messages not yet seen, unreads is 3
                    // and an UnreadDecoration for 3 is added.
                    for (Iterator<Mensagens> it = loadedMessages.iterator(); it.hasNext(); ) {
                        Mensagens msg = it.next();
                        if (msg.getDe() != currentFriendId && msg.getPara() != currentFriendId) {
                            it.remove();
                            continue;
                        }
                        if (!msg.isISent() && !msg.isVisualizada()) unreads++;
                    }
                    messagesAdapter = new MensagensAdapterMSN(this, loadedMessages, friend);
                    if (unreads != 0) {
                        unreadDecoration = new UnreadDecoration(
                                getResources().getColor(R.color.title),
                                unreads);
                        chatRecycler.addItemDecoration(unreadDecoration);
                    }
                    // The adapter is set, the list scrolls to its last item, and
                    // MsnDecorationObserver is registered for later data changes.
                    chatRecycler.setAdapter(messagesAdapter);
                    chatRecycler.scrollToPosition(
                            Objects.requireNonNull(chatRecycler.getAdapter())
                                    .getItemCount() - 1);
                    Objects.requireNonNull((chatRecycler.getAdapter())).registerAdapterDataObserver(new MsnDecorationObserver(TelaConversaMSN.this));
                    // Listeners are attached only after the adapter exists, so
                    // handleIncomingMessage can add to it from the first callback.
                    attachListeners();
                });
            }).start();
        } else
            attachListeners();
        // Runs right away, before the background load completes.
        refreshHeader();
        EditText result = findViewById(R.id.editText);
        result.setImeActionLabel(getString(R.string.enviar), KeyEvent.KEYCODE_ENTER);
        // Key-down of Enter or D-pad center sends the text and consumes the key; key-up and all
        // other keys pass through.
        result.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        sendText();
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });
        final EditText editText = findViewById(R.id.editText);
        // Created once; adding a new watcher on every resume would stack watchers on the same
        // field.
        if (typingWatcher == null) editText.addTextChangedListener(typingWatcher = new TypingWatcher(this, editText));
        ViewFlipper viewFLipper = findViewById(R.id.imageView7);
        // The flipper advances every 500 ms.
        viewFLipper.setFlipInterval(500);
        viewFLipper.startFlipping();
        // The "nudge" and "TEXTEXTRA" extras stay on the intent, so they act again on every resume
        // of this instance.
        if (getIntent().hasExtra("nudge")) {
            playNudge();
        }
        if (getIntent().hasExtra("TEXTEXTRA")) {
            editText.setText(getIntent().getExtras().getString("TEXTEXTRA"));
        }
        findViewById(R.id.btnEnviar).setOnClickListener(v -> sendText());

    }

    public void removeYoutubeThumbnail(View view) {
        // Hiding the card makes sendText send the field as plain text instead of a YouTube link.
        View v = findViewById(R.id.ccYoutubeExample);
        v.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle state) {
        super.onSaveInstanceState(state);
        // With no layout manager neither key is written, and onRestoreInstanceState then restores
        // nothing.
        if (chatRecycler.getLayoutManager() == null) {
            return;
        }
        Parcelable listState = chatRecycler.getLayoutManager().onSaveInstanceState();
        state.putParcelable("rcState", listState);
        state.putParcelable("friend", friend);
    }

    public final void loadYoutubePreview(final String link) {
        // The link is appended to the oEmbed query as given. On success the response's
        // thumbnail_url and title are stored in the fields and shown in the card, which is then
        // made visible; a parse failure or request error hides the card. The card's visibility
        // decides how sendText sends.
        StringRequest request = new StringRequest(Request.Method.GET, "https://www.youtube.com/oembed?format=json&url=" + link,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        TextView preview = findViewById(R.id.txtNomeVideo);
                        TextView url = findViewById(R.id.textView54);
                        youtubeThumb = json.getString("thumbnail_url");
                        youtubeTitle = json.getString("title");
                        preview.setText(youtubeTitle);

                        url.setText(link);
                        Glide.with(this).load(youtubeThumb).centerCrop()
                                .into((ImageView) findViewById(R.id.imageView9));
                        findViewById(R.id.ccYoutubeExample).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        findViewById(R.id.ccYoutubeExample).setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                },
                error -> {
                    findViewById(R.id.ccYoutubeExample).setVisibility(View.GONE);
                });
        request.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(request);
    }

    public void removeSnapshot(DataSnapshot snapshot) {
        // The removal is issued on a new thread, so this returns before the delete starts.
        new Thread(() -> snapshot.getRef().removeValue()).start();
    }

    public void refreshHeader() {
        // Lets the header refresh be called before friend is set without failing.
        if (friend == null) {
            return;
        }
        // Rebuilds the menu so that onPrepareOptionsMenu picks the right favourite item.
        invalidateOptionsMenu();
        ((TextView) findViewById(R.id.textView31)).setText(MessageFormat.format("{0}{1}", friend.getNameToShow(), getString(R.string.esta_digitando)));
        applyTheme();
        TextViewCLM txtNomeAmigo = findViewById(R.id.txtNome);
        txtNomeAmigo.setText(friend.getNameToShow());
        txtNomeAmigo.setOnClickListener(this::visitarAmigo);
        TextViewCLM frase = findViewById(R.id.txtFrase);
        frase.setFormattedText(friend.getFrase(), Color.WHITE);
        ImageUtils.loadAvatarWithStatus(this, (ImageView) findViewById(R.id.img), friend.getFotoRight(), friend.getStatus());
        // Status 3 draws the avatar at 30% alpha; every other status draws it at full alpha.
        findViewById(R.id.img).setAlpha(friend.getStatus() == 3 ? .3f : 1f);
        LinearLayout linearLayout = findViewById(R.id.convites);
        // Status 0 hides the notice; any other status shows it with the friend's name and the
        // lowercased status name.
        if (friend.getStatus() == 0)
            linearLayout.setVisibility(View.GONE);
        else {
            linearLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtConvites)).setText(friend.getNameToShow() + " parece está " + getString(Helpers.Common.statusName(friend.getStatus())).toLowerCase() + " e pode não responder.");
        }
    }

    public void visitarAmigo(View view) {
        startActivity(new Intent(this, UserProfileActivity.class).putExtra("pessoa", friend.toPessoa()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so updatedFriend and updatedMessage fire only
        // between onStart and onStop.
        EventBus.getDefault().register(this);
        View rootView = findViewById(R.id.editText);
        EditText editText = findViewById(R.id.editText);
        EmojiManager.getInstance();
        // The popup is rebuilt on each start, with the text field as both root view and target.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(editText);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public final void attachListeners() {
        // Added and changed children both go to handleIncomingMessage, so a message updated on the
        // server, such as one marked seen, is processed again; removals and moves are ignored.
        if (messagesListener == null) {
            messagesListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    if (!dataSnapshot.exists()) {
                        return;
                    }
                    handleIncomingMessage(dataSnapshot);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    if (!dataSnapshot.exists()) {
                        return;
                    }
                    handleIncomingMessage(dataSnapshot);
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            };
        }
        // Each call adds the listener to the ref; onPause's removal keeps one registration per
        // resume.
        Helpers.Common.messagesRef(friend).addChildEventListener(messagesListener);
        if (userListener == null) {
            // For typing events only new children are handled; changed, removed and moved children
            // are ignored.
            userListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    if (!dataSnapshot.exists()) {
                        return;
                    }
                    forwardTypingStatus(TelaConversaMSN.this, dataSnapshot);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            };
        }
        // Listens on the current user's events ref, which is where the friend's sendTypingStatus
        // writes; this side's sendTypingStatus writes to the friend's ref.
        Helpers.Common.eventsRef(currentUser.getId(), currentUser.getUid()).addChildEventListener(userListener);
    }


    public void setFavoriteStatus(boolean favorite) {
        // The flag changes in memory and the menu is rebuilt immediately; the database update
        // follows on a worker thread, after which FriendRemovedEvent is posted on the UI thread.
        friend.setFavorite(favorite);
        invalidateOptionsMenu();
        new Thread(() -> {
            Banco banco = Helpers.Common.database(this);
            FriendsDao dao = banco.friendsDao();
            dao.update(friend);
            banco.close();
            runOnUiThread(() -> EventBus.getDefault().post(new FriendRemovedEvent()));
        }).start();
    }

    /**
     * The icon reflects the state before the toggle. When emojiPopup.isShowing() is false it shows the keyboard-hide
     * icon tinted with the scene colour; otherwise it shows ee_1.
     */
    public void showEmoticons(View view) {
        AppCompatImageView img = (AppCompatImageView) view;
        if (!emojiPopup.isShowing()) {

            Drawable drawable = getResources().getDrawable(R.drawable.ic_keyboard_hide_black_24dp);
            // The tint colour comes from the friend's cover scene.
            Scene scene = new Scene(friend.getCoverPic());
            drawable.setColorFilter(new PorterDuffColorFilter(scene.getCor(), PorterDuff.Mode.SRC_ATOP));
            img.setImageDrawable(drawable);
        } else {
            img.setImageResource(R.drawable.ee_1);
            img.setColorFilter(null);
        }
        emojiPopup.toggle();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two favourite items is visible, chosen by friend.isFavorite().
        if (friend.isFavorite()) {
            menu.findItem(R.id.opFazerFavorito).setVisible(false);
            menu.findItem(R.id.opRemoverFavorito).setVisible(true);
        } else {
            menu.findItem(R.id.opFazerFavorito).setVisible(true);
            menu.findItem(R.id.opRemoverFavorito).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void sendEffect(int index) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }
        // The wink index goes out as the message text; the receiving side parses it back in
        // handleIncomingMessage, and this side plays it in sendMessage's success callback.
        final Mensagens mensagem = new Mensagens();
        mensagem.setTipo(MensagensAdapter.MENSAGEM_DE_WINK);
        mensagem.setMessage(String.valueOf(index));
        sendMessage(mensagem, true);
    }

    public void sendYoutubeLink(String link) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }
        EditText editText = findViewById(R.id.editText);
        // The field is cleared, and the stored thumb and title are copied and then reset so they
        // go with one message only; if the preview response has not arrived yet, they are null in
        // the content.
        editText.getText().clear();
        YoutubeContent content = new YoutubeContent();
        content.setMessage(link);
        content.setThumb(youtubeThumb);
        content.setTitulo(youtubeTitle);
        youtubeThumb = null;
        youtubeTitle = null;
        Mensagens mensagem = new Mensagens();
        // The content's string form becomes the message text under the multimedia type.
        mensagem.setMessage(content.toString());
        mensagem.setTipo(MensagensAdapter.MENSAGEM_DE_MULTIMEDIA);
        sendMessage(mensagem, true);
    }

    /**
     * Blank or whitespace-only text sends nothing and stays in the field. While the YouTube card
     * is visible, the text goes out as a link message. The field is cleared before the
     * isInvalidParaId check, so in that case the text is dropped.
     */
    public void sendText() {
        EditText editText = findViewById(R.id.editText);
        // Surrounding spaces are removed before sending, so "  hi  " goes out as "hi".
        String txt = editText.getText().toString().trim();
        if (txt.isEmpty()) {
            return;
        }
        if (findViewById(R.id.ccYoutubeExample).getVisibility() == View.VISIBLE) {
            sendYoutubeLink(txt);
            return;
        }
        editText.getText().clear();
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }
        Mensagens mensagem = new Mensagens();
        mensagem.setMessage(txt);
        mensagem.setTipo(MensagensAdapter.MENSAGEM_DE_TEXTO);
        sendMessage(mensagem, true);
    }

    public void sendTypingStatus(boolean typing) {
        // Each call pushes a new child under the friend's events ref with tipo 138; the friend's
        // handleTypingStatus shows it and then deletes it.
        Helpers.Common.eventsRef(friend.getId(), friend.getUid()).push().setValue(new TypingEvent(typing, 138));
    }

    public void showWinks(View view) {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(getResources().getString(R.string.selecione_um_wink));
        dialog.setCancelable(true);
        View inflated = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_wink, null);
        RecyclerView rcImagens = inflated.findViewById(R.id.rcWinks);
        ImageView imgSelecionado = inflated.findViewById(R.id.imgWinkSelecionado);
        rcImagens.setHasFixedSize(true);
        // Wink choices are laid out in a four-column grid.
        rcImagens.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        WinksAdapter adapter = new WinksAdapter(this);
        rcImagens.setAdapter(adapter);
        // The adapter's onChanged signals a new selection, and the preview image is then loaded
        // from the item at getPos().
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                int pos = adapter.getPos();
                imgSelecionado.setImageResource(adapter.getList().get(pos).getDrawableRes());
            }
        });
        // Preview plays in the dialog's own video view; the send button sends the selected index
        // and closes the dialog.
        inflated.findViewById(R.id.button3).setOnClickListener(v -> playEffectOnView((VideoView) inflated.findViewById(R.id.videview_dialog), adapter.getPos()));
        inflated.findViewById(R.id.button4).setOnClickListener(v -> {
            sendEffect(adapter.getPos());
            dialog.dismiss();

        });
        dialog.setContentView(inflated);
        dialog.show();
    }

    public void playEffectOnView(VideoView videoView, int value) {

        int video = value;

        // Indices 0 to 15 each pick a raw video and a background colour for the root view; any
        // other value is kept as is and used as the resource id in the path.
        switch (value) {
            case 0:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.balao;
                break;
            case 1:
                video = R.raw.nave;
                videoView.getRootView().setBackgroundColor(Color.rgb(51, 51, 51));
                break;
            case 2:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.porco;
                break;
            case 3:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.reverencia;
                break;
            case 4:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.sapo;
                break;
            case 5:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.lampada;
                break;
            case 6:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.quebrando;
                break;
            case 7:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.beijo;
                break;
            case 8:
                videoView.getRootView().setBackgroundColor(Color.rgb(51, 51, 175));
                video = R.raw.lingua;
                break;
            case 9:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.sorvete;
                break;
            case 10:
                videoView.getRootView().setBackgroundColor(Color.rgb(133, 53, 133));
                video = R.raw.danca;
                break;
            case 11:
                videoView.getRootView().setBackgroundColor(Color.rgb(52, 93, 174));
                video = R.raw.coracao;
                break;
            case 12:
                videoView.getRootView().setBackgroundColor(Color.rgb(176, 173, 255));
                video = R.raw.mao;
                break;
            case 13:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.mulher_rindo;
                break;
            case 14:
                videoView.getRootView().setBackgroundColor(Color.rgb(52, 174, 51));
                video = R.raw.lado;
                break;
            case 15:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.fart_guy;
                break;
        }

        videoView.setVisibility(VideoView.VISIBLE);
        String path = "android.resource://" + getPackageName() + "/" + video;
        videoView.setVideoURI(Uri.parse(path));
        // Zero alpha until MEDIA_INFO_VIDEO_RENDERING_START means nothing shows before the first
        // frame, and setZOrderOnTop puts the video surface above the dialog window.
        videoView.setAlpha(0);
        videoView.setZOrderOnTop(true);
        videoView.setVisibility(VideoView.VISIBLE);
        videoView.setOnPreparedListener(mediaPlayer -> {
            videoView.setVisibility(VideoView.VISIBLE);
            videoView.start();
            mediaPlayer.setOnInfoListener((mediaPlayer1, what, extra) -> {

                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    videoView.setAlpha(1);
                    // The info listener removes itself after the first frame.
                    mediaPlayer1.setOnInfoListener(null);
                    return true;
                }
                return false;
            });
        });
        videoView.seekTo(0);
        // On completion the view is suspended and hidden, and the root background goes back to
        // white.
        videoView.setOnCompletionListener(mediaPlayer -> {
            videoView.suspend();
            videoView.setVisibility(VideoView.GONE);
            videoView.getRootView().setBackgroundColor(Color.WHITE);
        });

    }

    public void playEffectVideo(int value) {

        // Unlike playEffectOnView, an unknown index falls back to balao with the background
        // unchanged. This needs winkVideo, which onResume sets and onPause nulls.
        int video = R.raw.balao;

        switch (value) {
            case 0:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                break;
            case 1:
                video = R.raw.nave;
                winkVideo.getRootView().setBackgroundColor(Color.rgb(51, 51, 51));
                break;
            case 2:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.porco;
                break;
            case 3:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.reverencia;
                break;
            case 4:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.sapo;
                break;
            case 5:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.lampada;
                break;
            case 6:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.quebrando;
                break;
            case 7:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.beijo;
                break;
            case 8:
                winkVideo.getRootView().setBackgroundColor(Color.rgb(51, 51, 175));
                video = R.raw.lingua;
                break;
            case 9:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.sorvete;
                break;
            case 10:
                winkVideo.getRootView().setBackgroundColor(Color.rgb(133, 53, 133));
                video = R.raw.danca;
                break;
            case 11:
                winkVideo.getRootView().setBackgroundColor(Color.rgb(52, 93, 174));
                video = R.raw.coracao;
                break;
            case 12:
                winkVideo.getRootView().setBackgroundColor(Color.rgb(176, 173, 255));
                video = R.raw.mao;
                break;
            case 13:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.mulher_rindo;
                break;
            case 14:
                winkVideo.getRootView().setBackgroundColor(Color.rgb(52, 174, 51));
                video = R.raw.lado;
                break;
            case 15:
                winkVideo.getRootView().setBackgroundColor(Color.WHITE);
                video = R.raw.fart_guy;
                break;
        }

        winkVideo.setVisibility(VideoView.VISIBLE);
        String path = "android.resource://" + getPackageName() + "/" + video;
        winkVideo.setVideoURI(Uri.parse(path));
        // The video starts at 0.9 alpha and goes to full alpha once its first frame renders.
        winkVideo.setAlpha(.9f);
        winkVideo.setVisibility(VideoView.VISIBLE);
        winkVideo.setOnPreparedListener(mediaPlayer -> {
            winkVideo.setVisibility(VideoView.VISIBLE);
            winkVideo.start();
            mediaPlayer.setOnInfoListener((mediaPlayer1, what, extra) -> {

                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    winkVideo.setAlpha(1f);
                    return true;
                }
                return false;
            });
        });
        winkVideo.seekTo(0);
        // On completion the view hides, and applyTheme runs again to reapply the scene colours.
        winkVideo.setOnCompletionListener(mediaPlayer -> {
            winkVideo.suspend();
            winkVideo.setVisibility(VideoView.GONE);
            applyTheme();
        });

    }

    public void notifyMessage(Mensagens mensagem, String tipo) {

        // With null listeners the response and any error go unhandled; the form carries the type
        // text, the message's string form and the recipient id.
        final StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/notificamensagem",
                null, null) {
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

    /**
     * Decided by the length of paraId alone. For example, a 28-character paraId gives true, and
     * every send path then calls Helpers.Common.showSendFailure(this, friend) instead of sending.
     */
    public boolean isInvalidParaId() {
        return friend.getParaId().length() < 55;
    }

    public void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }

        // On API 26 and above a 5000 ms one-shot is cancelled after 1000 ms, so the device buzzes
        // for about one second; older versions vibrate for 2000 ms.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(5000, VibrationEffect.DEFAULT_AMPLITUDE));
            final Handler handler = new Handler();
            handler.postDelayed(vibrator::cancel, 1000);
        } else {
            vibrator.vibrate(2000);
        }
    }

    public void sendMessage(final Mensagens mensagem, final boolean notifytHim) {
        // The style preferences are read on every send, so a change takes effect on the next
        // message.
        int cor = preferences.getInt("COLOR", Color.parseColor("#1aa18d"));
        int fonte = preferences.getInt("FONTE", 0);
        boolean riscado = preferences.getBoolean("RISCADO", false);
        boolean sublinhado = preferences.getBoolean("SUBLINHADO", false);
        boolean italico = preferences.getBoolean("ITALICO", false);
        boolean negrito = preferences.getBoolean("NEGRITO", false);
        // Sender, recipient, paraId and timestamp are set here, and the seen and sent flags start
        // false.
        mensagem.setDe(currentUser.getId());
        mensagem.setPara(friend.getId());
        mensagem.setItalico(italico);
        mensagem.setVisualizada(false);
        mensagem.setEnviado(false);
        mensagem.setSublinhado(sublinhado);
        mensagem.setNegrito(negrito);
        mensagem.setParaId(friend.getParaId());
        mensagem.setTime(System.currentTimeMillis());
        mensagem.setColor(cor);
        mensagem.setFont(fonte);
        mensagem.setRiscado(riscado);
        // push() generates the key locally, so the id is on the message before the write, and the
        // local row, the adapter entry and the server node share it.
        DatabaseReference push = Helpers.Common.messagesRef(friend).push();
        mensagem.setId(push.getKey());
        // On success the friend is notified if asked, a wink plays locally, and the message is
        // marked sent, updated in the database and given to the adapter again. On failure it is
        // removed from the adapter and the local database, and the send failure is shown.
        push.setValue(mensagem).addOnSuccessListener(aVoid -> {
            if (notifytHim) {
                notifyMessage(mensagem, mensagem.getTipoText());
            }
            if (mensagem.getTipo() == MensagensAdapter.MENSAGEM_DE_WINK) {
                playEffectVideo(Integer.parseInt(mensagem.getMessage()));
            }
            mensagem.setEnviado(true);
            mensagem.updateOnDb(this);
            messagesAdapter.add(mensagem);
        }).addOnFailureListener(e -> {
            messagesAdapter.remove(mensagem);
            new Thread(() -> {
                Banco db = Helpers.Common.database(TelaConversaMSN.this);
                try {
                    db.mensagensDao().delete(mensagem);
                } catch (Exception er) {
                    er.printStackTrace();
                }
                db.close();
            }).start();
            Helpers.Common.showSendFailure(this, friend);
        });
        // Listed, scrolled to and saved right away, before the server answers. Because the push
        // lands under the ref messagesListener watches, the same message also comes back through
        // handleIncomingMessage as one sent by this side.
        messagesAdapter.add(mensagem);
        chatRecycler.scrollToPosition(messagesAdapter.getList().indexOf(mensagem));
        saveMessage(mensagem);
    }
}

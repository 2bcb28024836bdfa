/*
 * Runs the conversation screen with one friend: it loads stored messages from the local Room
 * database into a MensagensAdapter, then follows the friend's message path and the user's event
 * path on Firebase through two child listeners attached in onResume and removed in onPause.
 * Outgoing text, winks and YouTube links go through saveAndSend, which adds the message to the
 * list at once and writes it under a pushed key. Voice notes are uploaded to Firebase Storage
 * first; picked audio, video and documents go to services, and picked images go to a preview
 * screen. Typing state travels both ways as type-138 events, and nudges shake and vibrate the
 * screen. EventBus subscriptions, active between onStart and onStop, keep the header, the list and
 * the menu in step with changes made elsewhere.
 */
package com.talretia.amsn;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import app.util.Helpers;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiManager;
import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Adapters.WinksAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.CustomViews.TextViewCLM;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.Entidades.VoiceMessage;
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
import app.model.UnreadMessagesObserver;
import app.model.ChatScrollListener;
import app.model.ChatDecorationObserver;
import app.model.ChatDeleteContactRequest;
import app.model.core.util.FontContextWrapper;
import app.model.network.AppRetryPolicy;
import app.entity.TypingEvent;
import app.entity.Scene;
import app.entity.UserSession;
import app.entity.Wink;
import app.model.core.event.ChatClearedEvent;
import app.model.core.event.HideKeyboardEvent;
import app.model.events.FriendRemovedEvent;
import app.model.core.decoration.UnreadDecoration;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TelaConversa extends AppCompatActivity {
    /**
     * Request code for the audio picker; onActivityResult passes its result list to the
     * EnviarAudio service.
     */
    public static final int g_req_audio_results = 768;

    /**
     * Request code for the document picker; its result list goes to EnviarDocumentos.
     */
    public static final int g_req_file = 1024;
    /**
     * Request code given to Pix; the chosen image paths go to TelaPreEnviarImagem for a preview
     * before sending.
     */
    private static final int g_req_image_results = 256;
    /**
     * Request code for the video picker; its result list goes to EnviarVideo.
     */
    private static final int req_select_video_results = 512;

    /**
     * Id of the friend whose chat is in the foreground, set in onResume and reset to -1 in
     * onPause; onChatCleared and the message filter in onResume compare against it. It is static,
     * so one value is shared by every instance of the screen.
     */
    public static int currentFriendId;
    /**
     * Loaded in onResume from the "FONTCOLOR" file; saveAndSend and sendAudio read the color, font
     * and style flags from it, so it must be set before anything is sent.
     */
    public SharedPreferences prefs;
    @BindView(R.id.toolbar)
    public Toolbar toolbar;
    public MensagensAdapter adapter;
    /**
     * Set by startRecording and set back to null after every stop, cancel or failure.
     */
    public MediaRecorder recorder;
    /**
     * An anonymous receiver is created and registered in each onResume and unregistered in
     * onPause.
     */
    public NudgeReceiver nudgeReceiver;
    /**
     * Marks the unread boundary; it is added only when the first load counts at least one received
     * message not yet seen.
     */
    public RecyclerView.ItemDecoration unreadDecoration;
    public EmojiPopup emojiPopup;
    @BindView(R.id.videoView)
    public VideoView videoView;
    public Friends friend;
    public RecyclerView chatList;
    public FloatingActionButton scrollDownButton;
    public TextView unreadCountText;
    public UserSession currentUser;
    /**
     * Filled by handleYoutubeLink when a preview loads; sendYoutubeLink reads it together with
     * youtubeTitle and then clears both.
     */
    public String youtubeThumb;
    public String youtubeTitle;
    /**
     * Created and attached once; the null check in onResume keeps repeated resumes from stacking
     * several watchers on the same input.
     */
    public TypingWatcher typingWatcher;

    /**
     * Created once by attachListeners and reused; onPause detaches it from the friend's message
     * path and sets it to null.
     */
    public ChildEventListener messagesListener;
    /**
     * Listens on the current user's event path for typing events; it is detached and cleared in
     * onPause.
     */
    public ChildEventListener pendingMessagesListener;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context in a FontContextWrapper before any view of this screen is
        // inflated.
        super.attachBaseContext(new FontContextWrapper(newBase));
    }

    // Shows or hides the "typing" indicator for recent typing events sent by the friend.
    public final void handleTypingStatus(DataSnapshot snapshot) {
        TypingEvent event = snapshot.getValue(TypingEvent.class);
        if (event != null) {
            boolean isFriendMessage = event.getDe() == friend.getId();
            // Only events whose getTimeSented() is below 10000 count; the others are ignored but
            // still deleted below.
            boolean isRecentEvent = event.getTimeSented() < 10000;
            // 138 is the type sendTypingStatus writes, so only typing events pass this test.
            boolean isTypingEvent = event.getTipo() == 138;

            if (isFriendMessage && isRecentEvent && isTypingEvent) {
                if (event.isTyping()) {
                    showTyping();
                } else {
                    showFrase();
                }
            }
        }

        // Every snapshot on this path is removed, whether it was shown, ignored or unreadable, so
        // each event is read once and the path does not keep growing.
        snapshot.getRef().removeValue();
    }

    /**
     * Sends a nudge: the local screen shakes first, then a POST asks the backend to nudge the
     * friend. Both the response and the error handlers are empty, so the user gets no feedback
     * either way.
     */
    public void chamarAtencao(View view) {
        shakeScreen();

        final StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://backend.example/chamaratencao",
                response -> {},
                error -> {}) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("userId", String.valueOf(UserSession.getInstance().getId()));
                // The fields name the sender, the receiver and the request type 703.
                parameters.put("tipo", String.valueOf(703));
                parameters.put("para", String.valueOf(friend.getId()));

                return parameters;
            }
        };

        request.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(request);
    }

    /**
     * prefs is reloaded in onResume, so choices made on the settings screen apply once the user
     * comes back.
     */
    public void configuraCorFonte(View view) {
        Intent it = new Intent(TelaConversa.this, TelaConfiguracoesConversa.class);
        startActivity(it);
    }

    /**
     * Gives a short 80 ms tap. On Android O and later it starts a 5000 ms vibration and cancels it
     * after 80 ms through a Handler on the calling thread; older versions vibrate for 80 ms
     * directly. A missing vibrator service makes the call do nothing.
     */
    public void vibrate() {
        Vibrator vibrator = (Vibrator) getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator == null) return;

        long duration = 80;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(5000);

            Handler handler = new Handler();

            handler.postDelayed(vibrator::cancel, duration);
        } else {
            vibrator.vibrate(duration);
        }
    }

    /**
     * Every picker first checks the destination id. If it has fewer than 55 characters, it calls
     * Helpers.Common.showSendFailure and opens nothing. The picker is tinted with the friend's
     * scene color.
     */
    public void enviarAudio(View view) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }

        Intent intent1 = new Intent(this, AudioPickActivity.class);
        intent1.putExtra("IsNeedRecorder", true);
        intent1.putExtra("color", Scene.fromJson(friend.getCoverPic()).getCor());
        intent1.putExtra("isNeedFolderList", true);

        this.startActivityForResult(intent1, g_req_audio_results);
    }

    public void enviarDocumento(View view) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }

        Intent intent1 = new Intent(this, NormalFilePickActivity.class);
        intent1.putExtra("isNeedFolderList", true);
        intent1.putExtra("color", Scene.fromJson(friend.getCoverPic()).getCor());
        intent1.putExtra("Suffix",
                new String[]{"xlsx", "xls", "doc", "dOcX", "ppt", ".pptx", "pdf", "apk"});
        startActivityForResult(intent1, g_req_file);
    }

    public void enviarImagem(View view) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }

        // Pix returns up to 31 paths under g_req_image_results, using the back camera, low quality
        // and portrait; onActivityResult then opens TelaPreEnviarImagem instead of starting a
        // service.
        Options options = Options.init()
                .setRequestCode(g_req_image_results)
                .setCount(31)
                .setFrontfacing(false)
                .setImageQuality(ImageQuality.LOW)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setPath("/clm/images");

        Pix.start(this, options);
    }

    public void enviarVideos(View view) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }

        Intent intent1 = new Intent(TelaConversa.this, VideoPickActivity.class);
        intent1.putExtra("color", Scene.fromJson(friend.getCoverPic()).getCor());
        intent1.putExtra("isNeedFolderList", true);
        startActivityForResult(intent1, req_select_video_results);
    }

    /**
     * Parks the recording animation on frame 214 with no repeats, then hides it and cancels
     * playback; showRecordingAnimation sets the frame range and repeat again before each use.
     */
    public void hideRecordingAnimation() {
        LottieAnimationView animationView = findViewById(R.id.animationRecording);
        animationView.setRepeatCount(0);
        animationView.setMinAndMaxFrame(214, 214);
        animationView.setVisibility(View.GONE);
        animationView.cancelAnimation();
    }

    /**
     * Redraws the toolbar from the current friend: menu, theme colors, name, phrase and avatar.
     * Called from onResume and from updatedFriend when a matching Friends object arrives; a null
     * friend leaves the header as it is.
     */
    public void refreshFriendHeader() {
        if (friend == null) return;

        // Makes onPrepareOptionsMenu run again, so the favorite items follow friend.isFavorite().
        invalidateOptionsMenu();
        applyTheme();

        TextViewCLM nameView = findViewById(R.id.txtNome);
        nameView.setText(friend.getNameToShow());
        nameView.setOnClickListener(this::visitarAmigo);
        ((TextViewCLM) findViewById(R.id.txtFrase)).setTextWithColor(friend.getFrase(), Color.WHITE);

        ImageView imgFriendAvatar = findViewById(R.id.img);
        ImageUtils.loadAvatarWithStatus(this, imgFriendAvatar, friend.getFotoRight(), friend.getStatus());
        // Status 3 dims the avatar to 30% opacity; any other status shows it fully opaque.
        imgFriendAvatar.setAlpha(friend.getStatus() == 3 ? .3f : 1f);
    }

    /**
     * Prepares the RecyclerView with a vertical linear layout; the adapter itself is attached
     * later, in onResume, once the messages are loaded.
     */
    public void setupChatList() {
        unreadCountText = findViewById(R.id.txtNumbersNaoLidas);

        chatList = findViewById(R.id.rcConversa);
        chatList.setHasFixedSize(true);
        chatList.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatList.setLayoutManager(layoutManager);

        scrollDownButton = findViewById(R.id.fabDown);

        // With no item animator, adds and removes show at once without animation.
        chatList.setItemAnimator(null);

        // Tapping the input while emojiPopup.isShowing() is true resets the emoji button icon and calls
        // emojiPopup.dismiss(), the same steps as onHideKeyboard.
        findViewById(R.id.editText).setOnClickListener(v -> {
            if (emojiPopup.isShowing()) {
                ImageView imgEmoji = findViewById(R.id.imageView18);
                imgEmoji.setImageResource(R.drawable.ee_1);
                imgEmoji.setColorFilter(null);

                emojiPopup.dismiss();
            }
        });

        // Keeps the last message visible when the keyboard shrinks the list.
        chatList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a shrinking bottom edge, such as the keyboard opening, triggers the scroll; the
            // 100 ms delay lets the new layout settle before jumping to the last item.
            if (bottom < oldBottom) {
                chatList.postDelayed(()
                        -> chatList.scrollToPosition(adapter.getItemCount() - 1), 100);
            }
        });

        // The down button smooth-scrolls to the last message.
        findViewById(R.id.fabDown).setOnClickListener(v -> scrollToEnd(true));
    }

    /**
     * Plays a nudge: a bright wake lock, the nudge sound, a 6000 ms vibration, and shake or wobble
     * animations of 600 to 5600 ms on most views of the screen.
     */
    public void shakeScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "clm:myapp");
        // Acquiring with a timeout makes the lock release itself after 6000 ms.
        wl.acquire(6000);

        Handler handler = new Handler();
        MediaPlayer mp = MediaPlayer.create(this, R.raw.nudge);
        // The player releases itself when the sound ends.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();


        vibrateNudge();

        // Removing the extra keeps onResume from replaying the nudge when the screen resumes again
        // with the same intent.
        if (getIntent().hasExtra("nudge"))
            getIntent().removeExtra("nudge");


        YoYo.with(Techniques.Shake)
                .duration(5600)
                .playOn(findViewById(R.id.tela_conversa));
        YoYo.with(Techniques.Wobble)
                .duration(5600)
                .playOn(findViewById(R.id.rcConversa));
        // The input's shake starts 200 ms after the other animations.
        handler.postDelayed(
                () -> YoYo.with(Techniques.Shake).duration(4500).playOn(findViewById(R.id.editText)),
                200);
        YoYo.with(Techniques.Wobble)
                .duration(4700)
                .playOn(findViewById(R.id.img));
        YoYo.with(Techniques.Shake)
                .duration(5000)
                .playOn(findViewById(R.id.txtNome));
        YoYo.with(Techniques.Wobble)
                .duration(4504)
                .playOn(findViewById(R.id.barraSobreEdittext));
        YoYo.with(Techniques.Shake)
                .duration(3600)
                .playOn(findViewById(R.id.imageView18));
        YoYo.with(Techniques.Wobble)
                .duration(4800)
                .playOn(findViewById(R.id.btnWink));
        YoYo.with(Techniques.Wobble)
                .duration(4950)
                .playOn(findViewById(R.id.btnAtencao));
        YoYo.with(Techniques.Shake)
                .duration(600)
                .playOn(findViewById(R.id.imageView19));
        YoYo.with(Techniques.Wobble)
                .duration(3600)
                .playOn(findViewById(R.id.imgFoto));
        YoYo.with(Techniques.Wobble)
                .duration(4220)
                .playOn(findViewById(R.id.imageView20));
        YoYo.with(Techniques.Shake)
                .duration(5000)
                .playOn(findViewById(R.id.btnEnviar));
    }

    /**
     * Routes picker results. Cancelled picks end here; audio, video and document lists go to
     * upload services together with the friend, and image paths go to TelaPreEnviarImagem.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        Intent intent1;

        switch (requestCode) {
            case g_req_file:
                intent1 = new Intent(this, EnviarDocumentos.class);
                intent1.putExtra("list",
                        data.getParcelableArrayListExtra("ResultPickFILE"));
                intent1.putExtra("friend", friend);
                startService(intent1);
                break;
            case g_req_audio_results:
                intent1 = new Intent(this, EnviarAudio.class);
                intent1.putExtra("list",
                        data.getParcelableArrayListExtra("ResultPickAudio"));
                intent1.putExtra("friend", friend);
                startService(intent1);
                break;
            case g_req_image_results:
                ArrayList<String> returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
                intent1 = new Intent(this, TelaPreEnviarImagem.class);
                intent1.putExtra("list", returnValue);
                intent1.putExtra("friend", friend);
                this.startActivity(intent1);
                break;
            case req_select_video_results:
                intent1 = new Intent(this, EnviarVideo.class);
                intent1.putExtra("list",
                        data.getParcelableArrayListExtra("ResultPickVideo"));
                intent1.putExtra("friend", friend);
                startService(intent1);
                break;
            default:
                break;
        }
    }

    /**
     * Finishes this chat and brings TelaPrincipal to the front, reusing an instance already in the
     * task rather than stacking a new one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent it = new Intent(TelaConversa.this, TelaPrincipal.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(it);
        finish();
    }

    /**
     * Runs on the main thread. Events for other friends, or events arriving after onPause set
     * currentFriendId to -1, are ignored; clearAll empties the list, otherwise
     * adapter.clearNoReceived decides what is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatCleared(ChatClearedEvent event) {
        if (event.friendId == currentFriendId) {
            if (event.clearAll) {
                adapter.clear();
            } else {
                adapter.clearNoReceived();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_conversa);
        // In dark mode the root is painted black before the theme is applied.
        if (App.isDarkMode(this)) findViewById(R.id.tela_conversa).setBackgroundColor(Color.BLACK);

        // Binds the toolbar and videoView fields marked with BindView; this has to come before
        // setSupportActionBar uses the toolbar.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().hasExtra("friend"))
            friend = getIntent().getParcelableExtra("friend");

        currentUser = UserSession.getInstance();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification posted under this friend's id now that the chat is open.
        manager.cancel(friend.getId());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setupChatList();

        // Hold to record a voice message; moving the finger away cancels it.
        findViewById(R.id.imageView19).setOnTouchListener(new View.OnTouchListener() {

            // Where the finger went down, in pixels; ACTION_MOVE measures the distance from here.
            private float downX = 0;
            private float downY = 0;
            // Path returned by startRecording and handed to stopRecording on release.
            private String recordedPath;
            // Set after a successful startRecording and cleared when a move cancels the recording;
            // the UP and MOVE branches act only while it is set.
            private boolean recording;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        // Without microphone and storage permission the press only asks for them
                        // with code 200 and nothing is recorded; onRequestPermissionsResult acts
                        // only on code 101, so the user presses again after granting.
                        if (!hasAudioPermissions()) {
                            ActivityCompat.requestPermissions(
                                    TelaConversa.this,
                                    new String[]{
                                            Manifest.permission.RECORD_AUDIO,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    200
                            );

                            return true;
                        }

                        // The haptic tap and the animation come before the recorder starts, so the
                        // user gets feedback at once.
                        vibrate();
                        showRecordingAnimation();

                        // If startRecording throws, the animation is hidden, the hold-to-record hint
                        // is shown and recording stays false.
                        try {
                            recordedPath = startRecording();
                        } catch (Exception e) {
                            hideRecordingAnimation();
                            Toasty.info(TelaConversa.this,
                                    getString(R.string.toque_e_segure_para_gravar_uma_mensagem_de_voz))
                                    .show();
                            e.printStackTrace();
                            return true;
                        }

                        recording = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (recording) {
                            hideRecordingAnimation();

                            // Stops, releases and sends the recording; sendAudio drops clips
                            // shorter than one second.
                            stopRecording(recordedPath);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (recording) {
                            // The distance is in dp, so the 160 threshold is the same on every
                            // screen density.
                            float distance = computeDistance(downX, downY, event.getX(), event.getY());
                            if (distance > 160) {
                                recording = false;
                                hideRecordingAnimation();
                                // stop throws a RuntimeException when nothing valid has been
                                // recorded yet; it is ignored because the clip is discarded
                                // anyway.
                                try {
                                    recorder.stop();
                                } catch (RuntimeException ignore) {
                                }
                                recorder.release();
                                recorder = null;
                            }
                        }
                        break;
                }
                // Every event is consumed, so the view keeps receiving MOVE and UP after DOWN.
                return true;
            }
        });

        // On Android M and later, storage permission is asked for as soon as the screen is
        // created, with the same code 200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tela_conversa, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The adapter is detached from the list and set to null only when the list exists.
        if (chatList != null) {
            chatList.setAdapter(null);
            adapter = null;
        }

        super.onDestroy();
    }

    /**
     * No thread mode is given, so EventBus calls this on whichever thread posted the
     * HideKeyboardEvent.
     */
    @Subscribe
    public void onHideKeyboard(HideKeyboardEvent ignore) {
        // Resets the emoji button to its default icon and calls emojiPopup.dismiss().
        ImageView imgEmoji = findViewById(R.id.imageView18);
        imgEmoji.setImageResource(R.drawable.ee_1);
        imgEmoji.setColorFilter(null);

        emojiPopup.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.opAlterarApelido:
                // Rename sheet: edits the friend's nickname; the submit button uses the user's
                // scene color, or black in dark mode.
                View sheetView = LayoutInflater.from(this).inflate(R.layout.alterar_apelido, null);
                final BottomSheetDialog dialog = new BottomSheetDialog(this);
                dialog.setContentView(sheetView);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    dialog.setCancelable(true);

                    final EditText edtNovoNome = sheetView.findViewById(R.id.edtFraseRap);
                    dialog.setOnDismissListener(dialog1 -> {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        //noinspection ConstantConditions
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    });

                    int color = UserSession.getInstance().getScene().getCor();
                    if (App.isDarkMode(this)) color = Color.BLACK;

                    FloatingActionButton fabSubmit = sheetView.findViewById(R.id.fab);
                    fabSubmit.setBackgroundTintList(ColorStateList.valueOf(color));
                    dialog.setOnDismissListener(dialog12 -> {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        //noinspection ConstantConditions
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    });

                    fabSubmit.setOnClickListener(v -> {
                        // An empty name is ignored and the sheet stays open.
                        if (edtNovoNome.getText().toString().isEmpty()) return;

                        // The friend changes in memory at once; the database write and the
                        // EventBus post run on a worker thread, and updatedFriend then redraws the
                        // header on the main thread.
                        friend.setNickName(edtNovoNome.getText().toString());

                        new Thread(() -> {
                            Banco db = Helpers.Common.database(TelaConversa.this);
                            db.friendsDao().update(friend);
                            db.close();
                            EventBus.getDefault().post(friend);

                            // The sheet closes only after the write has finished.
                            runOnUiThread(dialog::dismiss);
                        }).start();
                    });

                    // The field starts with the current nickname.
                    edtNovoNome.setText(friend.getNickName());


                    dialog.show();
                    edtNovoNome.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard open for the focused field.
                    Objects.requireNonNull(imm).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
                }

                break;

            case R.id.opAudios:
                enviarAudio(null);
                break;

            case R.id.opBloquear:
                break;

            case R.id.opConfig:
                //noinspection deprecation
                configuraCorFonte(item.getActionView());
                break;

            case R.id.opDesBloquear:
                break;

            case R.id.opDocumentos:
                enviarDocumento(null);
                break;

            case R.id.opFazerFavorito:
                setFavorite(true);
                break;

            case R.id.opLimparConversa:
                friend.clearConversation(this);
                break;

            case R.id.opRemover:
                // Removal asks for confirmation first; only after the positive button does the
                // POST go out.
                AlertDialog.Builder builder = new AlertDialog.Builder(TelaConversa.this);
                builder.setTitle(R.string.voce_deseja_excluir_o_contato);
                builder.setMessage(getString(R.string.voce_tem_certeza_que_deseja_remover) + " "
                        + friend.getName() + " ?");

                builder.setPositiveButton(getString(R.string.sim), (dialogInterface, which) -> {
                    Request<String> request = new ChatDeleteContactRequest(TelaConversa.this,
                            Request.Method.POST,
                            "https://backend.example/deletarcontato",
                            (Response.Listener<String>) response -> {
                                // Only the exact body "sucesso" removes the contact locally; any
                                // other response leaves everything as it was.
                                if (response.equals("sucesso")) {

                                    // Stops push messages for this friend's topic.
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("user_" + friend.getId());
                                    new Thread(() -> {
                                        Banco db = Helpers.Common.database(TelaConversa.this);
                                        db.friendsDao().delete(friend);
                                        db.close();

                                        // The toast and finish run on the main thread after the
                                        // row is deleted, while FriendRemovedEvent is posted from
                                        // the worker thread.
                                        runOnUiThread(() -> {
                                            Toasty.success(TelaConversa.this,
                                                    friend.getName() + " " + getString(R.string.removido)).show();
                                            finish();
                                        });

                                        EventBus.getDefault().post(new FriendRemovedEvent());
                                    }).start();
                                }
                            },
                            error -> {
                                Toasty.error(TelaConversa.this, getString(R.string.algo_deu_errado)).show();
                                error.printStackTrace();
                            });

                    request.setRetryPolicy(new AppRetryPolicy());
                    App.instance.addToRequestQueue(request);
                });

                builder.setNegativeButton(getString(R.string.nao), null);
                builder.show();
                break;

            case R.id.opRemoverFavorito:
                setFavorite(false);
                break;

            case R.id.opVideos:
                enviarVideos(null);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onPause() {
        // Leaving the screen: video playback stops, the nudge receiver and both Firebase listeners
        // are detached, and the friend's messages are marked read in the background.
        super.onPause();
        // From here on, onChatCleared no longer matches this friend.
        currentFriendId = -1;
        if (videoView != null) {
            videoView.removeCallbacks(null);
            videoView.stopPlayback();
            videoView.suspend();
        }

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            unregisterReceiver(nudgeReceiver);
        } catch (IllegalArgumentException ignore) {

        }

        Query messagesQuery = Helpers.Common.messagesRef(friend);
        if (messagesListener != null) {
            messagesQuery.removeEventListener(messagesListener);
            // Setting it to null makes attachListeners build a fresh listener on the next resume.
            messagesListener = null;
        }

        if (pendingMessagesListener != null) {
            Helpers.Common.eventsRef(currentUser.getId(), currentUser.getUid())
                    .removeEventListener(pendingMessagesListener);
            pendingMessagesListener = null;
        }

        // The read mark is written off the main thread, as Room requires by default, on a database
        // opened and closed for this job.
        new Thread(() -> {
            Banco db = Helpers.Common.database(TelaConversa.this);
            db.mensagensDao().markAsRead(friend.getId());
            db.close();
        }).start();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two favorite items is visible, chosen by friend.isFavorite().
        menu.findItem(R.id.opFazerFavorito).setVisible(!friend.isFavorite());
        menu.findItem(R.id.opRemoverFavorito).setVisible(friend.isFavorite());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 101: on grant it reopens the image picker, on refusal it shows an info toast;
            // other codes are ignored.
            case 101:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enviarImagem(null);
                } else {
                    Toasty.info(this, R.string.precisamos_permissao).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (!savedInstanceState.containsKey("rcState")) return;

        friend = savedInstanceState.getParcelable("friend");

        Parcelable state = savedInstanceState.getParcelable("rcState");
        Objects.requireNonNull(chatList.getLayoutManager())
                .onRestoreInstanceState(state);

    }

    @Override
    public void onResume() {
        // Registers the nudge receiver, loads the styling prefs, fills or reuses the adapter,
        // attaches the Firebase listeners and wires the input.
        super.onResume();

        if (friend != null)
            currentFriendId = friend.getId();

        IntentFilter filter = new IntentFilter();
        // Any broadcast with this action shakes the screen while the chat is resumed.
        filter.addAction("com.talretia.chatlivemessenger.Receiver.NudgeReceiver");

        nudgeReceiver = new NudgeReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shakeScreen();
            }
        };

        registerReceiver(nudgeReceiver, filter);

        prefs = this.getSharedPreferences("FONTCOLOR", MODE_PRIVATE);

        // Messages are loaded only while adapter is null; later resumes reuse the list and just
        // reattach the listeners.
        if (adapter == null) {
            final Banco db = Room.databaseBuilder(
                    this,
                    Banco.class,
                    "amigos"
            ).build();

            // Loading and marking read happen on a worker thread; the list and adapter are built
            // on the main thread.
            new Thread(() -> {
                String origem = friend.getParaId();
                List<Mensagens> mensagensList = db.mensagensDao().getByParaId(origem);
                db.mensagensDao().markAsRead(friend.getId());
                db.close();

                runOnUiThread(() -> {
                    int unreadCount = 0;
                    // Messages of other chats are dropped through the iterator.
                    for (Iterator<Mensagens> it = mensagensList.iterator(); it.hasNext(); ) {
                        Mensagens message = it.next();
                        // A message stays when either its sender or its receiver is the open
                        // friend.
                        if (message.getDe() != currentFriendId && message.getPara() != currentFriendId) {
                            it.remove();
                            continue;
                        }

                        // Counts received messages not yet seen. Example: five rows, two of them
                        // from another chat, are cut to three; if one of those three is received
                        // and unseen, unreadCount is 1 and the unread decoration is added.
                        if (!message.isISent() && !message.isVisualizada()) unreadCount++;
                    }

                    adapter = new MensagensAdapter(this, mensagensList, friend.getId());
                    if (unreadCount != 0) {
                        unreadDecoration = new UnreadDecoration(
                                getResources().getColor(R.color.title),
                                unreadCount
                        );

                        chatList.addItemDecoration(unreadDecoration);
                    }

                    chatList.setAdapter(adapter);
                    adapter.registerAdapterDataObserver(new UnreadMessagesObserver(this));
                    chatList.scrollToPosition(adapter.getItemCount() - 1);
                    chatList.addOnScrollListener(new ChatScrollListener(this));
                    Objects.requireNonNull(chatList.getAdapter())
                            .registerAdapterDataObserver(new ChatDecorationObserver(this));

                    // Listeners attach only after the adapter exists, so the first child events
                    // reach the list instead of being dropped by the null check in
                    // onMessageSnapshot.
                    attachListeners();
                });
            }).start();
        } else {
            attachListeners();
        }

        refreshFriendHeader();
        // With the "ENTERENVIA" design preference, Enter or D-pad center on key down sends the
        // message instead of going into the text.
        if (getSharedPreferences("DESIGN", MODE_PRIVATE)
                .getBoolean("ENTERENVIA", false)) {
            findViewById(R.id.editText).setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    sendMessage();
                    return true;
                }
                return false;
            });
        }

        EditText edEditText = findViewById(R.id.editText);
        if (typingWatcher == null) edEditText.addTextChangedListener(typingWatcher = new TypingWatcher(this));
        // A "nudge" extra shakes the screen; shakeScreen removes the extra, so it plays only once.
        if (getIntent().hasExtra("nudge")) shakeScreen();
        // The watcher is already attached at this point, so prefilled text also sends a typing
        // event and can show a YouTube preview.
        if (getIntent().hasExtra("TEXTEXTRA")) edEditText.setText(getIntent().getExtras().getString("TEXTEXTRA"));
        findViewById(R.id.btnEnviar).setOnClickListener(v -> sendMessage());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list's scroll state and the friend together; without a layout manager neither
        // is stored, and onRestoreInstanceState then restores nothing.
        super.onSaveInstanceState(outState);

        RecyclerView.LayoutManager manager = chatList.getLayoutManager();
        if (manager == null) return;

        Parcelable state = manager.onSaveInstanceState();

        outState.putParcelable("rcState", state);
        outState.putParcelable("friend", friend);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so the EventBus handlers only run while the screen is
        // visible.
        EventBus.getDefault().register(this);

        final View mainView = findViewById(R.id.editText);
        EditText emojiEditView = findViewById(R.id.editText);
        EmojiManager.getInstance();

        // A new popup is built on each start, anchored at the input's root view and typing into
        // the same input.
        emojiPopup = EmojiPopup.Builder.fromRootView(mainView)
                .build(emojiEditView);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Replaces the phrase line with the typing text; showFrase puts the friend's phrase back.
     */
    public void showTyping() {
        TextViewCLM txtFrase = findViewById(R.id.txtFrase);
        txtFrase.setText(getString(R.string.esta_digitando));
        txtFrase.setTextColor(Color.WHITE);
    }

    public void showFrase() {
        ((TextViewCLM) findViewById(R.id.txtFrase))
                .setTextWithColor(friend.getFrase(), Color.WHITE);
    }

    /**
     * Loops frames 119 to 183 back and forth without end until hideRecordingAnimation stops it.
     */
    public void showRecordingAnimation() {
        LottieAnimationView animationView = findViewById(R.id.animationRecording);
        animationView.setMinAndMaxFrame(119, 183);
        animationView.setRepeatMode(ValueAnimator.REVERSE);
        animationView.setRepeatCount(ValueAnimator.INFINITE);
        animationView.setVisibility(View.VISIBLE);
        animationView.playAnimation();
    }

    /**
     * Hiding the card also changes sending: sendMessage only sends a YouTube message while the
     * card is visible, so the text goes out as plain text until the next edit shows the card
     * again.
     */
    public void removeYoutubeThumbnail(View view) {
        findViewById(R.id.ccYoutubeExample).setVisibility(View.GONE);
    }

    public void showEmoticons(View view) {
        AppCompatImageView imgEmoji = (AppCompatImageView) view;

        // The icon is chosen from the state before emojiPopup.toggle() runs. When emojiPopup.isShowing() is
        // false, it is the keyboard-hide icon tinted with the friend's color; otherwise it is the
        // default emoji icon.
        if (!emojiPopup.isShowing()) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_keyboard_hide_black_24dp);
            drawable.setColorFilter(new PorterDuffColorFilter(new Scene(friend.getCoverPic()).getCor(),
                    PorterDuff.Mode.SRC_ATOP));
            imgEmoji.setImageDrawable(drawable);
        } else {
            imgEmoji.setImageResource(R.drawable.ee_1);
            imgEmoji.setColorFilter(null);
        }

        emojiPopup.toggle();
    }

    /**
     * Opens a bottom sheet with the winks in a four-column grid; a preview image follows the
     * adapter's selected position, one button plays the wink inside the sheet, the other sends it
     * and closes the sheet.
     */
    public void showWinks(View view) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setContentView(R.layout.dialog_selecionar_wink);
        bottomSheetDialog.setCancelable(true);

        RecyclerView rcWinks = bottomSheetDialog.findViewById(R.id.rcWinks);

        ImageView imgWinkSelecionado = bottomSheetDialog.findViewById(R.id.imgWinkSelecionado);

        rcWinks.setHasFixedSize(true);
        rcWinks.setNestedScrollingEnabled(false);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL,
                false);
        rcWinks.setLayoutManager(layoutManager);

        final WinksAdapter adapter = new WinksAdapter(this);
        rcWinks.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // Any data change redraws the preview image from the item at adapter.getPos().
                int pos = adapter.getPos();
                imgWinkSelecionado.setImageResource(adapter.getList().get(pos).getDrawableRes());
            }
        });

        VideoView videoView = bottomSheetDialog.findViewById(R.id.videview_dialog);
        videoView.setAlpha(1.0f);
        bottomSheetDialog.findViewById(R.id.button3).setOnClickListener(v ->
                playEmoticonOn(bottomSheetDialog.findViewById(R.id.dialog),

                        videoView, adapter.getPos()));

        bottomSheetDialog.findViewById(R.id.button4).setOnClickListener(v -> {
            sendEmoticon(adapter.getPos());
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.show();
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        layoutParams.copyFrom(Objects.requireNonNull(bottomSheetDialog.getWindow()).getAttributes());
        bottomSheetDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Runs on the main thread; updates for other friends are ignored, and a matching one replaces
     * friend and redraws the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatedFriend(Friends f) {
        if (f.getId() == friend.getId()) {
            friend = f;
            refreshFriendHeader();
        }
    }

    /**
     * Adds any Mensagens posted on EventBus that was sent to or by this friend.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatedMessage(Mensagens mensagem) {
        if (mensagem.getDe() == friend.getId() || mensagem.getPara() == friend.getId())
            adapter.add(mensagem);
    }

    /**
     * Opens the friend's profile and tells it the request came from the chat.
     */
    public void visitarAmigo(View v) {
        Intent it = new Intent(this, UserProfileActivity.class)
                .putExtra("from", "telaconversa")
                .putExtra("pessoa", friend.toPessoa());
        startActivity(it);
    }

    // Fetches the title and thumbnail of a YouTube link and shows a preview of it.
    public final void handleYoutubeLink(String link) {
        // Uses the YouTube oEmbed JSON endpoint, with the link appended as the url parameter.
        final StringRequest request = new StringRequest(
                Request.Method.GET,
                "https://www.youtube.com/oembed?format=json&url=" + link,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        TextView txtNomeVideo = findViewById(R.id.txtNomeVideo);
                        TextView textView54 = findViewById(R.id.textView54);

                        // Kept for sendYoutubeLink, which reads both values when the card is
                        // visible at send time.
                        youtubeThumb = json.getString("thumbnail_url");
                        youtubeTitle = json.getString("title");

                        txtNomeVideo.setText(youtubeTitle);
                        textView54.setText(link);

                        Glide.with(this)
                                .load(youtubeThumb).centerCrop()
                                .into((ImageView) findViewById(R.id.imageView9));
                        findViewById(R.id.ccYoutubeExample).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // A response without thumbnail_url or title hides the card, as a network
                        // error does.
                        findViewById(R.id.ccYoutubeExample).setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                },
                error -> findViewById(R.id.ccYoutubeExample).setVisibility(View.GONE));

        request.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(request);
    }

    /**
     * Handles each added or changed node on the friend's message path: received messages are
     * marked seen or downloaded, seen own messages are pruned from the server, and the message
     * goes to the adapter.
     */
    public void onMessageSnapshot(@NonNull DataSnapshot snapshot) {
        Mensagens message = snapshot.getValue(Mensagens.class);
        // Unreadable nodes, and nodes whose id Helpers.Common.hasText rejects, are
        // deleted from the server and not shown.
        if (message == null || !Helpers.Common.hasText(message.getId())) {
            snapshot.getRef().removeValue();
            return;
        }

        // Anything not sent by the friend counts as ours and is marked sent.
        boolean isISent = message.getDe() != friend.getId();
        if (isISent) message.setEnviado(true);

        // A received message already seen is not shown again; this also stops the second pass
        // caused by the setValue below, which brings the same node back through onChildChanged.
        if (!isISent && message.isVisualizada()) return;

        if (!isISent) {
            switch (message.getTipo()) {
                case MensagensAdapter.MENSAGEM_DE_VIDEO:
                case MensagensAdapter.MENSAGEM_DE_AUDIO:
                case MensagensAdapter.MENSAGEM_DE_IMAGEM:
                case MensagensAdapter.MENSAGEM_DE_VOZ_PERSONALIZADA:
                case MensagensAdapter.MENSAGEM_DE_FILE:
                    // Messages carrying files are downloaded by a service.
                    Intent baixarFilesIntent = new Intent(this, BaixarFiles.class);
                    // This branch hands the whole message to the download service and does not
                    // mark it seen here.
                    baixarFilesIntent.putExtra("mensagem", message);

                    startService(baixarFilesIntent);
                    break;
                default:
                    if (!message.isVisualizada()) {
                        message.setVisualizada(true);

                        DatabaseReference ref = Helpers.Common.messagesRef(friend)
                                .child(message.getId());
                        // On the sender's device the same node arrives as an own, seen message,
                        // and the branch further down removes it from the server.
                        ref.getRef().setValue(message);

                        if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_WINK) {
                            int wink;
                            try {
                                // A non-numeric body becomes -1, and the range check plays only
                                // indexes of Wink.getAll(); for example "3" plays wink 3, while
                                // "99" is skipped when there are fewer than 100 winks.
                                wink = Integer.parseInt(message.getMessage());
                            } catch (NumberFormatException e) {
                                wink = -1;
                            }
                            if (wink >= 0 && wink < Wink.getAll().size())
                                playEmoticonAnimation(wink);
                        }
                    }
                    break;
            }
        }

        // Our own messages that the friend has seen are removed from the server. A type-43 message
        // stays while hasText rejects its video URL.
        if (isISent && message.isVisualizada()) {
            if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_VIDEO &&
                    !Helpers.Common.hasText(message.toVideoMessage().getUrl()))
                return;

            removeSnapshot(snapshot);
        }

        // Own and received messages both end here unless returned early above; nothing is added
        // while the adapter does not exist yet.
        if (adapter != null) adapter.add(message);
    }

    // Distance between two points, in dp.
    public final float computeDistance(float x1, float y1, float x2, float y2) {
        float deltaX = x1 - x2;
        float deltaY = y1 - y2;
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        float density = getResources().getDisplayMetrics().density;
        // Dividing by density turns pixels into dp: a move of 300 by 400 px is 500 px, which is
        // 250 dp at density 2 and cancels a recording since it is over 160.
        return distance / density;
    }

    /**
     * Finishes the current recording and hands its path to sendAudio; recorder must have been set
     * by startRecording. A failing stop shows the hold-to-record hint and sends nothing.
     */
    public final void stopRecording(String path) {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toasty.info(this,
                    R.string.toque_e_segure_para_gravar_uma_mensagem_de_voz).show();
            recorder.release();
            recorder = null;
            return;
        }

        // After a successful stop, as after a failed one, the recorder is released and cleared.
        recorder.release();
        recorder = null;

        sendAudio(path);
    }

    /**
     * Vibrates for 6000 ms, with a one-shot effect at default amplitude on Android O and later;
     * nothing happens without a vibrator service.
     */
    public void vibrateNudge() {
        long dur = 6000;

        Vibrator vibrator = (Vibrator) getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            if (vibrator != null) {
                vibrator.vibrate(dur);
            }
        }
    }

    /**
     * Deletes the node from a new thread, so the call returns at once.
     */
    public void removeSnapshot(final @NonNull DataSnapshot snapshot) {
        new Thread(() -> snapshot.getRef().removeValue()).start();
    }

    /**
     * Changes the flag and the menu at once, then saves the friend on a worker thread and posts
     * FriendRemovedEvent on the main thread, the same event contact removal posts.
     */
    public void setFavorite(boolean favorite) {
        friend.setFavorite(favorite);
        invalidateOptionsMenu();

        new Thread(() -> {
            final Banco db = Helpers.Common.database(TelaConversa.this);
            db.friendsDao().update(friend);
            db.close();

            runOnUiThread(() -> EventBus.getDefault().post(new FriendRemovedEvent()));
        }).start();
    }

    /**
     * Sends the input as a text message. An empty input does nothing; with the YouTube card
     * visible the text goes to sendYoutubeLink instead. Here the input is cleared before the
     * destination check runs.
     */
    public void sendMessage() {
        EditText input = findViewById(R.id.editText);
        if (input.getText().length() == 0) return;

        String msgTOSend = input.getText().toString();
        if (findViewById(R.id.ccYoutubeExample).getVisibility() == View.VISIBLE) {
            sendYoutubeLink(msgTOSend);
            return;
        }

        input.getText().clear();
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }

        Mensagens message = new Mensagens();
        message.setMessage(msgTOSend);
        message.setTipo(MensagensAdapter.MENSAGEM_DE_TEXTO);
        saveAndSend(message, true);
    }

    /**
     * Creates each listener only once but adds both to their paths on every call; onPause removes
     * them, so each resume ends with one registration per path.
     */
    public final void attachListeners() {
        // Added and changed nodes both go through onMessageSnapshot; removed and moved nodes are
        // ignored.
        if (messagesListener == null) messagesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                onMessageSnapshot(dataSnapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                onMessageSnapshot(dataSnapshot);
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

        Helpers.Common.messagesRef(friend)
                .addChildEventListener(messagesListener);

        // Typing events for the current user arrive under eventsRef with the user's id and uid.
        // sendTypingStatus writes to the friend's equivalent path.
        if (pendingMessagesListener == null) pendingMessagesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Only additions are handled; changes, removals and moves are ignored, since each
                // event node is read once on add and then deleted.
                if (dataSnapshot.exists()) {
                    handleTypingStatus(dataSnapshot);
                }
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

        Helpers.Common.eventsRef(
                currentUser.getId(),
                currentUser.getUid()
        ).addChildEventListener(pendingMessagesListener);
    }

    /**
     * Pushes a type-138 typing event under the friend's event path, where the friend's
     * handleTypingStatus reads and deletes it.
     */
    public void sendTypingStatus(boolean typing) {
        DatabaseReference ref = Helpers.Common.eventsRef(friend.getId(), friend.getUid());
        ref.push().setValue(new TypingEvent(typing, 138));
    }

    /**
     * Wraps the input text with the preview's thumbnail and title into a YoutubeContent, whose
     * string form becomes the message body with the multimedia type.
     */
    public void sendYoutubeLink(String msgTOSend) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }
        ((EditText) findViewById(R.id.editText)).getText().clear();
        YoutubeContent content = new YoutubeContent();
        content.setMessage(msgTOSend);
        content.setThumb(youtubeThumb);
        content.setTitulo(youtubeTitle);
        // Cleared so a later message cannot reuse this preview's data.
        youtubeThumb = null;
        youtubeTitle = null;

        final Mensagens message = new Mensagens();
        message.setMessage(content.toString());
        message.setTipo(MensagensAdapter.MENSAGEM_DE_MULTIMEDIA);
        saveAndSend(message, true);
    }

    /**
     * Plays wink number emoticon over the chat: the list is hidden, the window root gets a color
     * for that wink, and a raw video plays in videoView. Numbers outside 0 to 15 keep the balao
     * video and the current background.
     */
    public void playEmoticonAnimation(int emoticon) {
        chatList.setVisibility(View.INVISIBLE);
        if (videoView == null) return;

        int raw = R.raw.balao;

        switch (emoticon) {

            case 0:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                break;

            case 1:
                raw = R.raw.nave;
                videoView.getRootView().setBackgroundColor(Color.rgb(51, 51, 51));
                break;

            case 2:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.porco;
                break;

            case 3:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.reverencia;
                break;

            case 4:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.sapo;
                break;

            case 5:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.lampada;
                break;

            case 6:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.quebrando;
                break;

            case 7:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.beijo;
                break;

            case 8:
                videoView.getRootView().setBackgroundColor(Color.parseColor("#313ab4"));
                raw = R.raw.lingua;
                break;

            case 9:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.sorvete;
                break;

            case 10:
                videoView.getRootView().setBackgroundColor(Color.rgb(133, 53, 133));
                raw = R.raw.danca;
                break;

            case 11:
                videoView.getRootView().setBackgroundColor(Color.rgb(52, 93, 174));
                raw = R.raw.coracao;
                break;

            case 12:
                videoView.getRootView().setBackgroundColor(Color.rgb(176, 173, 255));
                raw = R.raw.mao;
                break;

            case 13:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.mulher_rindo;
                break;

            case 14:
                videoView.getRootView().setBackgroundColor(Color.parseColor("#2b9b2e"));
                raw = R.raw.lado;
                break;

            case 15:
                videoView.getRootView().setBackgroundColor(Color.WHITE);
                raw = R.raw.fart_guy;
                break;

            default:
                break;
        }

        videoView.setVisibility(View.VISIBLE);

        // Raw resources play through an android.resource URI built from the package name and the
        // resource id.
        String uri = "android.resource://" + getPackageName() + "/" + raw;
        videoView.setVideoURI(Uri.parse(uri));
        videoView.setAlpha(0f);

        // Puts the video surface above the window itself, so the list and toolbar cannot cover it.
        videoView.setZOrderOnTop(true);
        videoView.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(mp -> {
            videoView.setVisibility(View.VISIBLE);
            videoView.start();
            // The view stays transparent until the first frame is rendered.
            mp.setOnInfoListener((mp1, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    videoView.setAlpha(1f);
                    return true;
                }
                return false;
            });

        });

        // Starts from the beginning each time.
        videoView.seekTo(0);

        // On completion the list returns and applyTheme sets the window background again in light
        // mode; in dark mode the window is painted black here first.
        videoView.setOnCompletionListener(mp -> {
            if (App.isDarkMode(TelaConversa.this)) {
                Drawable drawable = new ColorDrawable(Color.BLACK);
                getWindow().setBackgroundDrawable(drawable);
            }

            chatList.setVisibility(View.VISIBLE);
            videoView.suspend();
            videoView.setVisibility(View.GONE);
            applyTheme();
        });
    }

    /**
     * Records AAC in a 3GPP container at 44.1 kHz and 128 kbps, to a file named with the current
     * time. When prepare or start fails, the recorder is released and the failure is thrown.
     */
    public String startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(128000);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        String pathS = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/clm/media/voices/sented/";
        File path = new File(pathS);
        File file = new File(path, "audiovoice" + System.currentTimeMillis());

        if (!path.exists())
            path.mkdirs();

        recorder.setOutputFile(file.getAbsolutePath());

        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            throw new RuntimeException(e);
        }

        // The touch listener keeps this path and later hands it to stopRecording and sendAudio.
        return file.getAbsolutePath();
    }

    /**
     * Colors the toolbar, send button and down button with the friend's scene color, or black in
     * dark mode; light mode also sets the chat background image on the window.
     */
    public void applyTheme() {
        int color = Scene.fromJson(friend.getCoverPic()).getCor();
        if (App.isDarkMode(this))
            color = Color.BLACK;
        else
            getWindow().setBackgroundDrawableResource(R.drawable.fundo_conversa);

        // The status bar uses the color darkened by 10%.
        final int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * .9f);
        int green = Math.round(Color.green(color) * .9f);
        int blue = Math.round(Color.blue(color) * .9f);

        // Each channel becomes 90% of the original, rounded: red 200, green 100 and blue 51 become
        // 180, 90 and 46, and alpha is kept.
        red = Math.min(red, 255);
        green = Math.min(green, 255);
        blue = Math.min(blue, 255);

        Scene.changeActivityColor(TelaConversa.this, Color.argb(alpha, red, green, blue));

        findViewById(R.id.toolbar).setBackgroundColor(color);
        FloatingActionButton fabDown = findViewById(R.id.fabDown);
        findViewById(R.id.btnEnviar).setBackgroundColor(color);
        ((FloatingActionButton) findViewById(R.id.btnEnviar)).setBackgroundTintList(ColorStateList.valueOf(color));
        fabDown.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Sends a recorded voice note: reads its length, shows it in the list right away, uploads the
     * file to Firebase Storage, and only after the upload writes the message and notifies the
     * backend.
     */
    public void sendAudio(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The length in ms comes from a throwaway MediaPlayer; clips under 1000 ms are dropped
        // with the hold-to-record hint.
        int duration = player.getDuration();
        player.release();
        if (duration < 1000) {
            Toasty.info(this, R.string.toque_e_segure_para_gravar_uma_mensagem_de_voz).show();
            return;
        }

        // The same 55-character destination rule as isInvalidParaId.
        if (friend.getParaId().length() < 55) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }

        VoiceMessage msg = new VoiceMessage();
        msg.setPathEnviado(path);
        msg.setDuration(duration);

        Gson gson = new Gson();

        // Built here rather than through saveAndSend, so the font and style flags are not applied;
        // only the color comes from prefs.
        final Mensagens message = new Mensagens();
        message.setDe(UserSession.getInstance().getId());
        message.setPara(friend.getId());
        message.setMessage(gson.toJson(msg));
        message.setTipo(MensagensAdapter.MENSAGEM_DE_VOZ_PERSONALIZADA);
        message.setTimeReceveid(System.currentTimeMillis());
        message.setColor(prefs.getInt("COLOR", Color.parseColor("#1aa18d")));
        message.setTime(System.currentTimeMillis());
        message.setParaId(friend.getParaId());
        final DatabaseReference ref = Helpers.Common.messagesRef(friend).push();
        message.setId(ref.getKey());
        // Inserted into the list directly, with a notify call, before any upload starts.
        adapter.getList().add(message);

        //noinspection ConstantConditions
        chatList.getAdapter().notifyItemInserted(adapter.getList().indexOf(message));

        // Stored under the destination id, with a name that ends in the current milliseconds.
        final StorageReference reference = FirebaseStorage.getInstance()
                .getReference()
                .child(message.getParaId())
                .child("voices" + System.currentTimeMillis());

        // The message is stored only after the audio file has been uploaded.
        UploadTask uploadTask = reference.putFile(Uri.fromFile(new File(path)));
        uploadTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The message keeps the storage path as its URL, written back into the JSON body.
                msg.setUrl(reference.getPath());
                message.setMessage(gson.toJson(msg));

                ref.setValue(message)
                        .addOnSuccessListener(aVoid -> {
                            message.setEnviado(true);
                            message.updateOnDb(this);

                            if (adapter != null) adapter.add(message);
                            // The backend notification uses type "sms" for voice notes.
                            notifyMessage(message, "sms");
                        });
            }
        });
    }

    /**
     * True only when both storage write and audio recording are granted.
     */
    public boolean hasAudioPermissions() {
        String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        for (String perm: perms) {
            if (ContextCompat.checkSelfPermission(this, perm)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Sends a wink by its index as text; saveAndSend parses it back to play the animation once the
     * write succeeds.
     */
    public void sendEmoticon(int id) {
        if (isInvalidParaId()) {
            Helpers.Common.showSendFailure(this, friend);
            return;
        }

        Mensagens message = new Mensagens();
        message.setTipo(MensagensAdapter.MENSAGEM_DE_WINK);
        message.setMessage(String.valueOf(id));
        saveAndSend(message, true);
    }

    /**
     * Fills in sender, receiver, times and the user's style prefs, writes the message under a
     * pushed key and adds it to the list at once. The add at the end runs before the write
     * finishes; on success the message is marked sent, stored locally and added again, on failure
     * it is removed from the list and the database.
     */
    public void saveAndSend(@NonNull Mensagens message, boolean notify) {
        int color = prefs.getInt("COLOR", Color.parseColor("#1aa18d"));
        int font = prefs.getInt("FONTE", 0);
        boolean isRiscado = prefs.getBoolean("RISCADO", false);
        boolean isSublinhado = prefs.getBoolean("SUBLINHADO", false);
        boolean isItalico = prefs.getBoolean("ITALICO", false);
        boolean isNegrito = prefs.getBoolean("NEGRITO", false);

        message.setDe(currentUser.getId());
        message.setPara(friend.getId());
        message.setItalico(isItalico);
        message.setVisualizada(false);
        message.setEnviado(false);
        message.setSublinhado(isSublinhado);
        message.setNegrito(isNegrito);
        message.setParaId(friend.getParaId());
        message.setTime(System.currentTimeMillis());
        message.setColor(color);
        message.setTimeReceveid(System.currentTimeMillis());
        message.setFont(font);
        message.setRiscado(isRiscado);

        final DatabaseReference ref = Helpers.Common.messagesRef(friend).push();
        // The push key becomes the message id, which later updates and removals use.
        message.setId(ref.getKey());

        ref.setValue(message)
                .addOnSuccessListener(aVoid -> {
                    // With notify set, the backend is told about the message with its type text.
                    if (notify) notifyMessage(message, message.getTipoText());
                    if (message.getTipo() == MensagensAdapter.MENSAGEM_DE_WINK)
                        playEmoticonAnimation(Integer.parseInt(message.getMessage()));

                    message.setEnviado(true);
                    message.updateOnDb(TelaConversa.this);

                    if (adapter != null) adapter.add(message);
                })
                .addOnFailureListener(e -> {
                    // On failure the message leaves the list and the local database, and
                    // Helpers.Common.showSendFailure runs for the friend.
                    adapter.remove(message);
                    new Thread(() -> {
                        final Banco db = Helpers.Common.database(TelaConversa.this);
                        try {
                            db.mensagensDao().delete(message);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        db.close();
                    }).start();

                    Helpers.Common.showSendFailure(TelaConversa.this, friend);
                });

        adapter.add(message);
        // Scrolls to wherever adapter.add placed the message.
        chatList.scrollToPosition(adapter.getList().indexOf(message));
    }

    // A valid destination id has at least 55 characters.
    public boolean isInvalidParaId() {
        return friend.getParaId().length() < 55;
    }

    /**
     * Uses the same wink-to-video and color table as playEmoticonAnimation, but for a given root
     * view and VideoView, as the wink sheet's preview button does.
     */
    public void playEmoticonOn(View rootView, VideoView videoView, int emoticon) {
        int raw = emoticon;

        switch (emoticon) {

            case 0:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.balao;
                break;

            case 1:
                raw = R.raw.nave;
                rootView.setBackgroundColor(Color.rgb(51, 51, 51));
                break;

            case 2:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.porco;
                break;

            case 3:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.reverencia;
                break;

            case 4:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.sapo;
                break;

            case 5:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.lampada;
                break;

            case 6:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.quebrando;
                break;

            case 7:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.beijo;
                break;

            case 8:
                rootView.setBackgroundColor(Color.parseColor("#313ab4"));
                raw = R.raw.lingua;
                break;

            case 9:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.sorvete;
                break;

            case 10:
                rootView.setBackgroundColor(Color.rgb(133, 53, 133));
                raw = R.raw.danca;
                break;

            case 11:
                rootView.setBackgroundColor(Color.rgb(52, 93, 174));
                raw = R.raw.coracao;
                break;

            case 12:
                rootView.setBackgroundColor(Color.rgb(176, 173, 255));
                raw = R.raw.mao;
                break;

            case 13:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.mulher_rindo;
                break;

            case 14:
                rootView.setBackgroundColor(Color.parseColor("#2b9b2e"));
                raw = R.raw.lado;
                break;

            case 15:
                rootView.setBackgroundColor(Color.WHITE);
                raw = R.raw.fart_guy;
                break;

            default:
                break;
        }

        videoView.setVisibility(View.VISIBLE);
        String uri = "android.resource://" + getPackageName() + "/" + raw;
        videoView.setVideoURI(Uri.parse(uri));
        videoView.setAlpha(0f);

        videoView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(mp -> {
            videoView.setVisibility(View.VISIBLE);
            videoView.start();
            mp.setOnInfoListener((mp1, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    videoView.setAlpha(1f);
                    // The info listener removes itself after the first rendered frame.
                    mp1.setOnInfoListener(null);
                    return true;
                }
                return false;
            });

        });

        videoView.seekTo(0);
        // When playback ends, the video hides and the root goes back to white.
        videoView.setOnCompletionListener(mp -> {
            videoView.suspend();
            videoView.setVisibility(View.GONE);
            rootView.setBackgroundColor(Color.WHITE);
        });
    }

    /**
     * POSTs the message to the backend to notify the receiver: the type, the message's toString as
     * data, and the receiver id. The listeners are null, so the response and errors are ignored.
     */
    public void notifyMessage(final Mensagens mensagens, final String tipo) {
        final StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://backend.example/notificamensagem",
                null,
                null) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("tipo", tipo);
                parameters.put("data", mensagens.toString());
                parameters.put("to", String.valueOf(mensagens.getPara()));

                return parameters;
            }
        };

        request.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(request);
    }

    /**
     * Scrolls to the last item of the adapter's list, smoothly when animated is true.
     */
    public void scrollToEnd(boolean animated) {
        if (animated)
            chatList.smoothScrollToPosition(adapter.getList().size() - 1);
        else
            chatList.scrollToPosition(adapter.getList().size() - 1);
    }

    // Sends typing start/stop events and shows a preview for YouTube links.
    public static class TypingWatcher implements TextWatcher {
        public final TelaConversa telaConversa;
        /**
         * True from the first edit of a burst until TypingStopTask clears it.
         */
        public boolean typing;
        /**
         * Replaced on every edit, because a cancelled Timer cannot take new tasks.
         */
        public Timer typingTimer;

        public TypingWatcher(TelaConversa conversa) {
            this.telaConversa = conversa;
            typingTimer = new Timer();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change is checked. Text containing youtu.be or youtube.com gets a preview of
            // the first entry returned by Helpers.Common.findUrls; other text hides the preview.
            if (s.toString().contains("youtu.be") || s.toString().contains("youtube.com"))
                telaConversa.handleYoutubeLink(Helpers.Common.findUrls(s.toString()).get(0));
            else telaConversa.findViewById(R.id.ccYoutubeExample).setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit cancels the pending stop and schedules another 900 ms later, and the start
            // event goes out only on the first edit of a burst. Example: edits at 0, 300 and 600
            // ms send true at 0 and false at 1500 ms.
            typingTimer.cancel();
            typingTimer = new Timer();
            int DELAY = 900;
            typingTimer.schedule(new TypingStopTask(this), DELAY);

            if (!typing) {
                typing = true;
                telaConversa.sendTypingStatus(true);
            }
        }
    }
}

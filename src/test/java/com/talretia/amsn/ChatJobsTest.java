/*
 * Robolectric tests that drive the conversation screen TelaConversa against StubBackend state, the
 * Firebase database and a Room database named "amigos". setUp signs in user 2 and then user 1, so
 * user 1 is the session the tests act as. It then clears the database root and waits until the
 * friends sync has stored friend 2, whom every test chats with. Helpers open the screen, type and
 * send, write messages as the friend into the conversation node, and read a node's children once.
 * The tests check the adapter list, Room rows, Firebase nodes and the notifications the backend
 * recorded.
 */
package com.talretia.amsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talretia.amsn.Adapters.FriendsAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;

import app.util.Helpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.entity.TypingEvent;
import app.entity.UserSession;
import stubserver.StubBackend;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatJobsTest {
    /**
     * Backend state that server threads also touch; notified() locks on it before reading the
     * notifications list.
     */
    StubBackend.State state;
    /**
     * Built with allowMainThreadQueries so assertions and waitFor lambdas can query Room on the
     * test thread; closed in tearDown.
     */
    Banco db;
    /**
     * Friend 2 as stored by the sync; its paraId and uid select the conversation and event nodes
     * the helpers use.
     */
    Friends bruno;
    ActivityController<TelaConversa> controller;
    TelaConversa tela;

    @Before
    public void setUp() {
        state = TestSupport.backend();
        TestSupport.signIn(2);
        TestSupport.signIn(1);
        // Wipes every node so that children() counts and inbox checks start empty in each test.
        FirebaseDatabase.getInstance().getReference().removeValue();
        // Robolectric decodes no media: every clip (nudge sound, recorded voice) reports 2.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        // Granted up front so the hold-to-record path in the voice tests can start the recorder.
        shadowOf(App.instance).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = Room.databaseBuilder(App.instance, Banco.class, "amigos").allowMainThreadQueries().build();
        // The server fetch is asynchronous, so the next line polls Room until row 2 exists before
        // reading it.
        Friends.getFriendsOnServer(App.instance);
        TestSupport.waitFor(() -> db.friendsDao().findById(2) != null);
        bruno = db.friendsDao().findById(2);
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never open the screen, and the lifecycle is only
        // driven down when the activity is not already destroyed.
        if (controller != null && !tela.isDestroyed()) controller.pause().stop().destroy();
        db.close();
    }

    TelaConversa open(Friends f) {
        // setup() runs create, start and resume; the friend travels as the "friend" extra, as the
        // friends list sends it.
        controller = Robolectric.buildActivity(TelaConversa.class, new Intent(App.instance, TelaConversa.class).putExtra("friend", f)).setup();
        tela = controller.get();
        // The adapter and the messages listener are set asynchronously after resume, so sends made
        // before this wait could hit null fields.
        TestSupport.waitFor(() -> tela.adapter != null && tela.messagesListener != null);
        return tela;
    }

    void type(String text) {
        ((EditText) tela.findViewById(R.id.editText)).setText(text);
    }

    /**
     * Setting the text goes through the same watchers as typing; the click then sends, and idle()
     * drains the resulting main-looper work.
     */
    void send(String text) {
        type(text);
        tela.findViewById(R.id.btnEnviar).performClick();
        TestSupport.idle();
    }

    // Bruno's side writes into the conversation node.
    Mensagens friendWrites(int tipo, String text) {
        // push() makes a fresh key and the same key becomes the message id, so server node and
        // message agree. de 2 and para 1 make it a message from the friend to the signed-in user.
        DatabaseReference ref = Helpers.Common.messagesRef(bruno).push();
        Mensagens m = new Mensagens();
        m.setId(ref.getKey());
        m.setDe(2);
        m.setPara(1);
        m.setParaId(bruno.getParaId());
        m.setTipo(tipo);
        m.setColor(0xFF3F51B5);
        m.setMessage(text);
        m.setTime(System.currentTimeMillis());
        // The write alone does not reach the screen's listener; idle() delivers the callbacks
        // before the message is returned.
        ref.setValue(m);
        TestSupport.idle();
        return m;
    }

    /**
     * Reads the node once and maps each child key to its snapshot, keeping Firebase's child order.
     * The callback runs during idle(), so the map is only filled after that call. A cancelled read
     * leaves it empty.
     */
    static Map<String, DataSnapshot> children(DatabaseReference ref) {
        Map<String, DataSnapshot> out = new LinkedHashMap<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                for (DataSnapshot c : s.getChildren()) out.put(c.getRef().getKey(), c);
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        TestSupport.idle();
        return out;
    }

    boolean notified(int to, String key, String value) {
        synchronized (state) {
            // Matches a notification whose "to" equals the user id as a string and whose field key
            // equals value. value.equals guards against a missing field.
            return state.notificacoes.stream().anyMatch(n -> n.get("to").equals("" + to) && value.equals(n.get(key)));
        }
    }

    int countTipo(int tipo) {
        // Counts the adapter entries of one tipo; the wink, voice and YouTube steps assert on
        // these counts.
        return (int) tela.adapter.getList().stream().filter(m -> m.getTipo() == tipo).count();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openFromFriendsList_sendAndReceiveText_readMarks() throws Exception {
        // A plain host activity lets the row click be captured as a started intent instead of a
        // real launch.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // One-friend list; 164 is passed through as given.
        FriendsAdapter list = new FriendsAdapter(host, 164, new ArrayList<>(Collections.singletonList(bruno)));
        FriendsAdapter.AmigoHolder row = list.onCreateViewHolder(new FrameLayout(host), 0);
        list.onBindViewHolder(row, 0);
        row.itemView.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TelaConversa.class.getName(), started.getComponent().getClassName());
        // The conversation is built from the captured intent, so the extra the list produced is
        // the one under test.
        controller = Robolectric.buildActivity(TelaConversa.class, started).setup();
        tela = controller.get();
        TestSupport.waitFor(() -> tela.adapter != null && tela.messagesListener != null);

        // An empty text must add nothing: the next line expects zero items.
        send("");
        assertEquals(0, tela.adapter.getItemCount());
        send("Oi Bruno!");
        send("Tudo bem?");
        // Both messages must be listed and flagged isEnviado, which shows the server write
        // finished.
        TestSupport.waitFor(() -> tela.adapter.getItemCount() == 2 && tela.adapter.getList().stream().allMatch(Mensagens::isEnviado));
        assertEquals(2, children(Helpers.Common.messagesRef(bruno)).size());
        // The second message's text must appear in the "data" of a notification to user 2.
        TestSupport.waitFor(() -> notified(2, "tipo", "sms") && state.notificacoes.stream().anyMatch(n -> n.get("data").contains("Tudo bem?")));
        String sentId = tela.adapter.getList().get(0).getId();
        TestSupport.waitFor(() -> db.mensagensDao().findById(sentId) != null);

        Mensagens a = friendWrites(508, "Oi Ana, tudo ótimo!");
        Mensagens b = friendWrites(508, "E você?");
        TestSupport.waitFor(() -> tela.adapter.getItemCount() == 4);
        // Message b, received while the chat is open, is flagged visualizada on the server.
        assertTrue(children(Helpers.Common.messagesRef(bruno)).get(b.getId()).getValue(Mensagens.class).isVisualizada());
        TestSupport.waitFor(() -> db.mensagensDao().findById(a.getId()) != null && db.mensagensDao().findById(b.getId()) != null);

        // Bruno marks Ana's message seen: it leaves the server.
        Mensagens mine = children(Helpers.Common.messagesRef(bruno)).get(sentId).getValue(Mensagens.class);
        // Flags Ana's own message as seen from Bruno's side. The wait below expects the screen to
        // delete the node once it sees the flag.
        mine.setVisualizada(true);
        Helpers.Common.messagesRef(bruno).child(sentId).setValue(mine);
        TestSupport.waitFor(() -> !children(Helpers.Common.messagesRef(bruno)).containsKey(sentId));

        // Leaving marks everything read in Room.
        controller.pause();
        // After pause nothing from friend 2 may remain unread in Room, and currentFriendId is
        // reset to -1.
        TestSupport.waitFor(() -> db.mensagensDao().getNaoLidas(2).isEmpty());
        assertEquals(-1, TelaConversa.currentFriendId);
    }

    @Test
    public void typingBothWays_nudge_winks_emoji_youtube() {
        open(bruno);
        // User 2's event inbox under the friend's uid, where this screen's typing events land.
        DatabaseReference brunoInbox = Helpers.Common.eventsRef(2, bruno.getUid());
        type("Ol");
        type("Olá");
        // The two edits make one burst: a start event appears, later a stop event, and the count
        // below allows only one start.
        TestSupport.waitFor(() -> children(brunoInbox).values().stream().anyMatch(s -> s.getValue(TypingEvent.class).isTyping()));
        TestSupport.waitFor(() -> children(brunoInbox).values().stream().anyMatch(s -> !s.getValue(TypingEvent.class).isTyping()));
        assertEquals(1, children(brunoInbox).values().stream().filter(s -> s.getValue(TypingEvent.class).isTyping()).count());

        // A typing event from user 2 put into user 1's own inbox must change the header text and
        // then be removed from the inbox.
        TypingEvent ev = new TypingEvent(true, 138);
        ev.de = 2;
        Helpers.Common.eventsRef(1, UserSession.getInstance().getUid()).push().setValue(ev);
        TestSupport.idle();
        assertEquals(App.instance.getString(R.string.esta_digitando), ((TextView) tela.findViewById(R.id.txtFrase)).getText().toString());
        assertTrue(children(Helpers.Common.eventsRef(1, UserSession.getInstance().getUid())).isEmpty());

        // Nudge: sent to the backend, and a received nudge broadcast shakes the screen too.
        tela.findViewById(R.id.btnAtencao).performClick();
        TestSupport.waitFor(() -> notified(2, "tipo", "nudge"));
        Vibrator vib = (Vibrator) App.instance.getSystemService(Context.VIBRATOR_SERVICE);
        // The sent nudge vibrates for 6000 ms.
        assertEquals(6000, shadowOf(vib).getMilliseconds());
        // The wake lock is captured before the broadcast; a different latest lock afterwards shows
        // the received nudge acquired its own.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        tela.sendBroadcast(new Intent("com.talretia.chatlivemessenger.Receiver.NudgeReceiver"));
        TestSupport.idle();
        assertNotSame(lock, ShadowPowerManager.getLatestWakeLock());

        // Wink picker: choose the third, preview, send; an incoming wink plays full screen.
        tela.findViewById(R.id.btnWink).performClick();
        BottomSheetDialog dialog = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        RecyclerView rc = dialog.findViewById(R.id.rcWinks);
        // Without measure and layout the RecyclerView creates no child views, and getChildAt(2)
        // would return null.
        rc.measure(0, 0);
        rc.layout(0, 0, 800, 800);
        rc.getChildAt(2).performClick();
        // button3 shows the preview video and button4 sends; the message stored is the chosen
        // index, so the third item (index 2) gives "2".
        dialog.findViewById(R.id.button3).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.videview_dialog).getVisibility());
        dialog.findViewById(R.id.button4).performClick();
        TestSupport.waitFor(() -> countTipo(256) == 1 && notified(2, "tipo", "wink"));
        assertEquals("2", tela.adapter.getList().get(0).getMessage());
        // These views are reset first, so the checks after the friend's wink prove that the
        // incoming wink switched them.
        tela.videoView.setVisibility(View.GONE);
        tela.chatList.setVisibility(View.VISIBLE);
        friendWrites(256, "5");
        TestSupport.waitFor(() -> countTipo(256) == 2);
        assertEquals(View.VISIBLE, tela.videoView.getVisibility());
        assertEquals(View.INVISIBLE, tela.chatList.getVisibility());

        // Emoji keyboard: EmojiPopup opens over the soft keyboard (none under Robolectric); the button turns to "hide".
        ImageView emoji = tela.findViewById(R.id.imageView18);
        emoji.performClick();
        // The icon switch is checked by resource id, because Robolectric shows no soft keyboard
        // for the popup.
        assertEquals(R.drawable.ic_keyboard_hide_black_24dp, shadowOf(emoji.getDrawable()).getCreatedFromResId());

        // YouTube link: oEmbed preview, then sent as tipo 845.
        type("olha https://youtu.be/dQw4w9WgXcQ");
        TestSupport.waitFor(() -> tela.findViewById(R.id.ccYoutubeExample).getVisibility() == View.VISIBLE);
        // The preview title comes from the backend's reply for this link.
        assertEquals("Vídeo dQw4w9WgXcQ", ((TextView) tela.findViewById(R.id.txtNomeVideo)).getText().toString());
        tela.findViewById(R.id.btnEnviar).performClick();
        // The YouTube entry must also be flagged isEnviado before its text is checked.
        TestSupport.waitFor(() -> countTipo(845) == 1 && tela.adapter.getList().stream().filter(m -> m.getTipo() == 845).allMatch(Mensagens::isEnviado));
        assertTrue(tela.adapter.getList().stream().filter(m -> m.getTipo() == 845).findFirst().get().getMessage().contains("Vídeo dQw4w9WgXcQ"));
    }

    /**
     * Down time and event time are the same instant; the pointer is placed at x, y with no meta
     * state.
     */
    MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void holdToRecordVoice_sendsTipo843_andDragAwayCancels() throws Exception {
        open(bruno);
        View mic = tela.findViewById(R.id.imageView19);
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
        assertNotNull(tela.recorder);
        // The shadow recorder writes no data, so four bytes are put at its output path to give the
        // send step a non-empty file.
        File audio = new File(shadowOf(tela.recorder).getOutputPath());
        Files.write(audio.toPath(), new byte[]{1, 2, 3, 4});
        // A small move near the press point keeps recording (measured from the press, not from 0,0).
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 160));
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 160));
        // The voice message shows as one tipo 843 entry that has been sent, and its message text
        // includes "voices".
        TestSupport.waitFor(() -> countTipo(843) == 1 && tela.adapter.getList().get(0).isEnviado());
        Mensagens voz = tela.adapter.getList().get(0);
        assertTrue(voz.getMessage().contains("voices"));
        assertEquals(1, children(Helpers.Common.messagesRef(bruno)).size());
        TestSupport.waitFor(() -> notified(2, "tipo", "sms"));

        // Dragging away cancels: the recorder is stopped and released, nothing is sent.
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
        assertNotNull(tela.recorder);
        // A move 450 px below the press point counts as dragging away; recorder becomes null at
        // once, before the UP.
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 600));
        assertNull(tela.recorder);
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 600));
        TestSupport.idle();
        // Still one voice entry: the cancelled recording added nothing.
        assertEquals(1, countTipo(843));
    }

    @Test
    public void voiceDurationAndNudgePlayers_areReleased() throws Exception {
        // The create listener is set before the screen opens, so every MediaPlayer it makes is
        // captured.
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open(bruno);
        View mic = tela.findViewById(R.id.imageView19);
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
        Files.write(new File(shadowOf(tela.recorder).getOutputPath()).toPath(), new byte[]{1, 2, 3, 4});
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 150));
        TestSupport.waitFor(() -> countTipo(843) == 1);
        tela.findViewById(R.id.btnAtencao).performClick();
        tela.sendBroadcast(new Intent("com.talretia.chatlivemessenger.Receiver.NudgeReceiver"));
        // The nudge sound (2.5 s here) plays to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three players are created across the voice message and the two nudges, and each must end
        // in END, the state release() leaves.
        assertEquals(3, players.size());
        for (ShadowMediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void menu_nickname_favourite_clear_appearance_remove() {
        open(bruno);
        shadowOf(tela).clickMenuItem(R.id.opAlterarApelido);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.edtFraseRap)).setText("Bruninho");
        // fab saves the nickname; both Room and the header must show "Bruninho".
        sheet.findViewById(R.id.fab).performClick();
        TestSupport.waitFor(() -> "Bruninho".equals(db.friendsDao().findById(2).getNickName())
                && ((TextView) tela.findViewById(R.id.txtNome)).getText().toString().equals("Bruninho"));

        shadowOf(tela).clickMenuItem(R.id.opFazerFavorito);
        TestSupport.waitFor(() -> db.friendsDao().findById(2).isFavorite());
        shadowOf(tela).clickMenuItem(R.id.opRemoverFavorito);
        TestSupport.waitFor(() -> !db.friendsDao().findById(2).isFavorite());

        send("Mensagem a apagar");
        friendWrites(508, "Resposta");
        TestSupport.waitFor(() -> tela.adapter.getItemCount() == 2 && db.mensagensDao().getMessagesWith(2).size() == 2);
        // Clearing empties both the adapter and friend 2's rows in Room.
        shadowOf(tela).clickMenuItem(R.id.opLimparConversa);
        TestSupport.waitFor(() -> tela.adapter.getItemCount() == 0 && db.mensagensDao().getMessagesWith(2).isEmpty());

        shadowOf(tela).clickMenuItem(R.id.opConfig);
        assertEquals(TelaConfiguracoesConversa.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());

        shadowOf(tela).clickMenuItem(R.id.opRemover);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming removal finishes the screen, deletes row 2 from Room, removes the 1–2
        // friendship on the backend and shows the name plus the "removido" text.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> tela.isFinishing() && db.friendsDao().findById(2) == null);
        assertNull(state.amizade(1, 2));
        assertEquals("Bruno Lima " + App.instance.getString(R.string.removido), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadDivider_countsEveryUnreadAndDropsOtherChats() {
        // t serves as both id suffix and time and rises by one per message. Senders 5, 2, 5, 2, 2
        // give three messages from 2 to user 1 (ids m1001, m1003, m1004) and two from 5 to user 3,
        // all under Bruno's paraId.
        long t = 1000;
        for (int de : new int[]{5, 2, 5, 2, 2}) {
            Mensagens m = new Mensagens();
            m.setId("m" + t);
            m.setDe(de);
            m.setPara(de == 5 ? 3 : 1);
            m.setParaId(bruno.getParaId());
            m.setTipo(508);
            m.setMessage("msg " + t);
            m.setTime(t++);
            db.mensagensDao().insert(m);
        }
        open(bruno);
        // Only the three from user 2 are listed, the divider counts all three as unread, and
        // opening the screen marks them read in Room.
        assertEquals(3, tela.adapter.getItemCount());
        assertEquals(3, ((app.model.core.decoration.UnreadDecoration) tela.unreadDecoration).unreadCount);
        assertTrue(db.mensagensDao().getNaoLidas(2).isEmpty());
        // A new message removes the divider.
        friendWrites(508, "nova");
        TestSupport.waitFor(() -> tela.adapter.getItemCount() == 4);
        // The first incoming message drops the unread divider, leaving no item decoration.
        assertEquals(0, tela.chatList.getItemDecorationCount());
    }

    @Test
    public void typingEvents_staleOrForeignAreIgnoredAndConsumed_watcherAddedOnce() {
        open(bruno);
        TextView frase = tela.findViewById(R.id.txtFrase);
        String before = frase.getText().toString();
        DatabaseReference inbox = Helpers.Common.eventsRef(1, UserSession.getInstance().getUid());
        TypingEvent stale = new TypingEvent(true, 138);
        stale.de = 2;
        // Pushed 20000 ms into the past; it must be ignored like the event from user 5, and both
        // must still be removed from the inbox.
        stale.time -= 20000;
        inbox.push().setValue(stale);
        TypingEvent other = new TypingEvent(true, 138);
        other.de = 5;
        inbox.push().setValue(other);
        TestSupport.idle();
        assertEquals(before, frase.getText().toString());
        assertTrue(children(inbox).isEmpty());

        // Resuming again does not add a second watcher: one start event per burst.
        controller.pause().resume();
        TestSupport.idle();
        type("a");
        DatabaseReference brunoInbox = Helpers.Common.eventsRef(2, bruno.getUid());
        assertEquals(1, children(brunoInbox).values().stream().filter(s -> s.getValue(TypingEvent.class).isTyping()).count());
    }

    @Test
    public void shortConversationKey_refusesToSend() {
        // With the short key "curta" every send path (text, wink, YouTube) must refuse: nothing is
        // listed, a failure toast shows, and "mensagens" stays empty.
        bruno.paraId = "curta";
        open(bruno);
        send("não vai");
        assertEquals(0, tela.adapter.getItemCount());
        assertEquals(App.instance.getString(R.string.falha_ao_enviar), ShadowToast.getTextOfLatestToast());
        tela.findViewById(R.id.btnWink).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button4).performClick();
        TestSupport.idle();
        type("olha https://youtu.be/dQw4w9WgXcQ");
        TestSupport.waitFor(() -> tela.findViewById(R.id.ccYoutubeExample).getVisibility() == View.VISIBLE);
        tela.findViewById(R.id.btnEnviar).performClick();
        TestSupport.idle();
        assertEquals(0, tela.adapter.getItemCount());
        assertTrue(children(FirebaseDatabase.getInstance().getReference("mensagens")).isEmpty());
    }
}

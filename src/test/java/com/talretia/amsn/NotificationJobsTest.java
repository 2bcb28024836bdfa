/*
 * Exercises the push-message service under Robolectric: each test turns alternating key/value
 * strings into a RemoteMessage, hands it to the service, then checks the effects on the Room
 * database, the shadowed NotificationManager, the default EventBus, broadcasts, started activities
 * and the stub backend. setUp signs in user 1, opens the database, registers the event collector,
 * clears the open-conversation marker and creates the service, so it must run before any push;
 * tearDown unregisters the collector and closes the database. Most effects are awaited with
 * TestSupport.waitFor polls, and where an absence is asserted a short sleep and an idle come first
 * so that late work still shows up.
 */
package com.talretia.amsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.room.Room;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.FriendsRequest;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.Servicos.Notificacao;
import com.talretia.amsn.Servicos.ResponderService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.entity.UserSession;
import app.model.events.FriendRemovedEvent;
import stubserver.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Conversation key set as paraId on the seeded contact and on every message built by msg;
     * respostaNaNotificacao reads the remote messages under this same child, so both must use one
     * value.
     */
    static final String CHAVE = "conversa_1_2_3f6c1e0a9b8d47e2a5c4b1d0e9f8a7b63c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f";

    /**
     * Records each EventBus event of the four subscribed types in arrival order; the copy-on-write
     * list lets the test thread iterate while posting threads append, and tests index it by
     * position, so the order of pushes matters.
     */
    public static class Ouvinte {
        public final List<Object> eventos = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Mensagens m) { eventos.add(m); }

        @Subscribe
        public void on(Friends f) { eventos.add(f); }

        @Subscribe
        public void on(FriendsRequest r) { eventos.add(r); }

        @Subscribe
        public void on(FriendRemovedEvent e) { eventos.add(e); }

        /**
         * True if any recorded event is an instance of c, subclasses included; false when nothing
         * was recorded.
         */
        boolean viu(Class<?> c) {
            for (Object o : eventos) if (c.isInstance(o)) return true;
            return false;
        }
    }

    Application app;
    Banco db;
    NotificationManager nm;
    StubBackend.State backend;
    Ouvinte ouvinte = new Ouvinte();
    Notificacao servico;
    /**
     * Shared by msg, which increments before use, so each test's messages get ids m1, m2, … and
     * times 1000, 2000, …; JUnit makes a new instance per test, so it restarts at 0.
     */
    int seq;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = TestSupport.backend();
        TestSupport.signIn(1);
        // Main-thread queries are allowed because the assertions call the DAOs directly on the
        // test thread.
        db = Room.databaseBuilder(app, Banco.class, "amigos").allowMainThreadQueries().build();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        EventBus.getDefault().register(ouvinte);
        // The field is static and some tests set it to 2 to mark the conversation as open, so it
        // is reset here to keep that from leaking into the next test.
        TelaConversa.currentFriendId = 0;
        servico = Robolectric.buildService(Notificacao.class).create().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(ouvinte);
        db.close();
    }

    /**
     * Inserts contact id 2 with the given status and CHAVE as paraId and returns the entity, so
     * respostaNaNotificacao can change its id and insert it again as a second contact.
     */
    Friends bruno(int status) {
        Friends f = new Friends();
        f.id = 2;
        f.name = "Bruno Lima";
        f.foto = "2";
        f.frase = "No trabalho";
        f.status = status;
        f.paraId = CHAVE;
        db.friendsDao().insert(f);
        return f;
    }

    /**
     * Pairs arguments as key, value, key, value: push("tipo","nudge","de","2") gives {tipo=nudge,
     * de=2}. A repeated key keeps its last value, and an odd count fails on the last key with an
     * index error.
     */
    void push(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        servico.onMessageReceived(new RemoteMessage(m));
    }

    /**
     * Builds a message from user 2 to user 1 in CHAVE and returns its string form for the "data"
     * field; respostaNaNotificacao parses that string back with Gson, so the test depends on
     * toString producing JSON. The first call in a test yields id "m1" and time 1000.
     */
    String msg(int tipo, String texto) {
        Mensagens m = new Mensagens();
        m.id = "m" + (++seq);
        m.de = 2;
        m.para = 1;
        m.paraId = CHAVE;
        m.tipo = tipo;
        m.message = texto;
        m.time = 1000L * seq;
        return m.toString();
    }

    /**
     * Polls until a notification with this id is posted and then reads it again; in these tests
     * the id equals the sender's contact id.
     */
    Notification esperaNotificacao(int id) {
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * Returns null for a missing extra instead of failing on toString, so assertEquals reports the
     * mismatch.
     */
    static String texto(Notification n, String key) {
        CharSequence c = n.extras.getCharSequence(key);
        return c == null ? null : c.toString();
    }

    /**
     * Two sms pushes and one wink from contact 2 must be stored and merged into one
     * messaging-style notification with id 2, which carries a reply action, the chosen sound and a
     * tap intent for the contact.
     */
    @Test
    public void smsEWink_guardadosENotificados() {
        bruno(0);
        app.getSharedPreferences("SONSCONFIG", Context.MODE_PRIVATE).edit().putString("SMS", "New alert").commit();
        String[][] chegadas = {{"sms", "508", "Oi Ana"}, {"sms", "508", "Tudo bem?"}, {"wink", "256", "beijo"}};
        for (int i = 0; i < 3; i++) {
            // k is copied into a final local so the lambda can capture it; waiting for exactly k
            // lines makes each push fully processed before the next, e.g. the third round waits
            // for 3 messages.
            int k = i + 1;
            push("tipo", chegadas[i][0], "data", msg(Integer.parseInt(chegadas[i][1]), chegadas[i][2]));
            TestSupport.waitFor(() -> {
                Notification n = shadowOf(nm).getNotification(2);
                return n != null && NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages().size() == k;
            });
        }
        assertEquals(3, db.mensagensDao().getMessagesWith(2).size());
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("1", n.getChannelId());
        List<NotificationCompat.MessagingStyle.Message> linhas = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
        assertEquals("Oi Ana", linhas.get(0).getText().toString());
        // The wink was sent with the text "beijo" but is shown as a fixed sentence, not as its
        // message body.
        assertEquals("Enviou um wink", linhas.get(2).getText().toString());
        assertEquals("reply", n.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(ResponderService.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(nm.getNotificationChannel("1").getSound().toString().endsWith("/raw/new_alert/"));
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(2, ((Friends) toque.getParcelableExtra("friend")).getId());
        // Waiting for the three events here makes the later thresholds of 4 and 5 belong to the
        // new pushes only.
        TestSupport.waitFor(() -> ouvinte.eventos.size() >= 3);

        // chave por contato desligada: guardada, sem notificacao
        nm.cancelAll();
        // With EXIBIRWINKS off in this preferences file, the next wink must still be stored and
        // posted as an event but must not produce a notification.
        app.getSharedPreferences("NOTIFICPESSOA2", Context.MODE_PRIVATE).edit().putBoolean("EXIBIRWINKS", false).commit();
        push("tipo", "wink", "data", msg(256, "balao"));
        TestSupport.waitFor(() -> db.mensagensDao().getMessagesWith(2).size() == 4 && ouvinte.eventos.size() >= 4);
        // The sleep gives a late notification time to appear before its absence is asserted.
        sleep(300);
        assertNull(shadowOf(nm).getNotification(2));

        // conversa aberta: sem notificacao, mas a tela recebe o sms pelo evento
        TelaConversa.currentFriendId = 2;
        push("tipo", "sms", "data", msg(508, "Estou vendo"));
        TestSupport.waitFor(() -> ouvinte.eventos.size() >= 5);
        // Index 4 is the fifth event: three from the first phase, one from the silenced wink, then
        // this sms.
        assertEquals("Estou vendo", ((Mensagens) ouvinte.eventos.get(4)).message);
        assertNull(shadowOf(nm).getNotification(2));
    }

    /**
     * A nudge from contact 2 must send the nudge broadcast and start the conversation screen with
     * the contact and the nudge flag; with that conversation open, only the broadcast is expected.
     */
    @Test
    public void nudge_broadcastComRemetenteEAbreConversa() {
        bruno(0);
        List<Intent> recebidos = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recebidos.add(intent);
            }
        }, new IntentFilter("com.talretia.chatlivemessenger.Receiver.NudgeReceiver"));
        push("tipo", "nudge", "de", "2");
        TestSupport.waitFor(() -> !recebidos.isEmpty());
        // One-element array so the lambda can keep the intent it polls; getNextStartedActivity
        // removes the intent it returns, so it must be stored on the first non-null result.
        Intent[] aberta = new Intent[1];
        TestSupport.waitFor(() -> (aberta[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(TelaConversa.class.getName(), aberta[0].getComponent().getClassName());
        assertEquals(2, ((Friends) aberta[0].getParcelableExtra("friend")).getId());
        assertTrue(aberta[0].getBooleanExtra("nudge", false));

        // conversa ja aberta: so o broadcast
        TelaConversa.currentFriendId = 2;
        push("tipo", "nudge", "de", "2");
        TestSupport.waitFor(() -> recebidos.size() == 2);
        // Sleep and then idle the main looper, so any queued activity start has run before the
        // null check below.
        sleep(300);
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void solicitacaoEAceite_amigosAtualizadosENotificacao() {
        // The notification is read without waiting, so this test relies on the request
        // notification being posted before onMessageReceived returns.
        push("tipo", "adicionar_contato", "nome", "Carla Mendes", "foto", "7");
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Nova solicitação de amizade", texto(n, Notification.EXTRA_TITLE));
        assertEquals("Carla Mendes " + app.getString(R.string.quer_ser_seu_amigo_no_clm), texto(n, Notification.EXTRA_TEXT));
        assertEquals("56448", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("56448"));
        assertEquals(TelaSocitacaoAmizade.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ouvinte.viu(FriendsRequest.class));
        // a lista de amigos vem do servidor para o Room
        TestSupport.waitFor(() -> db.friendsDao().getById(2) != null);
        // After the friend list sync the service is expected to have subscribed to the topic of
        // the new friend, id 2.
        assertTrue(FirebaseMessaging.topics.contains("user_friends_2"));

        // The acceptance uses notification id 0 again, so it replaces the request notification.
        push("tipo", "aceitou_solicitacao", "nome", "Bruno Lima", "foto", "2");
        n = shadowOf(nm).getNotification(0);
        assertEquals("Bruno Lima aceitou sua solicitação de amizade", texto(n, Notification.EXTRA_TITLE));
        assertEquals("Diga oi!", texto(n, Notification.EXTRA_TEXT));
        assertEquals("56448", n.getChannelId());
        assertEquals(TelaPrincipal.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void statusMudanca_guardaENotificaComSomEscolhido() {
        // Contact starts at status 3; the change to 0 must alert, while the later change from 0 to
        // 2 only updates the row.
        bruno(3);
        app.getSharedPreferences("SONSCONFIG", Context.MODE_PRIVATE).edit().putString("CONTACTONLINE", "New email").commit();
        push("tipo", "status_mudanca", "id", "2", "newStatus", "0");
        Notification n = esperaNotificacao(2);
        assertEquals("231231", n.getChannelId());
        assertEquals("Acabou de entrar", texto(n, Notification.EXTRA_TITLE));
        // A non-null contentView means the status alert is expected to use a custom layout.
        assertNotNull(n.contentView);
        assertTrue(nm.getNotificationChannel("231231").getSound().toString().endsWith("/raw/new_email/"));
        assertEquals(2, ((Friends) shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("friend")).getId());
        TestSupport.waitFor(() -> db.friendsDao().getById(2).status == 0);

        // online -> ausente: guardado, sem alerta
        nm.cancelAll();
        push("tipo", "status_mudanca", "id", "2", "newStatus", "2");
        TestSupport.waitFor(() -> db.friendsDao().getById(2).status == 2);
        assertNull(shadowOf(nm).getNotification(2));

        // id desconhecido: deixa o topico
        FirebaseMessaging.topics.add("user_friends_9");
        push("tipo", "status_mudanca", "id", "9", "newStatus", "0");
        TestSupport.waitFor(() -> !FirebaseMessaging.topics.contains("user_friends_9"));
    }

    @Test
    public void deleteContato_removeAmigo() {
        bruno(0);
        push("tipo", "deletecontato", "de", "2");
        TestSupport.waitFor(() -> ouvinte.viu(FriendRemovedEvent.class));
        assertNull(db.friendsDao().getById(2));
    }

    /**
     * Each push is awaited before the next; single-field pushes change frase, then name, and the
     * cover push carries a JSON array whose first object sets coverPic, frase, foto and status
     * together, e.g. status goes from 0 to 1.
     */
    @Test
    public void userUpdated_fraseNomeECapa() {
        bruno(0);
        push("tipo", "user_updated", "id", "2", "frase", "Em reunião");
        TestSupport.waitFor(() -> "Em reunião".equals(db.friendsDao().getById(2).frase));
        push("tipo", "user_updated", "id", "2", "nome", "Bruno L.");
        TestSupport.waitFor(() -> "Bruno L.".equals(db.friendsDao().getById(2).name));
        push("tipo", "user_updated", "id", "2", "cover", "[{\"cover\":\"praia\",\"frase\":\"Férias\",\"foto\":\"9\",\"status\":1}]");
        TestSupport.waitFor(() -> "praia".equals(db.friendsDao().getById(2).coverPic));
        Friends f = db.friendsDao().getById(2);
        assertEquals("Férias", f.frase);
        assertEquals("9", f.foto);
        assertEquals(1, f.status);
        assertTrue(ouvinte.viu(Friends.class));
    }

    @Test
    public void descartadaSemTipoOuSemSessao() {
        // Two pushes must be dropped: the first has no tipo, the second arrives after the session
        // flag logado is set to false; the sleep and idle let any late work run before checking
        // that nothing was stored or notified.
        bruno(0);
        push("data", msg(508, "sem tipo"));
        UserSession.getInstance().prefs().edit().putBoolean("logado", false).commit();
        push("tipo", "sms", "data", msg(508, "sem sessao"));
        sleep(300);
        TestSupport.idle();
        assertTrue(db.mensagensDao().getMessagesWith(2).isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void respostaNaNotificacao() {
        // The same entity gets id 3 and is inserted again, making a second contact that shares
        // CHAVE as paraId.
        Friends carla = bruno(0);
        carla.id = 3;
        db.friendsDao().insert(carla);
        push("tipo", "sms", "data", msg(508, "Vamos sair?"));
        // The message JSON is parsed back, so it still takes the next id (m2), and its sender is
        // changed to contact 3 to open a second conversation.
        Mensagens deCarla = new Gson().fromJson(msg(508, "Oi"), Mensagens.class);
        deCarla.de = 3;
        push("tipo", "sms", "data", deCarla.toString());
        Notification n = esperaNotificacao(2);
        // cada conversa responde ao proprio contato
        assertEquals(3, ((Friends) shadowOf(esperaNotificacao(3).actions[0].actionIntent).getSavedIntent().getParcelableExtra("friend")).getId());
        assertEquals(2, ((Friends) shadowOf(n.actions[0].actionIntent).getSavedIntent().getParcelableExtra("friend")).getId());
        // Copies the reply action's saved intent and attaches the typed text under "reply", the
        // result key the notification's RemoteInput uses.
        Intent resposta = new Intent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        Bundle digitado = new Bundle();
        digitado.putCharSequence("reply", "Vamos sim!");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply").build()}, resposta, digitado);
        // Backend notice count before the reply, so the wait below can detect the newly sent
        // notice.
        int antes = backend.notificacoes.size();

        ResponderService s = Robolectric.buildService(ResponderService.class, resposta).create().get();
        // onHandleIntent is called on a separate thread and joined, so it has returned before the
        // waits below.
        Thread t = new Thread(() -> s.onHandleIntent(resposta));
        t.start();
        join(t);

        // Waits for three effects of the reply: it is stored next to m1, a notice reaches the
        // backend, and the received m1 is marked read.
        TestSupport.waitFor(() -> db.mensagensDao().getMessagesWith(2).size() == 2 && backend.notificacoes.size() > antes
                && db.mensagensDao().findById("m1").visualizada);
        Mensagens enviada = null;
        // The only stored message sent by user 1 is the reply.
        for (Mensagens m : db.mensagensDao().getMessagesWith(2)) if (m.de == 1) enviada = m;
        assertEquals(508, enviada.tipo);
        assertEquals("Vamos sim!", enviada.message);
        assertEquals(2, enviada.para);
        // a mensagem recebida continua guardada, agora lida
        assertTrue(db.mensagensDao().findById("m1").visualizada);
        // The newest backend notice must be addressed to user 2 as an sms carrying the reply text.
        Map<String, String> aviso = backend.notificacoes.get(backend.notificacoes.size() - 1);
        assertEquals("2", aviso.get("to"));
        assertEquals("sms", aviso.get("tipo"));
        assertTrue(aviso.get("data").contains("Vamos sim!"));
        assertNull(shadowOf(nm).getNotification(2));
        List<Mensagens> remotas = new ArrayList<>();
        // Reads the remote "mensagens" child for CHAVE once to check that the reply was also
        // written there.
        FirebaseDatabase.getInstance().getReference("mensagens").child(CHAVE).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                for (DataSnapshot c : s.getChildren()) remotas.add(c.getValue(Mensagens.class));
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        TestSupport.waitFor(() -> !remotas.isEmpty());
        boolean achou = false;
        // The |= keeps a match found on any earlier remote message; a match needs the same id,
        // text and type as the stored reply.
        for (Mensagens m : remotas) achou |= enviada.id.equals(m.id) && "Vamos sim!".equals(m.message) && m.tipo == 508;
        assertTrue(achou);
    }

    /**
     * Rethrows interruption unchecked so callers need no throws clause.
     */
    static void join(Thread t) {
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same unchecked rethrow as join, used to let late asynchronous work run before absence
     * checks.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

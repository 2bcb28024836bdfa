/*
 * Robolectric tests of the main screen TelaPrincipal and the screens it opens, run against
 * StubBackend state and Firebase with user 1 signed in. They cover the header and status spinner,
 * the friends and favourites lists with unread and typing markers, search, the new-people grid and
 * its paged list, and accepting or declining friend requests. Every activity opened through abrir
 * is kept in abertas so tearDown can shut it down. db() runs Room work on its own thread with its
 * own instance. The other helpers seed friendships, find fragments, lay out recycler rows and join
 * list names for comparison.
 */
package com.talretia.amsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.talretia.amsn.Adapters.FriendsAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import app.entity.TypingEvent;
import app.entity.UserSession;
import app.friends.FriendsFragment;
import app.friends.NewPeopleFragment;
import stubserver.StubBackend;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainJobsTest {
    StubBackend.State state;
    /**
     * Controllers of all activities opened through abrir, in order, for tearDown.
     */
    final List<ActivityController<?>> abertas = new ArrayList<>();

    @Before
    public void setUp() {
        state = TestSupport.backend();
        FirebaseDatabase.getInstance().getReference().removeValue();
        TestSupport.signIn(1);
    }

    @After
    public void tearDown() {
        // Some activities already finished or logged out during a test, so a RuntimeException from
        // one controller is ignored and the rest are still torn down.
        for (ActivityController<?> c : abertas) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        TestSupport.idle();
    }

    <T extends Activity> T abrir(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        abertas.add(c);
        return c.get();
    }

    TelaPrincipal principal() {
        // No intent is given, so the screen starts with Robolectric's default one.
        return abrir(TelaPrincipal.class, null);
    }

    /**
     * Opens a separate Room instance on a new thread, because this builder does not allow
     * main-thread queries, and joins before returning f's result. Each call builds and closes its
     * own database.
     */
    static <T> T db(Function<Banco, T> f) {
        AtomicReference<T> r = new AtomicReference<>();
        Thread t = new Thread(() -> {
            Banco b = Room.databaseBuilder(App.instance, Banco.class, "amigos").build();
            r.set(f.apply(b));
            b.close();
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return r.get();
    }

    void amizade(int de, int para) {
        StubBackend.Amizade f = new StubBackend.Amizade();
        f.a = de;
        f.b = para;
        // Key format is "conversa_<de>_<para>_" plus a fixed long suffix; amizade(1, 5) gives
        // "conversa_1_5_0123…".
        f.chave = "conversa_" + de + "_" + para + "_0123456789abcdef0123456789abcdef0123456789abcdef";
        state.amizades.add(f);
    }

    static <T extends Fragment> T fragmento(TelaPrincipal a, Class<T> cls) {
        // Returns the first attached fragment of that class, or null if none is attached yet.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    static View linha(RecyclerView rc, int pos) {
        // Exact width 1080 and height up to 4000 make the RecyclerView create its rows; without
        // layout, findViewHolderForAdapterPosition returns null.
        rc.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rc.layout(0, 0, 1080, rc.getMeasuredHeight());
        return rc.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String nomes(FriendsAdapter ad) {
        StringBuilder sb = new StringBuilder();
        // Keeps the first word of each name, each followed by a comma; Bruno Lima and Eduarda
        // Alves give "Bruno,Eduarda,".
        for (Friends f : ad.getFriendsList()) sb.append(f.getName().split(" ")[0]).append(',');
        return sb.toString();
    }

    FriendsFragment amigosCarregados(TelaPrincipal a, int n) {
        // Waits until the fragment is attached, its adapter is set and it holds exactly n friends.
        TestSupport.waitFor(() -> {
            FriendsFragment f = fragmento(a, FriendsFragment.class);
            return f != null && f.adapterAmigos != null && f.adapterAmigos.getItemCount() == n;
        });
        return fragmento(a, FriendsFragment.class);
    }

    @Test
    public void cabecalho_status_e_sair() {
        TelaPrincipal a = principal();
        assertEquals("Ana Souza", ((TextView) a.findViewById(R.id.txtNome)).getText().toString());
        assertEquals("Bom dia a todos!", ((TextView) a.findViewById(R.id.txtFrase)).getText().toString());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.vpInicio)).getAdapter().getCount());
        Spinner status = a.findViewById(R.id.spnStatus);
        assertEquals(0, status.getSelectedItemPosition());

        // Position 2 becomes session status 2. Position 4 logs out: the screen finishes, login
        // starts, the session and auth user are cleared, and the backend stores status 3.
        status.setSelection(2);
        TestSupport.waitFor(() -> UserSession.getInstance().getStatus() == 2);

        status.setSelection(4);
        TestSupport.waitFor(() -> a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserSession.getInstance().hasUser());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(3, state.usuario(1).status);
    }

    @Test
    public void sem_usuario_do_auth_vai_para_login() {
        // Without an auth user, opening the main screen goes straight to login.
        FirebaseAuth.getInstance().signOut();
        TelaPrincipal a = principal();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aba_amigos_favoritos_naolidas_digitando_busca_e_conversa() {
        // Together with the backend's 1–2 friendship, these give three friends: 2, 5 and 4.
        amizade(1, 5);
        amizade(4, 1);
        String chave = state.amizade(1, 2).chave;
        Friends bruno = new Friends();
        bruno.id = 2;
        bruno.name = "Bruno Lima";
        bruno.paraId = chave;
        bruno.favorite = true;
        // Bruno is stored in Room as a favourite before the screen opens.
        db(b -> { b.friendsDao().insert(bruno); return null; });
        Mensagens m = new Mensagens();
        m.id = "m1";
        m.de = 2;
        m.para = 1;
        m.paraId = chave;
        m.message = "Oi Ana";
        m.time = 1;
        // m1 is written under the conversation key so that it arrives as unread from user 2.
        FirebaseDatabase.getInstance().getReference("mensagens").child(chave).child("m1").setValue(m);

        TelaPrincipal a = principal();
        FriendsFragment f = amigosCarregados(a, 3);
        View v = f.getView();
        assertEquals("Bruno,Eduarda,Diego,", nomes(f.adapterAmigos));
        assertEquals("  (2/3)", ((TextView) v.findViewById(R.id.txtAmigos)).getText().toString());
        assertEquals(1, f.adapterFavoritos.getItemCount());
        RecyclerView rc = v.findViewById(R.id.rcAmigos);
        // The badge shows, yet m1 stays not visualizada in Room: the list does not mark messages
        // read.
        TestSupport.waitFor(() -> ((TextView) linha(rc, 0).findViewById(R.id.txtNaoLidas)).getVisibility() == View.VISIBLE);
        assertFalse(db(b -> b.mensagensDao().findById("m1").isVisualizada()));

        TypingEvent digitando = new TypingEvent(true, 138);
        digitando.de = 2;
        // Typing event from user 2 pushed into user 1's "eventos" inbox; the first row must switch
        // to the "digitando" text.
        FirebaseDatabase.getInstance().getReference("eventos").child("1").child(UserSession.getInstance().getUid()).push().setValue(digitando);
        TestSupport.waitFor(() -> f.adapterAmigos.getFriendsList().get(0).isDigitando());
        assertEquals(a.getString(R.string.digitando), ((TextView) linha(rc, 0).findViewById(R.id.txtFrase)).getText().toString());

        ((EditText) a.findViewById(R.id.edtProcurar)).setText("Edu");
        TestSupport.idle();
        // "Edu" filters to Eduarda, and clearing the search brings all three back.
        assertEquals("Eduarda,", nomes(f.adapterAmigos));
        ((EditText) a.findViewById(R.id.edtProcurar)).setText("");
        TestSupport.idle();
        assertEquals(3, f.adapterAmigos.getItemCount());

        state.usuario(5).frase = "De volta";
        // A later server fetch must update Room, shown by friend 5's new phrase.
        f.fetchFriendsFromServer();
        TestSupport.waitFor(() -> "De volta".equals(db(b -> b.friendsDao().findById(5).getFrase())));

        linha(rc, 0).performClick();
        Intent conversa = shadowOf(a).getNextStartedActivity();
        assertEquals(TelaConversa.class.getName(), conversa.getComponent().getClassName());
        // The row click passes friend 2 as the parcelable "friend" extra.
        assertEquals(2, ((Friends) conversa.getParcelableExtra("friend")).getId());
    }

    @Test
    public void favoritos_contam_online_e_ordem_por_nome() {
        amizade(1, 5);
        amizade(4, 1);
        db(b -> {
            for (int id : new int[]{4, 5}) {
                Friends x = new Friends();
                x.id = id;
                x.name = state.usuario(id).nome;
                x.status = state.usuario(id).status;
                // Friends 4 and 5 are stored as favourites, with name and status copied from the
                // backend.
                x.paraId = state.amizade(1, id).chave;
                x.favorite = true;
                b.friendsDao().insert(x);
            }
            return null;
        });
        // Preference "ordenar" set to rbNome sorts the friends list by name.
        App.instance.getSharedPreferences("DESIGN", Context.MODE_PRIVATE).edit().putInt("ordenar", R.id.rbNome).apply();
        TelaPrincipal a = principal();
        FriendsFragment f = amigosCarregados(a, 3);
        assertEquals("Bruno,Diego,Eduarda,", nomes(f.adapterAmigos));
        assertEquals("  (1/2)", ((TextView) f.getView().findViewById(R.id.txtFavoritos)).getText().toString());
    }

    @Test
    public void favorito_marcado_e_desmarcado_com_a_lista_aberta() {
        amizade(1, 5);
        Friends bruno = new Friends();
        bruno.id = 2;
        bruno.name = "Bruno Lima";
        bruno.paraId = state.amizade(1, 2).chave;
        bruno.favorite = true;
        db(b -> { b.friendsDao().insert(bruno); return null; });
        TelaPrincipal a = principal();
        FriendsFragment f = amigosCarregados(a, 2);
        assertEquals(1, f.adapterFavoritos.getItemCount());
        List<Integer> inseridos = new ArrayList<>();
        // Records where favourites are inserted, so the test can check that Eduarda goes in at
        // position 1, after Bruno.
        f.adapterFavoritos.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inseridos.add(positionStart);
            }
        });

        Friends eduarda = db(b -> b.friendsDao().findById(5));
        eduarda.setFavorite(true);
        // Favourite changes reach the open fragment as a Friends object posted on the default
        // EventBus.
        EventBus.getDefault().post(eduarda);
        TestSupport.waitFor(() -> f.adapterFavoritos.getItemCount() == 2);
        assertEquals(List.of(1), inseridos);

        bruno.setFavorite(false);
        EventBus.getDefault().post(bruno);
        TestSupport.waitFor(() -> f.adapterFavoritos.getItemCount() == 1);
        eduarda.setFavorite(false);
        EventBus.getDefault().post(eduarda);
        TestSupport.waitFor(() -> f.adapterFavoritos.getItemCount() == 0);
        // With no favourites left, the empty-favourites text is visible.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.txtSemFavoritos).getVisibility());
    }

    @Test
    public void amigos_do_servidor_gravados_apos_sair_da_tela() {
        // Kept out of abertas because the test destroys this activity itself while the fetch is
        // still pending.
        ActivityController<TelaPrincipal> c = Robolectric.buildActivity(TelaPrincipal.class).setup();
        FriendsFragment f = amigosCarregados(c.get(), 1);
        state.usuario(2).frase = "Fora da tela";
        f.fetchFriendsFromServer();
        c.pause().stop().destroy();
        // The fetched phrase still reaches Room after the activity is destroyed.
        TestSupport.waitFor(() -> "Fora da tela".equals(db(b -> b.friendsDao().findById(2).getFrase())));
    }

    @Test
    public void novas_pessoas_e_ver_todos() {
        TelaPrincipal a = principal();
        TestSupport.waitFor(() -> {
            NewPeopleFragment f = fragmento(a, NewPeopleFragment.class);
            return f != null && f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.rcLatestOnline)).getAdapter() != null;
        });
        View v = fragmento(a, NewPeopleFragment.class).getView();
        RecyclerView grade = v.findViewById(R.id.rcLatestOnline);
        assertEquals(3, grade.getAdapter().getItemCount());
        v.findViewById(R.id.txtSeeAllOnline).performClick();
        Intent todos = shadowOf(a).getNextStartedActivity();
        assertEquals(TelaListarNovasPessoas.class.getName(), todos.getComponent().getClassName());

        TelaListarNovasPessoas lista = abrir(TelaListarNovasPessoas.class, todos);
        TestSupport.waitFor(() -> lista.itens.size() == 3);
        // Eduarda Alves is expected first in the full list.
        assertEquals("Eduarda Alves", ((com.talretia.amsn.Entidades.Pessoa) lista.itens.get(0)).getNome());
    }

    @Test
    public void paginacao_conta_o_proprio_usuario_no_offset() {
        // Adds users 6 to 16, eleven more people with a backend address.
        for (int id = 6; id <= 16; id++) {
            StubBackend.Usuario u = new StubBackend.Usuario();
            u.id = id;
            u.nome = "Pessoa " + id;
            u.email = "p" + id + "@exemplo.com";
            u.enderecoId = 1;
            state.usuarios.add(u);
        }
        TelaListarNovasPessoas lista = abrir(TelaListarNovasPessoas.class,
                new Intent(App.instance, TelaListarNovasPessoas.class).putExtra("ultimosOnline", true));
        // At most four page loads; each waits for the previous load to finish, asks for another
        // page, then waits again.
        for (int i = 0; i < 4 && !lista.semMaisPessoas; i++) {
            TestSupport.waitFor(() -> !lista.carregando);
            if (!lista.semMaisPessoas) lista.carregarPessoas();
            TestSupport.waitFor(() -> !lista.carregando);
        }
        assertTrue(lista.semMaisPessoas);
        // Fourteen people are listed but quantidadeCarregada is 15: the offset counts the
        // signed-in user, whom the list leaves out.
        assertEquals(14, lista.itens.size());
        assertEquals(15, lista.quantidadeCarregada);
        Set<Integer> ids = new HashSet<>();
        // Each id may occur once, and user 1 never.
        for (Object o : lista.itens) assertTrue(ids.add(((com.talretia.amsn.Entidades.Pessoa) o).getId()));
        assertFalse(ids.contains(1));
    }

    TelaSocitacaoAmizade convites() {
        TelaPrincipal a = principal();
        // The banner appears once the two pending requests are loaded; its click opens
        // TelaSocitacaoAmizade, and the wait lasts until both requests are listed and loading is
        // over.
        TestSupport.waitFor(() -> a.findViewById(R.id.convites).getVisibility() == View.VISIBLE);
        assertEquals("Você tem 2 convite(s) de amizade", ((TextView) a.findViewById(R.id.txtConvites)).getText().toString());
        a.findViewById(R.id.convites).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        TelaSocitacaoAmizade s = abrir(TelaSocitacaoAmizade.class, i);
        TestSupport.waitFor(() -> s.friendsRequests.size() == 2 && !s.loading);
        return s;
    }

    @Test
    public void convites_aceitar_e_recusar() {
        TelaSocitacaoAmizade s = convites();
        RecyclerView rc = s.findViewById(R.id.rcContatos);
        assertEquals("Carla Mendes", ((TextView) linha(rc, 0).findViewById(R.id.txtNome)).getText().toString());

        // Accepting shrinks the list, creates the 1–3 friendship on the backend and stores friend
        // 3 in Room.
        linha(rc, 0).findViewById(R.id.btnAceitar).performClick();
        TestSupport.waitFor(() -> s.friendsRequests.size() == 1);
        assertNotNull(state.amizade(1, 3));
        TestSupport.waitFor(() -> db(b -> b.friendsDao().findById(3)) != null);

        linha(rc, 0).findViewById(R.id.btnRecusar).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the decline empties the backend's requests and makes no 1–4 friendship.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> s.friendsRequests.isEmpty());
        assertTrue(state.convites.isEmpty());
        assertNull(state.amizade(1, 4));
    }

    @Test
    public void recusar_cancelado_e_convite_ja_retirado() {
        TelaSocitacaoAmizade s = convites();
        RecyclerView rc = s.findViewById(R.id.rcContatos);
        linha(rc, 1).findViewById(R.id.btnRecusar).performClick();
        // Cancelling the dialog leaves both requests on the backend.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(2, state.convites.size());

        // The request from user 3 is withdrawn on the server while still listed; accepting it then
        // shows the "algo_deu_errado" toast, keeps both rows and creates no friendship.
        state.convites.removeIf(c -> c.de == 3);
        linha(rc, 0).findViewById(R.id.btnAceitar).performClick();
        TestSupport.waitFor(() -> s.getString(R.string.algo_deu_errado).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, s.friendsRequests.size());
        assertNull(state.amizade(1, 3));
    }
}

/*
 * Drives the people search and profile screens under Robolectric against the stub backend, which
 * setUp prepares with user 1 signed in and tearDown stops. search builds SearchPeopleActivity from
 * an intent and waits for its loading flag to clear; tests then read its items list, which mixes
 * Pessoa rows with native ad objects, through nomes. The paging tests add twelve matching people,
 * so a first page of ten leaves two for the next load, and insert placeholder ads into nativeAds
 * to check where ads land. The profile tests seed Firestore documents before building
 * UserProfileActivity and inspect its fragments.
 */
package com.talretia.amsn;

import static com.talretia.amsn.TestSupport.idle;
import static com.talretia.amsn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.firestore.FirebaseFirestore;
import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Entidades.Local;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.Entidades.UserInformation;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.ui.profile.ProfileAboutFragment;
import app.ui.profile.ProfileFriendsFragment;
import app.ui.profile.ProfileRecentFragment;
import stubserver.StubBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleJobsTest {
    StubBackend.State state;

    @Before
    public void setUp() {
        state = TestSupport.backend();
        TestSupport.signIn(1);
    }

    @After
    public void tearDown() {
        StubBackend.stop();
    }

    /**
     * Waits for the first load to finish, so callers see the first page, or an empty list, in
     * items.
     */
    SearchPeopleActivity search(Intent intent) {
        SearchPeopleActivity a = Robolectric.buildActivity(SearchPeopleActivity.class, intent).setup().get();
        waitFor(() -> !a.loading);
        return a;
    }

    /**
     * Keeps only Pessoa names in list order, leaving ad entries out, so counts below are people
     * only.
     */
    static List<String> nomes(SearchPeopleActivity a) {
        List<String> n = new ArrayList<>();
        for (Object o : a.items) if (o instanceof Pessoa) n.add(((Pessoa) o).getNome());
        return n;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * when none matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Adds n users with ids 101 to 100+n, named "Teste 1" to "Teste n", all matching the query
     * "teste".
     */
    void addPeople(int n) {
        for (int i = 1; i <= n; i++) {
            StubBackend.Usuario u = new StubBackend.Usuario();
            u.id = 100 + i;
            u.nome = "Teste " + i;
            u.email = "teste" + i + "@exemplo.com";
            u.senha = "x";
            state.usuarios.add(u);
        }
    }

    /**
     * The search box and the add-contact dialog both end in a search screen started with the query
     * in the "busca" extra.
     */
    @Test
    public void searchFromMainBoxAndAddContactDialog() {
        TelaPrincipal main = Robolectric.buildActivity(TelaPrincipal.class).setup().get();
        ((EditText) main.findViewById(R.id.edtProcurar)).setText("bruno");
        main.findViewById(R.id.btnProcurar).performClick();
        // getNextStartedActivity removes the intent it returns, so the dialog step below sees only
        // its own started search.
        Intent box = shadowOf(main).getNextStartedActivity();
        assertEquals("bruno", box.getStringExtra("busca"));
        SearchPeopleActivity s = search(box);
        assertEquals(List.of("Bruno Lima"), nomes(s));
        assertEquals("Buscando bruno", s.toolbar.getTitle().toString());

        main.findViewById(R.id.btnAdd).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edtEmail)).setText("carla@exemplo.com");
        d.findViewById(R.id.btnAdicionar).performClick();
        assertEquals(List.of("Carla Mendes"), nomes(search(shadowOf(main).getNextStartedActivity())));
    }

    @Test
    public void mailtoLinkSearchesThenSearchViewAndRowTap() {
        // A mailto link makes TelaAdicionarContato finish at once and forward the address to the
        // search screen.
        TelaAdicionarContato t = Robolectric.buildActivity(TelaAdicionarContato.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:diego@exemplo.com"))).create().get();
        assertTrue(t.isFinishing());
        SearchPeopleActivity s = search(shadowOf(t).getNextStartedActivity());
        assertEquals(List.of("Diego Rocha"), nomes(s));

        // Idling before each new query lets pending main-thread work from the previous step finish
        // first.
        idle();
        s.searchView.setQuery("eduarda", true);
        waitFor(() -> !s.loading);
        assertEquals(List.of("Eduarda Alves"), nomes(s));

        idle();
        // Tapping the first row opens the profile with that person, id 5.
        s.recyclerView.getChildAt(0).performClick();
        Intent perfil = shadowOf(s).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), perfil.getComponent().getClassName());
        assertEquals(5, ((Pessoa) perfil.getParcelableExtra("pessoa")).getId());

        // A query that finds no one, once the row's avatar has drawn, leaves no stale row to tap.
        waitFor(() -> ((ImageView) s.recyclerView.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
        idle();
        s.searchView.setQuery("qwxz", true);
        waitFor(() -> !s.loading);
        assertEquals(0, s.recyclerView.getChildCount());
    }

    @Test
    public void emptySearchEndsPaging() {
        // A query with no matches must stop paging and hide the progress bar.
        SearchPeopleActivity s = search(new Intent(App.instance, SearchPeopleActivity.class).putExtra("busca", "ninguem"));
        assertTrue(s.items.isEmpty());
        assertTrue(s.noMoreResults);
        assertEquals(View.GONE, s.progressBar.getVisibility());
    }

    @Test
    public void offlineFirstPageShowsRetry() {
        String server = System.getProperty("amsn.server");
        // Port 1 on localhost is unreachable, so the first page fails; the old value is restored
        // before tapping retry so the retry reaches the stub.
        System.setProperty("amsn.server", "http://127.0.0.1:1");
        SearchPeopleActivity s = search(new Intent(App.instance, SearchPeopleActivity.class).putExtra("busca", "bruno"));
        idle();
        View root = s.getWindow().getDecorView();
        assertNotNull(find(root, s.getString(R.string.voce_nao_esta_conectado)));
        System.setProperty("amsn.server", server);
        find(root, s.getString(R.string.tentar_novamente)).performClick();
        waitFor(() -> !s.loading && !s.items.isEmpty());
        assertEquals(List.of("Bruno Lima"), nomes(s));
    }

    @Test
    public void pagingOffsetSkipsNoOneAfterAnAdRow() {
        // Twelve people give a first page of ten; one ad waits in nativeAds when the second page
        // loads.
        addPeople(12);
        SearchPeopleActivity s = search(new Intent(App.instance, SearchPeopleActivity.class).putExtra("busca", "teste"));
        assertEquals(10, s.items.size());
        s.nativeAds.add(new UnifiedNativeAd() {
        });
        idle();
        // Scrolling to three rows from the end triggers the next page.
        s.recyclerView.scrollToPosition(s.items.size() - 3);
        idle();
        waitFor(() -> !s.loading && s.items.size() > 10);
        // The waiting ad lands at index 10, after the first ten people; both a set size and a list
        // size of 12 show the next page neither skipped nor repeated anyone across the ad row.
        assertTrue(s.items.get(10) instanceof UnifiedNativeAd);
        assertEquals(12, new HashSet<>(nomes(s)).size());
        assertEquals(12, nomes(s).size());

        // One more load finds nothing, ends paging and leaves 13 items: 12 people plus the ad.
        s.searchPeople();
        waitFor(() -> !s.loading);
        assertTrue(s.noMoreResults);
        assertEquals(13, s.items.size());
    }

    @Test
    public void pagingLoadsAfterFlingPastTheMark() {
        addPeople(12);
        SearchPeopleActivity s = search(new Intent(App.instance, SearchPeopleActivity.class).putExtra("busca", "teste"));
        idle();
        // Scrolling straight to the last row must also trigger the second page.
        s.recyclerView.scrollToPosition(s.items.size() - 1);
        waitFor(() -> !s.loading && s.items.size() > 10);
        assertEquals(12, nomes(s).size());
    }

    @Test
    public void noTwoAdsInARow() {
        addPeople(12);
        SearchPeopleActivity s = search(new Intent(App.instance, SearchPeopleActivity.class).putExtra("busca", "teste"));
        // An ad is appended to the end of the first page while another waits in nativeAds; the
        // next page must not place the waiting ad right after it.
        UnifiedNativeAd ad = new UnifiedNativeAd() {
        };
        s.items.add(ad);
        s.nativeAds.add(new UnifiedNativeAd() {
        });
        s.searchPeople();
        waitFor(() -> !s.loading);
        // 13 items are the ten people, the appended ad and two more people; the waiting ad stays
        // unused in nativeAds.
        assertEquals(13, s.items.size());
        assertEquals(1, s.nativeAds.size());
        for (int i = 1; i < s.items.size(); i++)
            assertFalse(s.items.get(i - 1) instanceof UnifiedNativeAd && s.items.get(i) instanceof UnifiedNativeAd);

        // An ad from the earlier loader arrives after a new query was submitted.
        idle();
        s.searchView.setQuery("teste", true);
        // An old ad queued right after the new query must not show up: the fresh page holds ten
        // items and starts with a person.
        s.nativeAds.add(ad);
        waitFor(() -> !s.loading);
        assertEquals(10, s.items.size());
        assertTrue(s.items.get(0) instanceof Pessoa);
    }

    /**
     * Returns the first attached fragment of class c, or null if there is none.
     */
    static <T> T page(UserProfileActivity a, Class<T> c) {
        for (Object f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void profileByPessoaShowsTabsAboutAndFriendship() throws Exception {
        UserInformation info = new UserInformation();
        info.bio = "Gosto de música";
        info.dateNascimento = 946684800000L;
        info.relacionamento = 0;
        info.genero = 1;
        info.localId = "BR";
        FirebaseFirestore.getInstance().collection("UsuariosInformation").document("uid-bruno").set(info);
        FirebaseFirestore.getInstance().collection("Local").document("BR").set(new Local());
        Pessoa bruno = new Pessoa();
        bruno.id = 2;
        bruno.uid = "uid-bruno";
        bruno.nome = "Bruno Lima";
        // The phrase is framed by music-note characters, which the About page is expected to
        // answer by showing txtMusica.
        bruno.frase = "\u266a\u266bBossa nova\u266b\u266a";
        ActivityController<UserProfileActivity> c = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(App.instance, UserProfileActivity.class).putExtra("pessoa", bruno)).setup();
        UserProfileActivity a = c.get();
        idle();
        assertEquals(3, a.tab.getTabCount());
        for (int i = 0; i < 3; i++) assertNotNull(a.tab.getTabAt(i).getIcon());
        assertEquals("Bruno Lima", a.collapsingToolbarLayout.getTitle().toString());
        ProfileAboutFragment about = page(a, ProfileAboutFragment.class);
        waitFor(() -> about.txtSituacao.getText().length() > 0 && about.txtGenero.getText().length() > 0);
        assertEquals(a.getString(R.string.sao_amigos), about.txtSituacao.getText().toString());
        assertEquals("Gosto de música", about.txtBio.getText().toString());
        assertEquals("Local: Brasil", about.txtLocal.getText().toString());
        assertEquals(View.VISIBLE, about.txtLocal.getVisibility());
        // Only the suffix is checked, so the test does not depend on the current date.
        assertTrue(about.txtIdade.getText().toString().endsWith(" anos"));
        assertEquals("Relacionamento: Solteiro(a)", about.txtRelacionamento.getText().toString());
        assertEquals("Gênero: Feminino", about.txtGenero.getText().toString());
        assertEquals(View.VISIBLE, about.txtMusica.getVisibility());
        ProfileFriendsFragment friends = page(a, ProfileFriendsFragment.class);
        waitFor(() -> friends.amigos.size() == 2);
        assertNotNull(page(a, ProfileRecentFragment.class));

        // Bruno is a supporter: one badge, however often the menu is prepared.
        assertEquals(1, a.toolbar.getMenu().size());
        // Preparing the menu again must not add a second badge.
        a.onPrepareOptionsMenu(a.toolbar.getMenu());
        assertEquals(1, a.toolbar.getMenu().size());

        // Recreating the activity, as on a configuration change, must keep the profile open with
        // the same title.
        UserProfileActivity girado = c.recreate().get();
        idle();
        assertFalse(girado.isFinishing());
        assertEquals("Bruno Lima", girado.collapsingToolbarLayout.getTitle().toString());
    }

    @Test
    public void profileByIdLoadsPersonAndNotFriends() {
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(App.instance, UserProfileActivity.class).putExtra("id", 3)).setup().get();
        waitFor(() -> "Carla Mendes".equals(a.pessoa.getNome()));
        idle();
        assertEquals("Carla Mendes", a.toolbar.getTitle().toString());
        assertEquals(3, a.tab.getTabCount());
        assertNotNull(a.tab.getTabAt(2).getIcon());
        ProfileAboutFragment about = page(a, ProfileAboutFragment.class);
        waitFor(() -> about.txtSituacao.getText().length() > 0);
        assertEquals(a.getString(R.string.nao_sao_amigos), about.txtSituacao.getText().toString());
        assertEquals(View.GONE, about.txtIdade.getVisibility());
        assertEquals(View.GONE, about.txtLocal.getVisibility());
    }
}

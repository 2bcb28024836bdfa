/*
 * Robolectric tests that drive the login, registration, splash and password-recovery screens
 * against StubBackend state and FirebaseAuth. They check navigation, toasts, saved preferences,
 * the session and Room. Each test gets its backend state in setUp. Helpers create Auth accounts
 * and backend-only users, fill the login form and wait for the next started activity. Some tests
 * register a failing stub HTTP route to follow an error branch.
 */
package com.talretia.amsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.room.Room;

import com.google.firebase.auth.FirebaseAuth;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;

import app.entity.UserSession;
import stubserver.StubBackend;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountJobsTest {
    /**
     * Backend state from TestSupport.backend(); tests read users through it and add new ones to
     * it.
     */
    StubBackend.State state;

    @Before
    public void setUp() {
        state = TestSupport.backend();
        // Every MediaPlayer data source gets media info with a 500 ms duration and no preparation
        // delay, so any player the screens create can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Creates the Auth account and then signs out, so a test begins logged out while the account
     * exists; TestSupport.idle() runs before returning.
     */
    static void contaAuth(StubBackend.Usuario u) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(u.email, u.senha);
        FirebaseAuth.getInstance().signOut();
        TestSupport.idle();
    }

    StubBackend.Usuario novoUsuario() {
        StubBackend.Usuario u = new StubBackend.Usuario();
        // The id is 50 plus the current user count, for example 55 with five users, and nanoTime
        // keeps each email distinct. The user is added only to the backend state, not to Auth.
        u.id = 50 + state.usuarios.size();
        u.nome = "Fábio Nunes";
        u.email = "fabio" + System.nanoTime() + "@exemplo.com";
        u.senha = "senha456";
        state.usuarios.add(u);
        return u;
    }

    static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and clicks btnEntrar; blank strings are passed as given so that validation
     * is exercised.
     */
    static void entrar(LoginActivity a, String email, String senha) {
        ((EditText) a.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) a.findViewById(R.id.edtSenha)).setText(senha);
        a.findViewById(R.id.btnEntrar).performClick();
    }

    /**
     * peek waits without consuming the intent; getNextStartedActivity then removes it, so a later
     * call waits for a new start.
     */
    static Intent esperarTela(Activity a) {
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    Set<Integer> amigosNoRoom() {
        // Opens the app's "amigos" database directly; main-thread queries are allowed because the
        // test reads synchronously.
        Banco banco = Room.databaseBuilder(App.instance, Banco.class, "amigos").allowMainThreadQueries().build();
        // TreeSet makes the comparison independent of row order and duplicates.
        Set<Integer> ids = new TreeSet<>();
        for (Friends f : banco.friendsDao().getAll()) ids.add(f.getId());
        banco.close();
        return ids;
    }

    @Test
    public void splashSavesChoiceAndContinues() {
        TelaSplach splash = Robolectric.buildActivity(TelaSplach.class).setup().get();
        // Ticking the checkbox stores NAOVER immediately, before continuing.
        splash.findViewById(R.id.chNaoVer).performClick();
        assertTrue(App.instance.getSharedPreferences("CONF", 0).getBoolean("NAOVER", false));
        splash.findViewById(R.id.btnContinuar).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Once signed in, the splash skips login and starts TelaPrincipal during setup.
        TestSupport.signIn(1);
        TelaSplach again = Robolectric.buildActivity(TelaSplach.class).setup().get();
        assertEquals(TelaPrincipal.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginTwoAccountsSavesSessionAndFriends() {
        StubBackend.Usuario ana = state.usuario(1), bruno = state.usuario(2);
        contaAuth(ana);
        contaAuth(bruno);

        LoginActivity a = login();
        entrar(a, ana.email, ana.senha);
        // logando is visible straight after the click, before the login finishes.
        assertEquals(View.VISIBLE, a.findViewById(R.id.logando).getVisibility());
        assertEquals(TelaPrincipal.class.getName(), esperarTela(a).getComponent().getClassName());
        assertEquals(1, UserSession.getInstance().getId());
        assertEquals(ana.email, UserSession.getInstance().getEmail());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), ana.uid);
        // With the remember option at its default, both the email and the password are saved in
        // LEMBRAR.
        SharedPreferences lembrar = App.instance.getSharedPreferences("LEMBRAR", 0);
        assertEquals(ana.email, lembrar.getString("OLD", ""));
        assertEquals(ana.senha, lembrar.getString("PASS", ""));
        assertEquals(Set.of(2), amigosNoRoom());

        LoginActivity b = login();
        // The second screen prefills the last email from LEMBRAR.
        assertEquals(ana.email, ((EditText) b.findViewById(R.id.edtEmail)).getText().toString());
        ((CheckBox) b.findViewById(R.id.chSenha)).setChecked(false);
        entrar(b, bruno.email, bruno.senha);
        assertEquals(TelaPrincipal.class.getName(), esperarTela(b).getComponent().getClassName());
        assertEquals(2, UserSession.getInstance().getId());
        // Unticking chSenha saves an empty password and a false LEMBRARSENHA for the next login.
        assertEquals("", lembrar.getString("PASS", "x"));
        assertFalse(lembrar.getBoolean("LEMBRARSENHA", true));
        // The friends table now holds only bruno's friends, and ana's friend 2 is gone, so a login
        // replaces the stored list.
        assertEquals(Set.of(1, 5), amigosNoRoom());
    }

    @Test
    public void emptyFieldAndWrongPasswordStay() {
        contaAuth(state.usuario(1));
        LoginActivity a = login();
        // Empty email, then empty password: neither attempt leaves the form or shows a toast.
        entrar(a, "", "senha123");
        entrar(a, "ana@exemplo.com", "");
        TestSupport.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // The toast count goes from 0 to 1 here, so only this attempt produced feedback.
        entrar(a, "ana@exemplo.com", "errada99");
        TestSupport.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.senha_invalida), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.logando).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backendAccountUnknownToAuthIsCreated() {
        // A user known only to the backend: after login, the signed-in Auth uid must equal the
        // backend record's uid.
        StubBackend.Usuario u = novoUsuario();
        LoginActivity a = login();
        entrar(a, u.email, u.senha);
        assertEquals(TelaPrincipal.class.getName(), esperarTela(a).getComponent().getClassName());
        assertEquals(u.id, UserSession.getInstance().getId());
        assertEquals(u.uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The same credentials then work for a direct Auth sign-in.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(u.email, u.senha).isSuccessful());
    }

    @Test
    public void failedStepsReturnToFormWithError() {
        FirebaseAuth.getInstance().signOut();
        StubBackend.Usuario curta = novoUsuario();
        // Five characters is below the Auth minimum of six, so creating the Auth account fails.
        curta.senha = "abc12";
        LoginActivity a = login();
        entrar(a, curta.email, curta.senha);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(a.getString(R.string.algo_deu_errado), ShadowToast.getTextOfLatestToast());
        // After the failure, a sign-in with another password does not succeed and there is no
        // current user.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(curta.email, "123456").isSuccessful());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());

        contaAuth(state.usuario(1));
        // Registers an /amigos route on the stub server that answers 500 with length -1, meaning
        // no body, so the friends fetch fails during login.
        StubBackend.start().server.createContext("/amigos", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        LoginActivity b = login();
        entrar(b, "ana@exemplo.com", "senha123");
        // This is the second toast overall; the first came from the earlier failure.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(b.getString(R.string.algo_deu_errado), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, b.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.logando).getVisibility());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void fallbackLoginWithoutLocal() {
        contaAuth(state.usuario(1));
        // Failing the login-with-location route still lets login finish through another request,
        // with no toast and the name loaded.
        StubBackend.start().server.createContext("/logarFirebaseWithLocal", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        LoginActivity a = login();
        entrar(a, "ana@exemplo.com", "senha123");
        assertEquals(TelaPrincipal.class.getName(), esperarTela(a).getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Ana Souza", UserSession.getInstance().getNome());
    }

    @Test
    public void registerThenLogin() {
        FirebaseAuth.getInstance().signOut();
        LoginActivity a = login();
        a.findViewById(R.id.btnCadastrar).performClick();
        Intent abrir = shadowOf(a).getNextStartedActivity();
        assertEquals(TelaCadastro.class.getName(), abrir.getComponent().getClassName());
        TelaCadastro c = Robolectric.buildActivity(TelaCadastro.class, abrir).setup().get();

        String email = "gabi" + System.nanoTime() + "@exemplo.com";
        ((EditText) c.findViewById(R.id.edtNome)).setText("Gabriela Reis");
        ((EditText) c.findViewById(R.id.edtEmail)).setText(email);
        // With the password blank, validation stops before Auth or the backend receives anything.
        c.findViewById(R.id.btnCadastrar).performClick();
        TestSupport.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(state.porEmail(email));

        ((EditText) c.findViewById(R.id.edtSenha)).setText("abc");
        c.findViewById(R.id.btnCadastrar).performClick();
        TestSupport.idle();
        assertEquals(c.getString(R.string.senha_minima), ((EditText) c.findViewById(R.id.edtSenha)).getError().toString());

        ((EditText) c.findViewById(R.id.edtSenha)).setText("gabi2024");
        c.findViewById(R.id.btnCadastrar).performClick();
        // Success returns to login and finishes the registration screen; the backend record
        // carries the name and the Auth uid.
        Intent volta = esperarTela(c);
        assertTrue(c.isFinishing());
        StubBackend.Usuario u = state.porEmail(email);
        assertEquals("Gabriela Reis", u.nome);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), u.uid);

        FirebaseAuth.getInstance().signOut();
        // Starts login from the returned intent and signs in with the new credentials.
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class, volta).setup().get();
        ((EditText) b.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) b.findViewById(R.id.edtSenha)).setText("gabi2024");
        b.findViewById(R.id.btnEntrar).performClick();
        assertEquals(TelaPrincipal.class.getName(), esperarTela(b).getComponent().getClassName());
        assertEquals(u.id, UserSession.getInstance().getId());
    }

    @Test
    public void forgotPasswordBothBranches() {
        TelaEsqueceuSenha t = Robolectric.buildActivity(TelaEsqueceuSenha.class).setup().get();
        // Without an email extra, clicking shows the preencha_email error on the field.
        t.findViewById(R.id.button6).performClick();
        assertEquals(t.getString(R.string.preencha_email), ((EditText) t.findViewById(R.id.edtEmail)).getError().toString());

        contaAuth(state.usuario(1));
        // The email extra prefills the field, and this account exists in Auth.
        Intent comEmail = new Intent(App.instance, TelaEsqueceuSenha.class).putExtra("email", "ana@exemplo.com");
        t = Robolectric.buildActivity(TelaEsqueceuSenha.class, comEmail).setup().get();
        t.findViewById(R.id.button6).performClick();
        TestSupport.idle();
        assertEquals(t.getString(R.string.foi_enviada), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        EditText campo = t.findViewById(R.id.edtEmail);
        // Editing the email after the dialog leaves the button enabled.
        campo.getText().delete(campo.length() - 1, campo.length());
        assertTrue(t.findViewById(R.id.button6).isEnabled());

        // A backend-only user takes the other branch: a new password is offered instead of the
        // foi_enviada dialog.
        StubBackend.Usuario u = novoUsuario();
        TelaEsqueceuSenha n = Robolectric.buildActivity(TelaEsqueceuSenha.class,
                new Intent(App.instance, TelaEsqueceuSenha.class).putExtra("email", u.email)).setup().get();
        n.findViewById(R.id.button6).performClick();
        TestSupport.idle();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(n.getString(R.string.uma_nova_senha_sera_gerada), shadowOf(dialogo).getMessage().toString());
        // Accepting the dialog starts the reset, and the screen finishes once it completes.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(n::isFinishing);
        // The generated password is eight characters long, becomes the backend password and
        // appears in the last sent email's text.
        assertEquals(8, n.novaSenha.length());
        assertEquals(n.novaSenha, u.senha);
        assertTrue(state.emails.get(state.emails.size() - 1).get("text").toString().contains(n.novaSenha));
        assertEquals(n.getString(R.string.email_enviado) + " " + u.email, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsAndLinks() {
        LoginActivity a = login();
        // Called with a null View, since both handlers run without using it.
        a.showTermos(null);
        Dialog termos = ShadowDialog.getLatestDialog();
        assertTrue(termos.isShowing());
        assertEquals(a.getString(R.string.texto_termos_de_uso), ((TextView) termos.findViewById(android.R.id.message)).getText().toString());
        termos.dismiss();

        // The link handler starts an ACTION_VIEW intent with a fixed page address.
        a.goFacebook(null);
        Intent fb = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("https://www.facebook.com/examplepage", fb.getDataString());
    }
}

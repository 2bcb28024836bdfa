/*
 * Robolectric tests for the settings hub and its sub-screens, each signed in as stub user 1. Most
 * checks click a control, read the SharedPreferences file the screen writes (SONSCONFIG, DESIGN or
 * FONTCOLOR), then often reopen the screen to confirm it reads the value back. The helpers open a
 * laid-out activity, find a TextView by its exact text anywhere in a view tree, and give a
 * RecyclerView a fixed tall frame so its rows get view holders. tearDown restores the process-wide
 * night mode, which the dark-mode test changes.
 */
package com.talretia.amsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rarepebble.colorpicker.ColorPickerView;
import com.talretia.amsn.Activitys.AboutAppActivity;
import com.talretia.amsn.Activitys.DarkModeActivity;
import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Adapters.SonsAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Entidades.Pessoa;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import app.entity.UserSession;
import stubserver.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Application context used for preferences and resource lookups.
     */
    Context app;

    @Before
    public void setUp() {
        app = App.instance;
        TestSupport.backend();
        TestSupport.signIn(1);
        // Every data source reports a 1000 ms duration with no preparation delay, so sound
        // previews prepare and play at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // The default night mode is static for the whole process, so without this reset a later
        // test would start in whatever mode was chosen last.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static <T extends Activity> T open(Class<T> c) {
        T a = Robolectric.buildActivity(c).setup().visible().get();
        TestSupport.idle();
        return a;
    }

    /**
     * Depth-first search that returns the first TextView, including subclasses such as Button,
     * whose text equals t, or null when nothing matches; callers that click the result rely on the
     * text being present.
     */
    static View comTexto(View v, String t) {
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = comTexto(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        return null;
    }

    static void desenhar(View v) {
        // Advancing the main looper by 100 ms lets posted work and short animations run before
        // measuring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // An exact 480 by 4000 frame is tall enough that the rows used here are bound, so
        // findViewHolderForAdapterPosition returns their holders.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
    }

    SharedPreferences prefs(String nome) {
        return app.getSharedPreferences(nome, Context.MODE_PRIVATE);
    }

    /**
     * Consumes the next started intent, so each call in a loop sees only the activity launched by
     * the click just before it.
     */
    Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void hubHeaderRowsSeeAndTerms() {
        // The controller is kept so the test can pause the activity at the end.
        ActivityController<TelaConfiguracoes> c = Robolectric.buildActivity(TelaConfiguracoes.class).setup().visible();
        TelaConfiguracoes a = c.get();
        TestSupport.idle();
        assertEquals("Olá, Ana", ((TextView) a.findViewById(R.id.txtNome)).getText().toString());
        LinearLayout ads = a.findViewById(R.id.adViewLayout);
        // One ad view is attached while the hub is visible, and pausing removes it.
        assertEquals(1, ads.getChildCount());

        // rows and alvos are parallel arrays, and clicking rows[i] must start alvos[i].
        int[] rows = {R.id.rlSons, R.id.rlAjuda, R.id.rlConta, R.id.rlPrivacy, R.id.rlChats, R.id.rlDisplay};
        Class<?>[] alvos = {TelaConfiguracoesSons.class, AboutAppActivity.class, TelaMeuPerfil.class,
                TelaConfiguracoesPrivacidade.class, TelaConfiguracoesConversa.class, SettingsDisplayActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            assertEquals(alvos[i].getName(), next(a).getComponent().getClassName());
        }
        // The avatar image opens the profile screen with alterarImagem true, which makes that
        // screen start on the avatar list.
        a.findViewById(R.id.img).performClick();
        assertTrue(next(a).getBooleanExtra("alterarImagem", false));

        MenuItem see = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(0);
        assertEquals("See", see.getTitle().toString());
        // The toolbar's first item, titled "See", opens the user's own profile with a Pessoa built
        // from the session.
        a.onOptionsItemSelected(see);
        Intent perfil = next(a);
        assertEquals(UserProfileActivity.class.getName(), perfil.getComponent().getClassName());
        Pessoa eu = perfil.getParcelableExtra("pessoa");
        assertEquals(1, eu.getId());
        assertEquals("Ana Souza", eu.getNome());

        // The terms link is found by its text rather than an id, and clicking it shows a dialog.
        comTexto(a.getWindow().getDecorView(), a.getString(R.string.termos_de_uso)).performClick();
        AlertDialog termos = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(termos.isShowing());

        c.pause();
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void soundsPreviewChooseAndStopOnLeave() {
        ActivityController<TelaConfiguracoesSons> c = Robolectric.buildActivity(TelaConfiguracoesSons.class).setup().visible();
        TelaConfiguracoesSons a = c.get();
        ExpandableLayout painel = a.findViewById(R.id.expandableLayout);
        assertFalse(painel.isExpanded());
        // The section header is found by its text; each click toggles the expandable panel, which
        // is opened here and closed at the end.
        View cabecalho = comTexto(a.getWindow().getDecorView(), a.getString(R.string.som_nova_mensagem));
        cabecalho.performClick();
        assertTrue(painel.isExpanded());
        RecyclerView rc = a.findViewById(R.id.rcSomSms);
        desenhar(rc);
        SonsAdapter sons = (SonsAdapter) rc.getAdapter();
        int gong = posicao(sons, "Gong");
        SonsAdapter.SoundHolder h = (SonsAdapter.SoundHolder) rc.findViewHolderForAdapterPosition(gong);
        // Clicking a row title chooses that sound; only the SMS key is written, and CONTACTONLINE
        // still returns the default "type".
        h.titleText.performClick();
        desenhar(rc);
        assertEquals("Gong", prefs("SONSCONFIG").getString("SMS", null));
        assertEquals("type", prefs("SONSCONFIG").getString("CONTACTONLINE", "type"));

        // The holder is fetched again after re-laying the list, because choosing a sound rebinds
        // the rows.
        h = (SonsAdapter.SoundHolder) rc.findViewHolderForAdapterPosition(gong);
        // Play toggles: the first click starts playback and enables the seek bar, the second
        // pauses, and the third resumes.
        h.playButton.performClick();
        assertTrue(sons.mediaPlayer.isPlaying());
        assertTrue(h.seekBar.isEnabled());
        h.playButton.performClick();
        assertFalse(sons.mediaPlayer.isPlaying());
        h.playButton.performClick();
        assertTrue(sons.mediaPlayer.isPlaying());

        // Pausing the activity releases the player, sets the field to null and resets the playing
        // position to -1.
        c.pause();
        assertNull(sons.mediaPlayer);
        assertEquals(-1, sons.currentPlayingPosition);

        cabecalho.performClick();
        assertFalse(painel.isExpanded());
    }

    @Test
    public void soundThatCannotBePreparedLeavesTheRowIdle() {
        TelaConfiguracoesSons a = open(TelaConfiguracoesSons.class);
        RecyclerView rc = a.findViewById(R.id.rcSomSms);
        desenhar(rc);
        SonsAdapter sons = (SonsAdapter) rc.getAdapter();
        SonsAdapter.SoundHolder h = (SonsAdapter.SoundHolder) rc.findViewHolderForAdapterPosition(posicao(sons, "Gong"));
        // A null MediaInfo means the shadow player has nothing to prepare, and two clicks must
        // leave no player and the seek bar disabled.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        h.playButton.performClick();
        h.playButton.performClick();
        assertNull(sons.mediaPlayer);
        assertFalse(h.seekBar.isEnabled());
    }

    /**
     * Linear search over audioItems by exact title, returning -1 when absent.
     */
    static int posicao(SonsAdapter s, String titulo) {
        for (int i = 0; i < s.audioItems.size(); i++)
            if (s.audioItems.get(i).title.equals(titulo)) return i;
        return -1;
    }

    @Test
    public void soundList_noDuplicatesEveryTitleIsARawAndChoiceReadBack() {
        // A stored choice must come back as songSelected, while the SMS list, with nothing stored,
        // shows "type".
        prefs("SONSCONFIG").edit().putString("CONTACTONLINE", "Kiss").apply();
        TelaConfiguracoesSons a = open(TelaConfiguracoesSons.class);
        SonsAdapter online = (SonsAdapter) ((RecyclerView) a.findViewById(R.id.rcSomContactOnline)).getAdapter();
        assertEquals("Kiss", online.songSelected);
        assertEquals("type", ((SonsAdapter) ((RecyclerView) a.findViewById(R.id.rcSomSms)).getAdapter()).songSelected);

        Set<String> vistos = new HashSet<>();
        // Index 0 is skipped; from index 1 on, each title must be unique ignoring case.
        for (int i = 1; i < online.audioItems.size(); i++) {
            // The raw resource name is the lower-cased title with spaces turned into underscores,
            // so "Gong" must map to raw "gong".
            String t = online.audioItems.get(i).title;
            assertTrue("duplicado: " + t, vistos.add(t.toLowerCase()));
            // Notificacao plays the raw named after the stored title.
            assertEquals(online.audioItems.get(i).resId,
                    app.getResources().getIdentifier(t.toLowerCase().replace(" ", "_"), "raw", app.getPackageName()));
        }
        // Exactly 21 distinct titles follow index 0.
        assertEquals(21, vistos.size());
    }

    @Test
    public void displayOptionsAndDarkMode() {
        SettingsDisplayActivity a = open(SettingsDisplayActivity.class);
        SharedPreferences design = prefs("DESIGN");
        TextView modo = a.findViewById(R.id.txtDarkModeEnabled);
        // With nothing stored, the dark mode label reads auto.
        assertEquals(a.getString(R.string.auto), modo.getText().toString());

        ((CheckBox) a.findViewById(R.id.chOffline)).performClick();
        // Unchecking show-offline writes false and sets RESULT_OK, so the caller learns the
        // display settings changed.
        assertFalse(design.getBoolean("mostrar_offline", true));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        a.findViewById(R.id.rbNome).performClick();
        // The sort choice is stored as the chosen radio button's own view id.
        assertEquals(R.id.rbNome, design.getInt("ordenar", 0));
        a.findViewById(R.id.imgPequenoo).performClick();
        // Each size button stores a fixed value and swaps button backgrounds, here av_ocupado on
        // the medium one and av_online on the normal one.
        assertEquals(496, design.getInt("tipo_amigos", 0));
        assertEquals(R.drawable.av_ocupado, shadowOf(a.findViewById(R.id.imgMedioo).getBackground()).getCreatedFromResId());
        a.findViewById(R.id.imgNormal).performClick();
        assertEquals(164, design.getInt("tipo_fav", 0));
        assertEquals(R.drawable.av_online, shadowOf(a.findViewById(R.id.imgNormal).getBackground()).getCreatedFromResId());

        ((View) modo.getParent()).performClick();
        // Clicking the row that holds the label opens the dark mode screen for a result, with
        // request code 65.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DarkModeActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(65, r.requestCode);
    }

    @Test
    public void darkMode_valuesAndReopenShowsChoice() {
        // botoes, valores and modos are parallel arrays: each button must store valores[i] under
        // DARKMODE and set modos[i] as the AppCompat night mode.
        int[] botoes = {R.id.rbDesativado, R.id.rbAuto, R.id.rbAtivado};
        int[] valores = {16, 0, 32};
        int[] modos = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_YES};
        for (int i = 0; i < botoes.length; i++) {
            ActivityController<DarkModeActivity> dc = Robolectric.buildActivity(DarkModeActivity.class).setup().visible();
            DarkModeActivity d = dc.get();
            d.findViewById(botoes[i]).performClick();
            TestSupport.idle();
            assertEquals(valores[i], prefs("DESIGN").getInt("DARKMODE", -1));
            assertEquals(modos[i], AppCompatDelegate.getDefaultNightMode());
            assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
            // Each screen is torn down before the next, so every pass starts from a fresh
            // activity.
            dc.pause().stop().destroy();
        }
        ActivityController<DarkModeActivity> dc = Robolectric.buildActivity(DarkModeActivity.class).setup();
        // The last pass chose rbAtivado, so a reopened screen checks that button and the display
        // screen shows ativado.
        assertEquals(R.id.rbAtivado, ((RadioGroup) dc.get().findViewById(R.id.rgDarkMode)).getCheckedRadioButtonId());
        dc.pause().stop().destroy();
        SettingsDisplayActivity tela = open(SettingsDisplayActivity.class);
        assertEquals(tela.getString(R.string.ativado), ((TextView) tela.findViewById(R.id.txtDarkModeEnabled)).getText().toString());
    }

    @Test
    public void privacySwitchesSaved() {
        TelaConfiguracoesPrivacidade a = open(TelaConfiguracoesPrivacidade.class);
        Switch musica = a.findViewById(R.id.switch1), busca = a.findViewById(R.id.switch2);
        // Both switches start on when nothing is stored; switch2 writes privacidade and switch1
        // writes music.
        assertTrue(musica.isChecked());
        assertTrue(busca.isChecked());
        busca.performClick();
        assertFalse(prefs("DESIGN").getBoolean("privacidade", true));
        musica.performClick();
        assertFalse(prefs("DESIGN").getBoolean("music", true));
        // A reopened screen reads the stored false back.
        assertFalse(open(TelaConfiguracoesPrivacidade.class).<Switch>findViewById(R.id.switch2).isChecked());
    }

    @Test
    public void privacy_musicOffReplacesOnlyASongPhrase() {
        UserSession s = UserSession.getInstance();
        StubBackend.Usuario ana = StubBackend.state().usuario(1);
        String normal = s.getFrase();
        TelaConfiguracoesPrivacidade a = open(TelaConfiguracoesPrivacidade.class);
        Switch musica = a.findViewById(R.id.switch1);
        // Turning music off while the phrase is ordinary leaves the phrase unchanged.
        musica.performClick();
        assertEquals(normal, s.getFrase());

        musica.performClick();
        // A phrase starting with the note character is a song phrase; once it reaches the stub
        // user, turning music off must replace it in the session and, asynchronously, on the
        // backend.
        s.updateFrase(a, "\u266a\u266b Smooth sax \u266b\u266a");
        TestSupport.waitFor(() -> ana.frase.startsWith("\u266a"));
        musica.performClick();
        assertFalse(s.getFrase().startsWith("\u266a"));
        TestSupport.waitFor(() -> !ana.frase.startsWith("\u266a"));
    }

    @Test
    public void chatAppearanceFontStylesColourEnter() {
        TelaConfiguracoesConversa a = open(TelaConfiguracoesConversa.class);
        SharedPreferences fc = prefs("FONTCOLOR");
        TextView exemplo = a.findViewById(R.id.txtExample);
        // textView48 is drawn in the current scene colour.
        assertEquals(UserSession.getInstance().getScene().getCor(), ((TextView) a.findViewById(R.id.textView48)).getCurrentTextColor());

        ((Spinner) a.findViewById(R.id.spnFonte)).setSelection(3);
        TestSupport.idle();
        // The spinner position, here 3, is stored under FONTE.
        assertEquals(3, fc.getInt("FONTE", 0));
        ((CheckBox) a.findViewById(R.id.chNegrito)).performClick();
        ((CheckBox) a.findViewById(R.id.chRiscado)).performClick();
        assertTrue(fc.getBoolean("NEGRITO", false));
        assertTrue(fc.getBoolean("RISCADO", false));

        ColorPickerView cor = a.findViewById(R.id.colorPicker);
        long t = SystemClock.uptimeMillis();
        // A touch-down inside the picker sets its colour, which is stored under COLOR at once and
        // differs from #1aa18d.
        cor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cor.getWidth() / 3f, cor.getHeight() / 4f, 0));
        assertEquals(cor.getColor(), fc.getInt("COLOR", 0));
        assertNotEquals(android.graphics.Color.parseColor("#1aa18d"), fc.getInt("COLOR", 0));

        ((CheckBox) a.findViewById(R.id.chTeclaEnterEnvia)).performClick();
        // The Enter-sends option is written to DESIGN, not FONTCOLOR.
        assertTrue(prefs("DESIGN").getBoolean("ENTERENVIA", false));

        // Reopening reads font and bold back; italic was never clicked and stays unchecked.
        TelaConfiguracoesConversa b = open(TelaConfiguracoesConversa.class);
        assertEquals(3, ((Spinner) b.findViewById(R.id.spnFonte)).getSelectedItemPosition());
        assertTrue(((CheckBox) b.findViewById(R.id.chNegrito)).isChecked());
        assertFalse(((CheckBox) b.findViewById(R.id.chItalico)).isChecked());
    }

    @Test
    public void aboutSupportersAndFaq() {
        AboutAppActivity a = open(AboutAppActivity.class);
        RecyclerView apoiadores = a.findViewById(R.id.rcApoiadores), faq = a.findViewById(R.id.rcFaq);
        // Two supporters and four FAQ entries are listed.
        assertEquals(2, apoiadores.getAdapter().getItemCount());
        assertEquals(4, faq.getAdapter().getItemCount());

        View linha = apoiadores.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Bruno Lima", ((TextView) linha.findViewById(R.id.txtNome)).getText().toString());
        // btnClm opens the supporter's profile by id, 2 for this row, and btnFace opens a view
        // intent for a web address.
        linha.findViewById(R.id.btnClm).performClick();
        Intent perfil = next(a);
        assertEquals(UserProfileActivity.class.getName(), perfil.getComponent().getClassName());
        assertEquals(2, perfil.getIntExtra("id", 0));
        linha.findViewById(R.id.btnFace).performClick();
        Intent face = next(a);
        assertEquals(Intent.ACTION_VIEW, face.getAction());
        assertEquals("https://www.facebook.com/", face.getDataString());

        View pergunta = faq.findViewHolderForAdapterPosition(0).itemView;
        // The first FAQ row shows its question text.
        assertNotNull(comTexto(pergunta, "Como adiciono um contato?"));
    }
}

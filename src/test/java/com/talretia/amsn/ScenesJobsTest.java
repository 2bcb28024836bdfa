/*
 * Robolectric tests that drive the scene, profile and share screens against the StubBackend user
 * signed in as number 1. setUp empties the static Firestore document map and deletes the stored
 * scene image, so seeded places, profile documents and uploads from one test never reach the next.
 * The helpers seed Local documents and force a layout so RecyclerView and Spinner children exist.
 * They also build a solid red 200x160 PNG and serve it behind a content Uri, so screens that read
 * the gallery get real image bytes. Each test checks both what the screen shows and what it wrote
 * to UserSession, Firestore or the stub user.
 */
package com.talretia.amsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.rarepebble.colorpicker.ColorPickerView;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Local;
import com.talretia.amsn.Entidades.Region;
import com.talretia.amsn.Entidades.UserInformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import app.entity.Scene;
import app.entity.UserSession;
import stubserver.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class ScenesJobsTest {

    /**
     * Stub record of the signed-in user; tests poll its fields to learn when an asynchronous save
     * has reached the backend.
     */
    StubBackend.Usuario ana;

    /**
     * EventBus subscriber that counts ProfileChangedEvent posts, so a test can check that one save
     * publishes exactly one event.
     */
    public static class Ouvinte {
        public int perfil;

        @Subscribe
        public void onPerfil(app.model.events.ProfileChangedEvent e) {
            perfil++;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        ana = TestSupport.signIn(1);
        // Reflection reaches the private static documents map, and clearing it removes every
        // document that earlier tests wrote.
        Field f = FirebaseFirestore.class.getDeclaredField("documents");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        // Deleting this path before each test means a custom-scene upload starts with no earlier
        // image stored there.
        FirebaseStorage.getInstance().getReference().child("scenes/scene1.jpg").delete();
    }

    /**
     * Builds a Local with one Region per name, in argument order; with no names the place has an
     * empty region list.
     */
    static Local local(String nome, String... regioes) {
        Local l = new Local();
        l.name = nome;
        for (String r : regioes) {
            Region region = new Region();
            region.name = r;
            l.regions.add(region);
        }
        return l;
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, then layout forces an 800x1600 frame, and idling
     * lets adapters bind so getChildAt returns filled rows.
     */
    static void layout(View v) {
        v.measure(0, 0);
        v.layout(0, 0, 800, 1600);
        TestSupport.idle();
    }

    /**
     * Real PNG bytes let decoding, cropping and Palette work on an actual image rather than an
     * empty stream.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap b = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 30, 30));
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Uri conteudo(byte[] bytes) {
        Uri uri = Uri.parse("content://galeria/imagem/7");
        // The supplier makes a new stream on each open, so the same Uri can be read more than
        // once.
        shadowOf(App.instance.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    @Test
    public void ownProfileSavesPhraseAvatarAndPlace() {
        // Two places are seeded, "rj" with two regions and "sp" with three, which gives the
        // spinner counts checked below.
        FirebaseFirestore.getInstance().collection("Local").document("rj").set(local("Rio de Janeiro", "Centro", "Zona Sul"));
        FirebaseFirestore.getInstance().collection("Local").document("sp").set(local("São Paulo", "Centro", "Zona Leste", "Zona Oeste"));
        Ouvinte ouvinte = new Ouvinte();
        EventBus.getDefault().register(ouvinte);
        TelaMeuPerfil a = Robolectric.buildActivity(TelaMeuPerfil.class,
                new Intent(App.instance, TelaMeuPerfil.class).putExtra("alterarImagem", true)).setup().visible().get();
        TestSupport.idle();

        AlertDialog avatares = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alterarImagem extra makes the screen open the avatar list on start; clicking item 7
        // stores the text "7" in foto.
        assertEquals(41, avatares.getListView().getAdapter().getCount());
        shadowOf(avatares).clickOnItem(7);
        assertEquals("7", a.foto);

        Spinner spnLocal = a.findViewById(R.id.spnLocal), spnRegion = a.findViewById(R.id.spnRegion);
        layout(a.getWindow().getDecorView());
        assertEquals(View.VISIBLE, spnLocal.getVisibility());
        // Two documents give two places, and the region spinner starts at two because Rio de
        // Janeiro, with Centro and Zona Sul, is selected first.
        assertEquals(2, spnLocal.getCount());
        assertEquals(2, spnRegion.getCount());
        spnLocal.setSelection(1);
        layout(a.getWindow().getDecorView());
        // Choosing São Paulo rebuilds the region spinner from that place, so it now holds three
        // regions, and index 2 is Zona Oeste.
        assertEquals(3, spnRegion.getCount());
        spnRegion.setSelection(2);

        ((EditText) a.findViewById(R.id.edtFrase)).setText("  Nova frase ");
        // The spaces around the typed phrase must be trimmed on save, which is why the wait below
        // compares against "Nova frase".
        a.findViewById(R.id.btnSalvar).performClick();
        // Saving is asynchronous, so the wait ends only when both phrase and avatar reach the stub
        // user; the subscriber is removed after that so the count is final.
        TestSupport.waitFor(() -> "Nova frase".equals(ana.frase) && "7".equals(ana.foto));
        EventBus.getDefault().unregister(ouvinte);

        UserSession s = UserSession.getInstance();
        assertEquals("Nova frase", s.getFrase());
        assertEquals("7", s.getFoto());
        assertEquals(1, s.getEnderecoId());
        assertEquals(1, ana.enderecoId);
        assertEquals("sp", s.getUserInformation().getLocalId());
        assertEquals("São Paulo", s.getUserInformation().location.getName());
        // Reading the UsuariosInformation document back shows the place id reached Firestore and
        // not only the local session.
        assertEquals("sp", FirebaseFirestore.getInstance().collection("UsuariosInformation").document(ana.uid).get()
                .getResult().toObject(UserInformation.class).getLocalId());
        assertEquals(1, ouvinte.perfil);
        assertEquals(a.getString(R.string.perfil_salvo), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // A fresh screen with no extras must restore the saved place: the region spinner selects
        // Zona Oeste and the label joins place and region with " - ".
        TelaMeuPerfil reaberta = Robolectric.buildActivity(TelaMeuPerfil.class).setup().visible().get();
        TestSupport.idle();
        assertEquals("Zona Oeste", ((Spinner) reaberta.findViewById(R.id.spnRegion)).getSelectedItem());
        assertEquals("São Paulo - Zona Oeste", ((TextView) reaberta.findViewById(R.id.txtLocal)).getText().toString());
    }

    /**
     * With the frase extra the phrase field takes focus and no avatar dialog opens. A place
     * without regions leaves the region spinner empty, and saving then stores an empty local id
     * while still closing the screen.
     */
    @Test
    public void phraseExtraFocusesAndPlaceWithoutRegionIsNotSaved() {
        FirebaseFirestore.getInstance().collection("Local").document("ilha").set(local("Ilha"));
        TelaMeuPerfil a = Robolectric.buildActivity(TelaMeuPerfil.class,
                new Intent(App.instance, TelaMeuPerfil.class).putExtra("frase", true)).setup().visible().get();
        TestSupport.idle();
        assertTrue(a.findViewById(R.id.edtFrase).hasFocus());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((Spinner) a.findViewById(R.id.spnRegion)).getCount());

        a.findViewById(R.id.btnCena).performClick();
        // The scene button only starts the scene picker.
        assertEquals(TelasSelecionarCenas.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnSalvar).performClick();
        assertEquals("", UserSession.getInstance().getUserInformation().getLocalId());
        assertTrue(a.isFinishing());
    }

    /**
     * Covers the scene list, recolouring through the colour dialog, and the two-click create flow,
     * where the first click crops and the second creates the scene.
     */
    @Test
    public void chooseRecolourAndCreateCustomScene() {
        TelasSelecionarCenas a = Robolectric.buildActivity(TelasSelecionarCenas.class).setup().visible().get();
        TestSupport.idle();
        RecyclerView rc = a.findViewById(R.id.rcScene);
        layout(rc);
        // Six scenes are listed; clicking the second row makes "floresta" current and moves the
        // txtEssa marker from row 0 to row 1.
        assertEquals(6, rc.getAdapter().getItemCount());
        rc.getChildAt(1).performClick();
        layout(rc);
        assertEquals("floresta", UserSession.getInstance().getScene().getName());
        assertEquals(View.VISIBLE, rc.getChildAt(1).findViewById(R.id.txtEssa).getVisibility());
        assertEquals(View.GONE, rc.getChildAt(0).findViewById(R.id.txtEssa).getVisibility());

        shadowOf(a).clickMenuItem(R.id.opCor);
        AlertDialog cor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ColorPickerView) shadowOf(cor).getView()).observers.get(0).updateColor(new ColorPickerView.ObservableColor(0xFF00AA00));
        // Calling updateColor on the picker's first observer delivers a colour as a drag would,
        // and the positive button then commits it to the session scene.
        cor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0xFF00AA00, UserSession.getInstance().getScene().getCor());

        // With storage permission granted, the floating button goes straight to the create screen.
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.fab).performClick();
        Intent criar = shadowOf(a).getNextStartedActivity();
        assertEquals(TelaCriarPropriaScene.class.getName(), criar.getComponent().getClassName());

        TelaCriarPropriaScene c = Robolectric.buildActivity(TelaCriarPropriaScene.class, criar).setup().visible().get();
        Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning RESULT_OK with the content Uri feeds the PNG to the screen, whose button then
        // offers the crop action.
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(conteudo(png())));
        Button btn = c.findViewById(R.id.btnSalvar);
        assertEquals(c.getString(R.string.cortar), btn.getText().toString());
        btn.performClick();
        // the dominant colour comes from Palette's background task
        TestSupport.waitFor(() -> btn.getText().toString().equals(c.getString(R.string.criar_cena)) && c.corSelecionada != 0xFF00AA00);
        // The cropped bitmap is 612x490 rather than the 200x160 source.
        assertEquals(612, c.fotoRecortada.getWidth());
        assertEquals(490, c.fotoRecortada.getHeight());
        // The second click creates the scene: it is named "custom", takes the Palette colour and
        // points at a local image file, and it later reaches the stub user's cena.
        btn.performClick();
        TestSupport.waitFor(c::isFinishing);

        Scene cena = UserSession.getInstance().getScene();
        assertEquals("custom", cena.getName());
        assertEquals(c.corSelecionada, cena.getCor());
        assertTrue(new File(Uri.parse(cena.getImagem()).getPath()).isFile());
        TestSupport.waitFor(() -> ana.cena.contains("custom"));

        // Cancelling the photo pick closes the screen.
        TelaCriarPropriaScene d = Robolectric.buildActivity(TelaCriarPropriaScene.class, criar).setup().get();
        // Returning RESULT_CANCELED from the photo picker must finish the screen.
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(d.isFinishing());
    }

    @Test
    public void shareTextAndImageToAFriend() throws Exception {
        // Room database "amigos" seeded with friends 2 and 5, named from the stub users; it is
        // closed before the share screen uses it.
        Banco db = Room.databaseBuilder(App.instance, Banco.class, "amigos").allowMainThreadQueries().build();
        for (int id : new int[]{2, 5}) {
            Friends f = new Friends();
            f.id = id;
            f.name = StubBackend.state().usuario(id).nome;
            db.friendsDao().insert(f);
        }
        db.close();

        Activity a = Robolectric.buildActivity(TelaCompartilhar.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Olha isso")).setup().visible().get();
        RecyclerView rc = a.findViewById(R.id.rcContatos);
        // The contact adapter is attached asynchronously, so the test waits for it before laying
        // out rows.
        TestSupport.waitFor(() -> rc.getAdapter() != null);
        layout(rc);
        assertEquals(2, rc.getAdapter().getItemCount());
        assertEquals("Eduarda Alves", ((TextView) rc.getChildAt(1).findViewById(R.id.txtNome)).getText().toString());
        // Row 1 is friend 5; a text share opens the conversation with the text in TEXTEXTRA and
        // finishes the share screen.
        rc.getChildAt(1).performClick();
        Intent conversa = shadowOf(a).getNextStartedActivity();
        assertEquals(TelaConversa.class.getName(), conversa.getComponent().getClassName());
        assertEquals(5, ((Friends) conversa.getParcelableExtra("friend")).getId());
        assertEquals("Olha isso", conversa.getStringExtra("TEXTEXTRA"));
        assertTrue(a.isFinishing());

        byte[] bytes = png();
        Activity b = Robolectric.buildActivity(TelaCompartilhar.class, new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, conteudo(bytes))).setup().visible().get();
        RecyclerView rc2 = b.findViewById(R.id.rcContatos);
        TestSupport.waitFor(() -> rc2.getAdapter() != null);
        layout(rc2);
        // Row 0 is friend 2; an image share writes the stream to a file and passes its path in the
        // "list" extra, and that file must be the same length as the PNG.
        rc2.getChildAt(0).performClick();
        Intent imagem = shadowOf(b).getNextStartedActivity();
        assertEquals(TelaPreEnviarImagem.class.getName(), imagem.getComponent().getClassName());
        assertEquals(2, ((Friends) imagem.getParcelableExtra("friend")).getId());
        ArrayList<String> list = imagem.getStringArrayListExtra("list");
        assertEquals(1, list.size());
        assertEquals(bytes.length, Files.readAllBytes(new File(list.get(0)).toPath()).length);

        // Without a signed-in user the share is refused.
        UserSession.getInstance().prefs().edit().putBoolean("logado", false).commit();
        // With "logado" false in the session prefs, the share screen finishes at once and shows a
        // toast asking the user to sign in.
        Activity c = Robolectric.buildActivity(TelaCompartilhar.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x")).setup().get();
        assertTrue(c.isFinishing());
        assertEquals(c.getString(R.string.entre_para_compartilhar), ShadowToast.getTextOfLatestToast());
    }

    /**
     * While the dialog is open the picker recolours the screen's scene live; the negative button
     * must restore the earlier colour in the session, in the screen's scene and on the floating
     * button's tint.
     */
    @Test
    public void colourDialogCancelKeepsTheScene() {
        TelasSelecionarCenas a = Robolectric.buildActivity(TelasSelecionarCenas.class).setup().visible().get();
        TestSupport.idle();
        int antes = UserSession.getInstance().getScene().getCor();
        shadowOf(a).clickMenuItem(R.id.opCor);
        AlertDialog cor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ColorPickerView) shadowOf(cor).getView()).observers.get(0).updateColor(new ColorPickerView.ObservableColor(0xFFAA0000));
        assertEquals(0xFFAA0000, a.getCurrentScene().getCor());
        cor.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(antes, UserSession.getInstance().getScene().getCor());
        assertEquals(antes, a.getCurrentScene().getCor());
        assertEquals(antes, a.fab.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void failedUploadKeepsTheSceneWhenAnOldImageExists() throws Exception {
        // an image uploaded earlier stays at the path, and the new upload cannot be written over it
        File antiga = new File(System.getProperty("java.io.tmpdir"), "amsn-storage/scenes/scene1.jpg");
        // mkdirs creates the folders so the link can be placed at the stored image's path.
        antiga.getParentFile().mkdirs();
        // The link points at a file the test process cannot write, so storing the new image fails.
        Files.createSymbolicLink(antiga.toPath(), new File("/proc/version").toPath());
        String antes = UserSession.getInstance().getScene().toString();
        TelaCriarPropriaScene c = Robolectric.buildActivity(TelaCriarPropriaScene.class).setup().get();
        // Setting fotoRecortada and putting criar_cena on the button skips picking and cropping
        // and goes straight to the create step.
        c.fotoRecortada = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Button btn = c.findViewById(R.id.btnSalvar);
        btn.setText(R.string.criar_cena);
        btn.performClick();
        TestSupport.idle();
        // The link is removed before asserting, so a failed assertion does not leave it behind for
        // the next test.
        antiga.delete();
        assertEquals(c.getString(R.string.algo_deu_errado), ShadowToast.getTextOfLatestToast());
        // Comparing the serialised scene before and after shows that a failed upload leaves the
        // current scene untouched and only raises the generic error toast.
        assertEquals(antes, UserSession.getInstance().getScene().toString());
    }

    @Test
    public void customSceneKeepsUserInformation() {
        UserSession s = UserSession.getInstance();
        UserInformation info = new UserInformation();
        info.bio = "Oi, sou a Ana";
        info.localId = "sp";
        // setNewUser rewrites the session from its current fields plus a UserInformation
        // serialised by toString, so the session holds a known bio and place id.
        s.setNewUser(App.instance, s.getId(), s.getNome(), s.getStatus(), s.getFoto(), s.getFrase(), s.getScene().toString(),
                s.getEnderecoId(), info.toString());
        TelaCriarPropriaScene c = Robolectric.buildActivity(TelaCriarPropriaScene.class).setup().get();
        c.fotoRecortada = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Button btn = c.findViewById(R.id.btnSalvar);
        btn.setText(R.string.criar_cena);
        btn.performClick();
        // Creating a custom scene rewrites the session's scene, and the asserts below check that
        // bio and place id survive that rewrite.
        TestSupport.waitFor(c::isFinishing);
        assertEquals("custom", s.getScene().getName());
        assertEquals("Oi, sou a Ana", s.getUserInformation().getBio());
        assertEquals("sp", s.getUserInformation().getLocalId());
    }
}

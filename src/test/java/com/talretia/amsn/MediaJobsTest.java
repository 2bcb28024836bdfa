/*
 * Robolectric tests for sending and receiving media in a chat with one friend. They cover the
 * image preview screen, the upload services for images, audio, documents and video, the download
 * service, the image viewer and the received rows in the conversation screen. Each test signs in
 * as user 1 and seeds a Room database with that friend. It writes real files into a temporary
 * folder, runs a service and then polls the Realtime Database and the backend notification list
 * until the expected counts appear. Counts are read before each run, so records left by earlier
 * tests do not break the assertions.
 */
package com.talretia.amsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.AudioMessage;
import com.talretia.amsn.Entidades.FotoMessage;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.Entidades.VideoMessage;
import com.talretia.amsn.Servicos.BaixarFiles;
import com.talretia.amsn.Servicos.EnviarAudio;
import com.talretia.amsn.Servicos.EnviarDocumentos;
import com.talretia.amsn.Servicos.EnviarImagens;
import com.talretia.amsn.Servicos.EnviarVideo;
import com.talretia.filepicker.filter.entity.AudioFile;
import com.talretia.filepicker.filter.entity.BaseFile;
import com.talretia.filepicker.filter.entity.NormalFile;
import com.talretia.filepicker.filter.entity.VideoFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.entity.FileMessage;
import stubserver.StubBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {
    /**
     * Conversation key shared by the friend's paraId and every received message. Remote messages
     * are read under mensagens/CHAVE, and every uploaded object path is expected to start with "/"
     * plus this key.
     */
    static final String CHAVE = "conversa_1_2_3f6c1e0a9b8d47e2a5c4b1d0e9f8a7b63c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f";
    /**
     * Decoded once with flag 0 (Base64.DEFAULT). The same bytes are written to every .png file and
     * uploaded as every image object.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    Application app;
    Banco db;
    /**
     * The only friend, id 2, inserted again in every setUp. Intents carry it under the "friend"
     * extra.
     */
    Friends bruno;
    /**
     * Shared backend state. Its notificacoes list only grows, so tests compare its size against a
     * value read before the run.
     */
    StubBackend.State backend;
    /**
     * A fresh folder per test. Names such as sumiu.mp4 and apagado.doc are built in it but never
     * written, so they stand for files that vanished.
     */
    File pasta;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The backend is obtained and user 1 signed in before the database is built, so services
        // see a signed-in sender.
        backend = TestSupport.backend();
        TestSupport.signIn(1);
        // allowMainThreadQueries lets the assertions call the DAOs directly on the test thread.
        db = Room.databaseBuilder(app, Banco.class, "amigos").allowMainThreadQueries().build();
        bruno = new Friends();
        bruno.id = 2;
        bruno.name = "Bruno Lima";
        bruno.foto = "2";
        bruno.paraId = CHAVE;
        db.friendsDao().insert(bruno);
        pasta = Files.createTempDirectory("midia").toFile();
    }

    @After
    public void tearDown() {
        // Closing the database releases it, so the next setUp can build it again under the same
        // name.
        db.close();
    }

    String arquivo(String nome, byte[] dados) throws IOException {
        // Returns the path as a string, because the picker beans and intents carry paths, not File
        // objects.
        File f = new File(pasta, nome);
        Files.write(f.toPath(), dados);
        return f.getPath();
    }

    <T extends BaseFile> T bean(T b, String path) {
        // Fills a picker bean from a path. For a path never written, File.length() returns 0 while
        // the name is still set, so the bean looks like an empty file.
        b.name = new File(path).getName();
        b.path = path;
        b.size = new File(path).length();
        return b;
    }

    /** As Android runs an IntentService: created, then the intent handled on its worker thread. */
    static void rodar(Class<? extends IntentService> cls, Intent... intents) throws Exception {
        // Only the first intent is given to the controller. create() runs onCreate, then every
        // intent is handled in order on one extra thread, and join() blocks until the last
        // onHandleIntent returns. Work those calls start in the background may still be running,
        // which is why callers poll afterwards.
        IntentService s = Robolectric.buildService(cls, intents[0]).create().get();
        Thread t = new Thread(() -> {
            for (Intent i : intents) tratar(s, i);
        });
        t.start();
        t.join();
    }

    static void tratar(IntentService s, Intent i) {
        // Dispatches on the runtime class. Anything other than the three senders is cast to
        // BaixarFiles, so EnviarVideo cannot go through here; its test calls onHandleIntent
        // directly.
        if (s instanceof EnviarImagens) ((EnviarImagens) s).onHandleIntent(i);
        else if (s instanceof EnviarAudio) ((EnviarAudio) s).onHandleIntent(i);
        else if (s instanceof EnviarDocumentos) ((EnviarDocumentos) s).onHandleIntent(i);
        else ((BaixarFiles) s).onHandleIntent(i);
    }

    /** Children of a node in the Realtime Database stand-in. */
    static List<DataSnapshot> filhos(String no) {
        List<DataSnapshot> lista = new ArrayList<>();
        // A one-element array lets the anonymous listener set a flag that this method can read
        // while polling.
        boolean[] pronto = {false};
        FirebaseDatabase.getInstance().getReference().child(no).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                // Children are copied in snapshot order. Callers use subList on that order to pick
                // the records added by the current run.
                for (DataSnapshot c : s.getChildren()) lista.add(c);
                pronto[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        // Blocks until onDataChange has filled the list. onCancelled does not set the flag.
        TestSupport.waitFor(() -> pronto[0]);
        return lista;
    }

    static List<Mensagens> remotas(String no, int tipo) {
        List<Mensagens> lista = new ArrayList<>();
        // Reads the conversation's children under the given node and keeps those whose tipo
        // matches, converting each matching child a second time for the result.
        for (DataSnapshot c : filhos(no + "/" + CHAVE)) if (c.getValue(Mensagens.class).tipo == tipo) lista.add(c.getValue(Mensagens.class));
        return lista;
    }

    static List<Map<String, Object>> pedidosDeNotificacao() {
        List<Map<String, Object>> lista = new ArrayList<>();
        // Each notification request is read as a raw map, so tests can check keys such as "tipo"
        // without an entity class.
        for (DataSnapshot c : filhos("notificationRequests")) lista.add(c.getValue(Map.class));
        return lista;
    }

    int tipoNoRoom(int tipo) {
        int n = 0;
        // Counts only the messages with friend 2 in Room, so both the sent and the received rows
        // of the conversation are included.
        for (Mensagens m : db.mensagensDao().getMessagesWith(2)) if (m.tipo == tipo) n++;
        return n;
    }

    @Test
    public void imagensComLegendas() throws Exception {
        ArrayList<String> duas = new ArrayList<>(Arrays.asList(arquivo("a.png", PNG), arquivo("b.png", PNG)));
        Intent abrir = new Intent(app, TelaPreEnviarImagem.class).putExtra("list", new ArrayList<>(duas)).putExtra("friend", bruno);
        TelaPreEnviarImagem tela = Robolectric.buildActivity(TelaPreEnviarImagem.class, abrir).setup().get();
        // The pager starts with one page per path in the "list" extra.
        assertEquals(2, tela.photoPager.getAdapter().getCount());

        // Adicionar: o Pix abre com as atuais pre-selecionadas; cancelado nao muda nada
        tela.adicionarImagem(null);
        // Adding opens the picker for a result. It must receive the current paths as preselected,
        // so it can return the full new selection.
        ShadowActivity.IntentForResult pix = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(Pix.class.getName(), pix.intent.getComponent().getClassName());
        assertEquals(256, pix.requestCode);
        assertEquals(duas, ((Options) pix.intent.getSerializableExtra("options")).preSelectedUrls);
        // A cancelled result leaves the two pages. An OK result replaces the list with the
        // returned three paths, so pager, thumbnails and delete button all reflect three.
        shadowOf(tela).receiveResult(pix.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, tela.photoPager.getAdapter().getCount());
        ArrayList<String> tres = new ArrayList<>(duas);
        tres.add(arquivo("c.png", PNG));
        shadowOf(tela).receiveResult(pix.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Pix.IMAGE_RESULTS, new ArrayList<>(tres)));
        assertEquals(3, tela.photoPager.getAdapter().getCount());
        assertEquals(3, ((RecyclerView) tela.findViewById(R.id.rcMiniaturas)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.btnExcluir).getVisibility());

        String[] legendas = {"Praia", "Montanha", "Cidade"};
        for (int i = 0; i < 3; i++) {
            // A caption is typed while its page is current, so each text is stored for that page.
            // Returning to page 0 must restore "Praia".
            tela.photoPager.setCurrentItem(i);
            tela.caption.setText(legendas[i]);
        }
        tela.photoPager.setCurrentItem(0);
        assertEquals("Praia", tela.caption.getText().toString());

        // Remover a primeira: mostra a nova primeira (antes pulava uma)
        tela.findViewById(R.id.btnExcluir).performClick();
        // After deleting page 0 the pager stays at index 0 and shows the caption of the former
        // page 1. The captions list shifts the same way.
        assertEquals(0, tela.photoPager.getCurrentItem());
        assertEquals("Montanha", tela.caption.getText().toString());
        assertEquals(Arrays.asList("Montanha", "Cidade"), tela.captions);

        tela.enviar(null);
        assertTrue(tela.isFinishing());
        Intent envio = shadowOf(tela).getNextStartedService();
        assertEquals(EnviarImagens.class.getName(), envio.getComponent().getClassName());
        // Sending finishes the screen and starts EnviarImagens with the paths of b and c, indexes
        // 1 and 2 of tres.
        assertEquals(tres.subList(1, 3), envio.getStringArrayListExtra("list"));

        // Baselines taken before the run. The wait needs two more remote type-840 messages and two
        // more pushes.
        int avisos = backend.notificacoes.size(), antes = remotas("mensagens", 840).size();
        rodar(EnviarImagens.class, envio);
        TestSupport.waitFor(() -> remotas("mensagens", 840).size() == antes + 2 && backend.notificacoes.size() == avisos + 2);
        assertEquals(2, tipoNoRoom(840));
        List<String> textos = new ArrayList<>();
        for (Mensagens m : remotas("mensagens", 840)) {
            FotoMessage foto = new FotoMessage(m.message);
            textos.add(foto.getText());
            // Only messages sent by user 1 are checked for the upload path, since the node may
            // also hold messages from the friend.
            if (m.de == 1) assertTrue(foto.getUrl().startsWith("/" + CHAVE + "/images/image"));
        }
        assertTrue(textos.containsAll(Arrays.asList("Montanha", "Cidade")));
        // The first new push goes to "2", the friend's id as a string.
        assertEquals("2", backend.notificacoes.get(avisos).get("to"));
    }

    @Test
    public void estadoSalvoAoRecriar() throws Exception {
        ArrayList<String> tres = new ArrayList<>(Arrays.asList(arquivo("a.png", PNG), arquivo("b.png", PNG), arquivo("c.png", PNG)));
        Intent abrir = new Intent(app, TelaPreEnviarImagem.class).putExtra("list", new ArrayList<>(tres)).putExtra("friend", bruno);
        ActivityController<TelaPreEnviarImagem> c = Robolectric.buildActivity(TelaPreEnviarImagem.class, abrir).setup();
        // Page 2 is removed before recreate(), so the recreated activity must rebuild two paths,
        // two pages and the friend from saved state rather than from the original intent.
        c.get().photoPager.setCurrentItem(2);
        c.get().remover(null);
        c.recreate();
        assertEquals(2, c.get().imagePaths.size());
        assertEquals(2, c.get().photoPager.getAdapter().getCount());
        assertEquals(2, c.get().friend.getId());
    }

    @Test
    public void videos() throws Exception {
        ArrayList<VideoFile> videos = new ArrayList<>();
        videos.add(bean(new VideoFile(), arquivo("ferias.mp4", new byte[2048])));
        videos.add(bean(new VideoFile(), arquivo("festa.mp4", new byte[4096])));
        // Never written, so its upload should fail while the other two succeed.
        videos.add(bean(new VideoFile(), new File(pasta, "sumiu.mp4").getPath()));
        int pedidos = pedidosDeNotificacao().size(), antes = remotas("mensagens", 43).size();
        // Built without an intent. onHandleIntent runs on the test thread and returns while
        // uploads continue.
        EnviarVideo s = Robolectric.buildService(EnviarVideo.class).create().get();
        s.onHandleIntent(new Intent(app, EnviarVideo.class).putExtra("friend", bruno).putParcelableArrayListExtra("list", videos));
        // uma tarefa por video, contada ao comecar; o servico para quando todas acabam
        assertEquals(3, s.numberOfTasks);
        TestSupport.waitFor(() -> s.numberOfTasks == 0);
        assertTrue(shadowOf(s).isStoppedBySelf());
        List<Mensagens> enviados = remotas("mensagens", 43);
        // Only the two real files produce messages, and they must be appended after the baseline.
        assertEquals(antes + 2, enviados.size());
        for (Mensagens m : enviados.subList(antes, antes + 2)) {
            VideoMessage v = new VideoMessage(m.message);
            assertEquals("video/mp4", v.getMimeType());
            assertTrue(v.getFirebasePath().startsWith("/" + CHAVE + "/videos/video"));
            assertTrue(Arrays.asList("ferias.mp4", "festa.mp4").contains(v.getName()));
            // cada mensagem leva o proprio video
            File baixado = new File(pasta, "baixado");
            FirebaseStorage.getInstance().getReference().child(v.getFirebasePath()).getFile(baixado);
            // 2048 bytes for ferias.mp4 and 4096 for festa.mp4 prove each message points to its
            // own upload.
            assertEquals(v.getName().equals("ferias.mp4") ? 2048 : 4096, baixado.length());
        }
        // One notification request for each successful video.
        assertEquals(pedidos + 2, pedidosDeNotificacao().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));
        assertNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void audiosEDocumentos() throws Exception {
        ArrayList<AudioFile> audios = new ArrayList<>();
        audios.add(bean(new AudioFile(), arquivo("samba.mp3", new byte[1000])));
        audios.add(bean(new AudioFile(), arquivo("forro.mp3", new byte[1500])));
        int avisos = backend.notificacoes.size(), antes = remotas("mensagens", 47).size();
        rodar(EnviarAudio.class, new Intent(app, EnviarAudio.class).putExtra("friend", bruno).putParcelableArrayListExtra("list", audios));
        // Waits for two remote type-47 messages and two pushes. Room must also hold both rows.
        TestSupport.waitFor(() -> remotas("mensagens", 47).size() == antes + 2 && backend.notificacoes.size() == avisos + 2);
        assertEquals(2, tipoNoRoom(47));
        for (Mensagens m : remotas("mensagens", 47).subList(antes, antes + 2)) {
            AudioMessage a = new AudioMessage(m.message);
            assertEquals("audio/mpeg", a.getMimeType());
            assertEquals("mp3", a.getExtension());
            assertTrue(a.getUrl().startsWith("/" + CHAVE + "/audios/audio"));
        }

        ArrayList<NormalFile> docs = new ArrayList<>();
        docs.add(bean(new NormalFile(), arquivo("relatorio final.pdf", "pdf".getBytes())));
        docs.add(bean(new NormalFile(), arquivo("planilha.xls", "xls".getBytes())));
        // Never written, so exactly one of the three documents fails.
        docs.add(bean(new NormalFile(), new File(pasta, "apagado.doc").getPath()));
        int pedidos = pedidosDeNotificacao().size(), docsAntes = remotas("mensagens", 4484).size();
        rodar(EnviarDocumentos.class, new Intent(app, EnviarDocumentos.class).putExtra("friend", bruno).putParcelableArrayListExtra("list", docs));
        TestSupport.waitFor(() -> remotas("mensagens", 4484).size() == docsAntes + 2);
        List<String> extensoes = new ArrayList<>();
        for (Mensagens m : remotas("mensagens", 4484).subList(docsAntes, docsAntes + 2)) extensoes.add(new FileMessage(m.message).getExtension());
        assertTrue(extensoes.containsAll(Arrays.asList("pdf", "xls")));
        // o documento que nao subiu e avisado
        assertEquals("Falha ao enviar apagado.doc", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> pedidosDeNotificacao().size() == pedidos + 2);
        // The first new notification request of this run is typed "file".
        assertEquals("file", pedidosDeNotificacao().get(pedidos).get("tipo"));
    }

    @Test
    public void iconeDeDocumentoSemExtensao() {
        // The name has no extension, so the icon is chosen from the image/png MIME type.
        assertEquals(R.drawable.image_file, new FileMessage("{\"mimeType\":\"image/png\",\"name\":\"foto\"}").getIcone());
    }

    /**
     * Builds a message from friend 2 to user 1 in this conversation. Callers may shift time
     * afterwards to set the order.
     */
    Mensagens recebida(String id, int tipo, String conteudo) {
        Mensagens m = new Mensagens();
        m.id = id;
        m.de = 2;
        m.para = 1;
        m.paraId = CHAVE;
        m.tipo = tipo;
        m.message = conteudo;
        m.time = System.currentTimeMillis();
        return m;
    }

    String noStorage(String caminho, byte[] dados) {
        // Storage children are addressed without a leading slash. The returned path adds one,
        // matching the "/"+CHAVE form that messages store.
        FirebaseStorage.getInstance().getReference().child(caminho).putBytes(dados);
        return "/" + caminho;
    }

    @Test
    public void baixarEVisualizar() throws Exception {
        List<Intent> chegadas = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            FotoMessage foto = new FotoMessage();
            // Two images plus one audio, one video and one document, each uploaded first. The
            // document is deliberately stored under the images path.
            foto.setUrl(noStorage(CHAVE + "/images/foto" + i, PNG));
            foto.setExtension("png");
            foto.setText("Foto " + i);
            chegadas.add(new Intent().putExtra("mensagem", recebida("f" + i, 840, foto.toString())));
        }
        AudioMessage audio = new AudioMessage();
        audio.setUrl(noStorage(CHAVE + "/audios/a1", new byte[800]));
        audio.setName("musica");
        chegadas.add(new Intent().putExtra("mensagem", recebida("a1", 47, audio.toString())));
        VideoMessage video = new VideoMessage();
        video.setFirebasePath(noStorage(CHAVE + "/videos/v1", new byte[900]));
        video.setExtension("mp4");
        chegadas.add(new Intent().putExtra("mensagem", recebida("v1", 43, video.toString())));
        FileMessage doc = new FileMessage();
        doc.setUrl(noStorage(CHAVE + "/images/d1", "pdf".getBytes()));
        doc.setName("contrato");
        doc.setExtension("pdf");
        chegadas.add(new Intent().putExtra("mensagem", recebida("d1", 4484, doc.toString())));
        FotoMessage perdida = new FotoMessage();
        // This object is never uploaded, so its download must fail and its message must never
        // reach Room.
        perdida.setUrl("/" + CHAVE + "/images/nao-existe");
        perdida.setExtension("png");
        chegadas.add(new Intent().putExtra("mensagem", recebida("x1", 840, perdida.toString())));

        // All six intents pass through one service instance in order.
        rodar(BaixarFiles.class, chegadas.toArray(new Intent[0]));
        String[] ids = {"f1", "f2", "a1", "v1", "d1"};
        // Polls until each of the five downloadable ids has a Room row.
        TestSupport.waitFor(() -> {
            for (String id : ids) if (db.mensagensDao().findById(id) == null) return false;
            return true;
        });
        assertNull(db.mensagensDao().findById("x1"));
        // Every stored message is marked as viewed, and its JSON carries the local path of the
        // downloaded file.
        for (String id : ids) assertTrue(db.mensagensDao().findById(id).visualizada);
        FotoMessage f1 = new FotoMessage(db.mensagensDao().findById("f1").message);
        assertEquals("Foto 1", f1.getText());
        assertTrue(new File(f1.getPathRecebido()).isFile());
        assertEquals("Foto 2", new FotoMessage(db.mensagensDao().findById("f2").message).getText());
        assertTrue(new File(new AudioMessage(db.mensagensDao().findById("a1").message).getPathRecebido()).isFile());
        // The saved video name is expected to end with the sender suffix "_2" before the
        // extension.
        assertTrue(new VideoMessage(db.mensagensDao().findById("v1").message).getPathRecebido().endsWith("_2.mp4"));
        String local = new FileMessage(db.mensagensDao().findById("d1").message).getPathRecebido();
        // "2.pdf" but not "..pdf" requires the stored extension to be joined with a single dot.
        assertTrue(local.endsWith("2.pdf") && !local.endsWith("..pdf"));
        assertTrue(new File(local).isFile());
        // os objetos baixados saem do Storage
        assertFalse(FirebaseStorage.getInstance().getReference().child(CHAVE + "/images/foto1").getDownloadUrl().isSuccessful());

        // Visualizar: legenda visivel quando existe; um toque esconde barra e legenda, outro as mostra
        Intent ver = new Intent(app, VisualizarImagem.class).putExtra("path", f1.getPathRecebido()).putExtra("texto", "Foto 1");
        VisualizarImagem tela = Robolectric.buildActivity(VisualizarImagem.class, ver).setup().get();
        // The image loads asynchronously, so the test waits for a drawable before checking the
        // caption.
        TestSupport.waitFor(() -> ((ImageView) tela.findViewById(R.id.img)).getDrawable() != null);
        TextView legenda = tela.findViewById(R.id.textView55);
        assertEquals(View.VISIBLE, legenda.getVisibility());
        assertEquals("Foto 1", legenda.getText().toString());
        // Each tap toggles both the top bar and the caption, GONE then VISIBLE again.
        tela.findViewById(R.id.img).performClick();
        assertEquals(View.GONE, tela.findViewById(R.id.upBar).getVisibility());
        assertEquals(View.GONE, legenda.getVisibility());
        tela.findViewById(R.id.img).performClick();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.upBar).getVisibility());
        assertEquals(View.VISIBLE, legenda.getVisibility());
        tela.voltar(null);
        assertTrue(tela.isFinishing());

        // Without the "texto" extra the caption view stays GONE.
        VisualizarImagem semTexto = Robolectric.buildActivity(VisualizarImagem.class, new Intent(app, VisualizarImagem.class).putExtra("path", f1.getPathRecebido())).setup().get();
        assertEquals(View.GONE, semTexto.findViewById(R.id.textView55).getVisibility());
    }

    @Test
    public void linhasRecebidas_duracaoEArquivo() throws Exception {
        TimeZone zona = TimeZone.getDefault();
        // The SDK level and the default time zone are saved so that the finally block can restore
        // them for later tests.
        int sdk = Build.VERSION.SDK_INT;
        // Fuso de meia hora (UTC+5:30): a duracao nao ganha os 30 minutos do fuso
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ActivityController<TelaConversa> c = null;
        try {
            AudioMessage audio = new AudioMessage();
            audio.setPathRecebido(arquivo("musica.mp3", new byte[800]));
            // 65000 ms is 65 s, which is 1 minute and 5 seconds, hence "01:05".
            audio.setDuration(65000L);
            db.mensagensDao().insert(recebida("a1", 47, audio.toString()));
            FileMessage doc = new FileMessage();
            doc.setPathRecebido(arquivo("contrato.pdf", "pdf".getBytes()));
            doc.setMimeType("application/pdf");
            Mensagens d1 = recebida("d1", 4484, doc.toString());
            // One second later, so the document is expected in row 1 after the audio.
            d1.time += 1000;
            db.mensagensDao().insert(d1);
            c = Robolectric.buildActivity(TelaConversa.class, new Intent(app, TelaConversa.class).putExtra("friend", bruno)).setup();
            TelaConversa conversa = c.get();
            TestSupport.waitFor(() -> conversa.adapter != null && conversa.adapter.getItemCount() == 2);
            // Measuring and laying out the RecyclerView makes it create child views that
            // getChildAt can return.
            conversa.chatList.measure(0, 0);
            conversa.chatList.layout(0, 0, 800, 1600);
            assertEquals("01:05", ((TextView) conversa.chatList.getChildAt(0).findViewById(R.id.txtTempoTotal)).getText().toString());

            // Abaixo da API 24 o documento segue ao visualizador como file://
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            conversa.chatList.getChildAt(1).performClick();
            Intent escolha = shadowOf(conversa).getNextStartedActivity();
            // The started activity is a chooser, so the document URI is read from its
            // EXTRA_INTENT.
            assertEquals(Uri.fromFile(new File(doc.getPathRecebido())), ((Intent) escolha.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        } finally {
            // Restored in finally, so a failed assertion cannot leave the lowered SDK level, a
            // live activity or the changed time zone behind.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            if (c != null) c.pause().stop().destroy();
            TimeZone.setDefault(zona);
        }
    }
}

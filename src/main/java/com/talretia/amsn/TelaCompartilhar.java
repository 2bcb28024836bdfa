/*
 * Share target for text or images. When a user session exists, it loads the saved friends from
 * Room on a background thread and, for images, first copies the shared stream into the cache. The
 * UI thread then gets a CompartilharAdapter built either with the image type and the cached file
 * Uri or with the text type and the shared text.
 */
package com.talretia.amsn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.util.Helpers;

import com.talretia.amsn.Adapters.CompartilharAdapter;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.entity.UserSession;
import app.model.base.BaseActivity;

// Alvo de compartilhamento (SEND de texto ou imagem): lista os amigos; a imagem vai antes para um arquivo do cache.
public class TelaCompartilhar extends BaseActivity {

    public RecyclerView rcContatos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session there is no friend list to show, so the screen finishes before
        // inflating any layout.
        if (!UserSession.getInstance().hasUser()) {
            Toast.makeText(this, R.string.entre_para_compartilhar, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_compartilhar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.compartilhar_com);
        applyScene(UserSession.getInstance().getScene());
        rcContatos = findViewById(R.id.rcContatos);
        rcContatos.setLayoutManager(new LinearLayoutManager(this));

        Intent intent = getIntent();
        // Decided by the MIME type prefix: "image/jpeg" takes the image branch, while "text/plain"
        // or a missing type takes the text branch.
        boolean imagem = intent.getType() != null && intent.getType().startsWith("image/");
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        new Thread(() -> {
            Banco db = Helpers.Common.database(getApplicationContext());
            List<Friends> amigos = db.friendsDao().getAll();
            db.close();
            // The copy runs here, off the UI thread, before the adapter is built with its Uri.
            Uri arquivo = imagem ? copiarImagem(stream) : null;
            runOnUiThread(() -> rcContatos.setAdapter(imagem
                    ? new CompartilharAdapter(this, amigos, MensagensAdapter.MENSAGEM_DE_IMAGEM, arquivo)
                    : new CompartilharAdapter(this, amigos, MensagensAdapter.MENSAGEM_DE_TEXTO, intent.getStringExtra(Intent.EXTRA_TEXT))));
        }).start();
    }

    public Uri copiarImagem(Uri stream) {
        // The millisecond prefix gives each share its own file name in the cache directory.
        File file = new File(getCacheDir(), System.currentTimeMillis() + "compartilhada.jpg");
        try (InputStream in = getContentResolver().openInputStream(stream); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }
}

/*
 * Profile editor. onCreate fills the name, phrase and avatar from UserSession and starts an
 * asynchronous Firestore read of the "Local" collection, which fills the location spinners. locais
 * and localIds are parallel lists in document order, so one spinner position indexes both. salvar
 * reads the current form, writes the changed values through the session, posts ProfileChangedEvent
 * and closes the screen.
 */
package com.talretia.amsn;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.talretia.amsn.Entidades.Local;
import com.talretia.amsn.Entidades.Region;
import com.talretia.amsn.Entidades.UserInformation;
import com.talretia.amsn.Utils.ImageUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.entity.UserSession;
import app.model.LocalRegionSpinnerListener;
import app.model.base.BaseActivity;
import app.model.events.ProfileChangedEvent;

// Meu perfil: frase, avatar e local/regiao (locais da colecao "Local"); a cena abre TelasSelecionarCenas.
public class TelaMeuPerfil extends BaseActivity {

    public EditText edtFrase;
    public ImageView img;
    public Spinner spnLocal, spnRegion;
    /**
     * Avatar key that is shown and saved: it starts as the session's value and becomes the picked
     * list position as a string.
     */
    public String foto;
    public ArrayList<Local> locais = new ArrayList<>();
    public ArrayList<String> localIds = new ArrayList<>();
    public ArrayAdapter<String> regioesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_meu_perfil);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        UserSession session = UserSession.getInstance();
        ((TextView) findViewById(R.id.txtNome)).setText(session.getNome());
        edtFrase = findViewById(R.id.edtFrase);
        edtFrase.setText(session.getFrase());
        img = findViewById(R.id.img);
        foto = session.getFotoRight();
        ImageUtils.loadAvatar(this, img, foto);
        img.setOnClickListener(v -> escolherAvatar());
        findViewById(R.id.btnCena).setOnClickListener(v -> startActivity(new Intent(this, TelasSelecionarCenas.class)));
        findViewById(R.id.btnSalvar).setOnClickListener(v -> salvar());
        spnLocal = findViewById(R.id.spnLocal);
        spnRegion = findViewById(R.id.spnRegion);

        UserInformation information = session.getUserInformation();
        // Shows the saved place as "name - region", or the name alone when regiao is empty.
        if (information.location != null) ((TextView) findViewById(R.id.txtLocal)).setText(information.location.getName() + (information.regiao.isEmpty() ? "" : " - " + information.regiao));
        carregarLocais(information);

        // The "frase" extra opens the screen with the phrase field focused, the cursor at the end
        // and the keyboard requested; "alterarImagem" opens the avatar picker at once.
        if (getIntent().getBooleanExtra("frase", false)) {
            edtFrase.requestFocus();
            edtFrase.setSelection(edtFrase.length());
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        if (getIntent().getBooleanExtra("alterarImagem", false)) escolherAvatar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the front, so a scene chosen in TelasSelecionarCenas shows when
        // that screen closes.
        applyScene(UserSession.getInstance().getScene());
        ImageUtils.loadCoverImage(this, findViewById(R.id.imgCover), UserSession.getInstance().getScene(), false);
    }

    // Os spinners aparecem quando ha locais; a primeira selecao (a do layout) nao troca as regioes.
    public void carregarLocais(UserInformation information) {
        FirebaseFirestore.getInstance().collection("Local").get().addOnSuccessListener(snapshot -> {
            ArrayList<String> nomes = new ArrayList<>();
            for (DocumentSnapshot document : snapshot.getDocuments()) {
                Local local = document.toObject(Local.class);
                locais.add(local);
                localIds.add(document.getId());
                nomes.add(local.getName());
            }
            if (locais.isEmpty()) return;
            // indexOf gives -1 for an empty or unknown localId, and Math.max turns that into 0,
            // the first local.
            int atual = Math.max(0, localIds.indexOf(information.getLocalId()));
            spnLocal.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, nomes));
            spnLocal.setSelection(atual);
            regioesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());
            for (Region region : locais.get(atual).getRegions()) regioesAdapter.add(region.getName());
            spnRegion.setAdapter(regioesAdapter);
            // A saved region missing from this local's list also falls back to position 0.
            spnRegion.setSelection(Math.max(0, regioesAdapter.getPosition(information.regiao)));
            // Attached only after both initial selections are set, and handed the shared regions
            // adapter, the locais list and the region spinner.
            spnLocal.setOnItemSelectedListener(new LocalRegionSpinnerListener(this, regioesAdapter, locais, spnRegion));
            // The spinners stay hidden when the read fails or finds no documents, because both of
            // those exits come before this point.
            spnLocal.setVisibility(View.VISIBLE);
            spnRegion.setVisibility(View.VISIBLE);
        });
    }

    public void escolherAvatar() {
        // Resource ids from ImageUtils; the picked position, not the id, becomes foto.
        final List<Integer> avatares = ImageUtils.getAvatarResIds();
        new AlertDialog.Builder(this).setTitle(R.string.escolha_um_avatar).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return avatares.size();
            }

            @Override
            public Object getItem(int position) {
                return avatares.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycles convertView when the list offers one and creates a new ImageView only
                // otherwise.
                ImageView imagem = convertView != null ? (ImageView) convertView : new ImageView(TelaMeuPerfil.this);
                // 72 dp in pixels: at density 2.0 each row is 144 px tall.
                int lado = (int) (72 * getResources().getDisplayMetrics().density);
                imagem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lado));
                imagem.setImageResource(avatares.get(position));
                return imagem;
            }
        }, (dialog, which) -> {
            // Picking the third avatar stores "2"; nothing is saved until salvar runs.
            foto = String.valueOf(which);
            ImageUtils.loadAvatar(this, img, foto);
        }).show();
    }

    // Frase e avatar pela sessao; o local (com uma regiao escolhida) vai para "UsuariosInformation".
    public void salvar() {
        UserSession session = UserSession.getInstance();
        UserInformation information = session.getUserInformation();
        // The location is written only after the Firestore read has filled locais and a region is
        // selected. A local with no regions has no selected item, so that choice is not saved.
        if (!locais.isEmpty() && spnRegion.getSelectedItem() != null) {
            information.localId = localIds.get(spnLocal.getSelectedItemPosition());
            information.setLocation(locais.get(spnLocal.getSelectedItemPosition()));
            information.regiao = (String) spnRegion.getSelectedItem();
            // set replaces the whole document under the user's uid with this object's fields.
            FirebaseFirestore.getInstance().collection("UsuariosInformation").document(session.getUid()).set(information);
        }
        String frase = edtFrase.getText().toString().trim();
        // The phrase and avatar are pushed only when they differ from the session, which avoids
        // sending unchanged values.
        if (!frase.equals(session.getFrase())) session.updateFrase(this, frase);
        if (!foto.equals(session.getFotoRight())) session.enviar(this, "foto", foto, null, null);
        // Stores the session again with the new foto, the new phrase and the profile information
        // as JSON, keeping id, name, status, scene and address id as they were.
        session.setNewUser(this, session.getId(), session.getNome(), session.getStatus(), foto, frase,
                session.getScene().toString(), session.getEnderecoId(), information.toString());
        EventBus.getDefault().post(new ProfileChangedEvent());
        Toast.makeText(this, R.string.perfil_salvo, Toast.LENGTH_SHORT).show();
        finish();
    }
}

/*
 * Fills the profile's about tab for a person passed in the fragment arguments. A ProfilePresenter
 * drives the display through the ProfileView methods here, which show or hide each row. The
 * fragment first asks the presenter for song and friendship data, then reads the person's
 * information document from Firestore and hands it to the presenter. It falls back to the default
 * loader when the person has no uid, no document exists or the read fails.
 */
package app.ui.profile;

import android.os.Bundle;
import app.util.Helpers;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.Entidades.UserInformation;
import com.talretia.amsn.R;

import java.util.Locale;

import app.ui.view.ProfileView;

// Aba "mais": bio, local, idade, relacionamento, genero, musica e a amizade.
public class ProfileAboutFragment extends Fragment implements ProfileView {
    public Pessoa pessoa;
    public ProfilePresenter presenter;
    public TextView txtSituacao, txtBio, txtLocal, txtIdade, txtRelacionamento, txtGenero, txtMusica;
    public View pbSituacao;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perfil_sobre, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Requires arguments holding a Pessoa under the key pessoa, as ProfilePagerAdapter
        // supplies.
        pessoa = getArguments().getParcelable("pessoa");
        pbSituacao = view.findViewById(R.id.pbSituacao);
        txtSituacao = view.findViewById(R.id.txtSituacao);
        txtBio = view.findViewById(R.id.txtBio);
        txtLocal = view.findViewById(R.id.txtLocal);
        txtIdade = view.findViewById(R.id.txtIdade);
        txtRelacionamento = view.findViewById(R.id.txtRelacionamento);
        txtGenero = view.findViewById(R.id.txtGenero);
        txtMusica = view.findViewById(R.id.txtMusica);

        presenter = new ProfilePresenter(this);
        // The person is assigned before the presenter's first two calls run.
        presenter.person = pessoa;
        presenter.updateSongInfo();
        presenter.loadFriendStatus();
        // One default loader serves all three fallback paths.
        ProfileDefaultLoader padrao = new ProfileDefaultLoader(presenter);
        // Without a uid there is no document to read, so the defaults are applied at once.
        if (!Helpers.Utils.hasValue(pessoa.uid)) {
            padrao.onDefaultRequested();
            return;
        }
        FirebaseFirestore.getInstance().collection("UsuariosInformation").document(pessoa.uid).get()
                .addOnSuccessListener(doc -> {
                    // A missing document, or one that maps to null, takes the default path.
                    UserInformation info = doc.exists() ? doc.toObject(UserInformation.class) : null;
                    if (info == null) {
                        padrao.onDefaultRequested();
                        return;
                    }
                    // The Local id is the country code sent at login.
                    if (Helpers.Utils.hasValue(info.getLocalId()))
                        txtLocal.setText(texto(R.string.local_x, new Locale("", info.getLocalId()).getDisplayCountry(new Locale("pt", "BR"))));
                    // The presenter is passed in explicitly because applyInformation is called
                    // through the class.
                    ProfilePresenter.applyInformation(presenter, info);
                })
                .addOnFailureListener(e -> padrao.onDefaultRequested());
    }

    /**
     * Formats a string resource with one argument; txtBio only supplies a context, so any bound
     * view would do.
     */
    public String texto(int res, String valor) {
        return txtBio.getContext().getString(res, valor);
    }

    /**
     * Sets the text and makes the row visible again, since the hide methods set rows to GONE.
     */
    public static void mostrar(TextView v, String texto) {
        v.setText(texto);
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSongInformation() {
        txtMusica.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSongInformation() {
        txtMusica.setVisibility(View.GONE);
    }

    @Override
    public void showBiografia(String bio) {
        mostrar(txtBio, bio);
    }

    @Override
    public void hideLocation() {
        txtLocal.setVisibility(View.GONE);
    }

    @Override
    public void showAge(String age) {
        mostrar(txtIdade, texto(R.string.idade_x, age));
    }

    @Override
    public void hideAge() {
        txtIdade.setVisibility(View.GONE);
    }

    @Override
    public void showRelationship(String relationship) {
        mostrar(txtRelacionamento, texto(R.string.relacionamento_x, relationship));
    }

    @Override
    public void hideRelationship() {
        txtRelacionamento.setVisibility(View.GONE);
    }

    @Override
    public void showGender(String gender) {
        mostrar(txtGenero, texto(R.string.genero_x, gender));
    }

    @Override
    public void hideGender() {
        txtGenero.setVisibility(View.GONE);
    }

    /**
     * The loading indicator for the friendship status is a separate view from the text that
     * isFriends and isNotFriends fill.
     */
    @Override
    public void showLoadingSituation() {
        pbSituacao.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingSituation() {
        pbSituacao.setVisibility(View.GONE);
    }

    @Override
    public void isFriends() {
        txtSituacao.setText(R.string.sao_amigos);
    }

    @Override
    public void isNotFriends() {
        txtSituacao.setText(R.string.nao_sao_amigos);
    }
}

/*
 * Fills the profile's "recent" tab with the status phrase and the scene image of the person passed
 * in the fragment arguments. Clicks on the image go to the hosting activity.
 */
package app.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.CustomViews.TextViewCLM;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.R;
import com.talretia.amsn.Utils.ImageUtils;

import app.entity.Scene;

// Aba "recente": a frase e a cena da pessoa.
public class ProfileRecentFragment extends Fragment {
    public Pessoa pessoa;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perfil_recente, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Requires a Parcelable "pessoa" argument; without it, getArguments() or pessoa is null
        // and the next calls throw.
        pessoa = getArguments().getParcelable("pessoa");
        TextViewCLM txtFrase = view.findViewById(R.id.txtFrase);
        txtFrase.setFrase(pessoa.getFrase());
        ImageView imgCena = view.findViewById(R.id.imgCena);
        // The scene is stored as a JSON string on Pessoa and parsed here into a Scene before the
        // cover is set.
        ImageUtils.setCoverImage(imgCena, Scene.fromJson(pessoa.getScene()));
        // The cast requires the host activity to be a UserProfileActivity; any other host throws
        // ClassCastException on click.
        imgCena.setOnClickListener(v -> ((UserProfileActivity) getActivity()).seeScene(v));
    }
}

/*
 * Loads the friend list of the person passed in the fragment arguments and shows it in a
 * RecyclerView. The GET response is parsed with Gson into Friends, and each one becomes a Pessoa
 * through toPessoa. The adapter and this fragment share the amigos list, so each adapter.add also
 * grows amigos.
 */
package app.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Adapters.PessoasAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.R;

import java.util.ArrayList;
import java.util.List;

import app.model.network.AppRetryPolicy;

// Aba "pessoas": os amigos da pessoa (amigos/{id}).
public class ProfileFriendsFragment extends Fragment {
    public Pessoa pessoa;
    /**
     * Handed to PessoasAdapter by reference, so it only fills through adapter.add and is empty
     * until the response arrives.
     */
    public ArrayList<Object> amigos = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perfil_pessoas, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Requires a Parcelable "pessoa" argument; without arguments, getArguments() is null and
        // this line throws.
        pessoa = getArguments().getParcelable("pessoa");
        RecyclerView rcAmigos = view.findViewById(R.id.rcAmigos);
        rcAmigos.setLayoutManager(new LinearLayoutManager(getContext()));
        PessoasAdapter adapter = new PessoasAdapter(getActivity(), amigos);
        rcAmigos.setAdapter(adapter);
        StringRequest request = new StringRequest(Request.Method.GET, "https://api.example/amigos/" + pessoa.getId(), response -> {
            List<Friends> lista = new Gson().fromJson(response, new TypeToken<List<Friends>>() {
            }.getType());
            // Gson's fromJson returns null for an empty body, so the loop is skipped and the list
            // stays empty.
            if (lista != null)
                for (Friends f : lista) adapter.add(f.toPessoa());
            // Checked after the rows are added: zero friends shows txtSemAmigos. On a request
            // error the callback only prints the stack trace, and this line never runs.
            view.findViewById(R.id.txtSemAmigos).setVisibility(amigos.isEmpty() ? View.VISIBLE : View.GONE);
        }, Throwable::printStackTrace);
        request.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(request);
    }
}

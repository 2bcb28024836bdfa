/*
 * Loads the users most recently online for the user's address id and shows them in a three-column
 * grid, leaving out the user's own entry. A link opens the full list screen. Request errors are
 * ignored, so the grid then stays empty.
 */
package app.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Adapters.SugestaoPessoasAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.R;
import com.talretia.amsn.TelaListarNovasPessoas;

import app.model.network.AppRetryPolicy;
import app.entity.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NewPeopleFragment extends Fragment {

    @Override
    public View onCreateView(
            @NotNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_fragment_inicio_new_people, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String urlLastestUsersOnline = "https://api.example/lastestusersonline/" + UserSession.getInstance().getEnderecoId() + "/0";
        Request<String> getNewUsersOnline = new StringRequest(Request.Method.GET, urlLastestUsersOnline, response -> {
            // The response may arrive after the view is gone; the inner getView check is what
            // guards the view work.
            if (getActivity() != null || getView() != null) {
                Gson gson = new Gson();
                List<Pessoa> pessoas = new ArrayList<>(gson.fromJson(response, new TypeToken<ArrayList<Pessoa>>(){}.getType()));
                //vou remover o user id para não mostrar entre os resultados
                Pessoa user = new Pessoa();
                user.setId(UserSession.getInstance().getId());
                pessoas.remove(user);
                if(getView() != null){
                    RecyclerView rcLatestOnline = getView().findViewById(R.id.rcLatestOnline);
                    rcLatestOnline.setHasFixedSize(true);
                    rcLatestOnline.setLayoutManager(new GridLayoutManager(getContext(), 3,  RecyclerView.VERTICAL, false));
                    rcLatestOnline.setAdapter(new SugestaoPessoasAdapter(getActivity(), pessoas));
                    // The see-all link is wired only after results arrive, and opens
                    // TelaListarNovasPessoas with ultimosOnline set to true.
                    getView().findViewById(R.id.txtSeeAllOnline).setOnClickListener(this::onSeeAllClick);
                }
            }
        }, error -> {});
        // Tagging with the class name lets this screen's queued requests be cancelled by tag
        // through the Volley queue.
        getNewUsersOnline.setTag(NewPeopleFragment.class.getName());
        getNewUsersOnline.setRetryPolicy(new AppRetryPolicy());
        App.requestQueue.add(getNewUsersOnline);
    }

    public final void onSeeAllClick(View view){
        startActivity(new Intent(getContext(), TelaListarNovasPessoas.class).putExtra("ultimosOnline", true));
    }
}

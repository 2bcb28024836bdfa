package com.talretia.amsn.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.CustomViews.TextViewCLM;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.R;
import com.talretia.amsn.TelaConversa;
import com.talretia.amsn.Utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

// Lista de amigos; tipo e o tamanho escolhido em DESIGN (496 pequeno, 164 normal, 236 medio, 526 grande).
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.AmigoHolder> {
    public Context context;
    public int tipo;
    /**
     * The full, unfiltered list; it is the caller's list object, not a copy.
     */
    public List<Friends> todos;
    public List<Friends> list;

    public FriendsAdapter(Context context, int tipo, List<Friends> amigos) {
        this.context = context;
        this.tipo = tipo;
        this.todos = amigos;
        this.list = amigos;
    }

    public List<Friends> getFriendsList() {
        return list;
    }

    /**
     * A null query restores the full list. The name is lowercased but the query is not, so "ana"
     * matches "Ana Paula" while "Ana" matches nothing. An empty query keeps every friend whose
     * shown name is not null.
     */
    public void filter(String query) {
        if (query == null) {
            list = todos;
        } else {
            list = new ArrayList<>();
            for (Friends f : todos) {
                if (f.getNameToShow() != null && f.getNameToShow().toLowerCase().contains(query)) list.add(f);
            }
        }
        // Refreshes every row, since the filtered list can differ anywhere.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public AmigoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_amigo, parent, false);
        // 496 gives 32dp, 164 gives 40dp, 526 gives 64dp, and anything else, including 236, gives
        // 48dp. At density 2.0, 48dp becomes 96px.
        int dp = tipo == 496 ? 32 : tipo == 164 ? 40 : tipo == 526 ? 64 : 48;
        ViewGroup.LayoutParams lp = view.findViewById(R.id.img).getLayoutParams();
        // Sized once per created holder, so tipo must be set before rows are created.
        lp.width = lp.height = (int) (dp * context.getResources().getDisplayMetrics().density);
        return new AmigoHolder(view);
    }

    @Override
    public void onBindViewHolder(AmigoHolder holder, int position) {
        Friends f = list.get(position);
        holder.txtNome.setText(f.getNameToShow());
        // Set on every bind, because a recycled view may come from a row with another state.
        holder.txtFrase.setVisibility(tipo == 496 ? View.GONE : View.VISIBLE);
        // While the friend is typing, the typing string replaces the phrase.
        holder.txtFrase.setFrase(f.isDigitando() ? context.getString(R.string.digitando) : f.getFrase());
        ImageUtils.loadAvatarWithStatus(context, holder.img, f.getFotoRight(), f.getStatus());
        // A null unread list counts as zero, so the badge is hidden.
        int naoLidas = f.getNaoLidas() == null ? 0 : f.getNaoLidas().size();
        holder.txtNaoLidas.setVisibility(naoLidas > 0 ? View.VISIBLE : View.GONE);
        holder.txtNaoLidas.setText(String.valueOf(naoLidas));
        // Only the fields written by writeToParcel travel, so the unread list and the typing flag
        // are not sent.
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, TelaConversa.class).putExtra("friend", f)));
    }

    public static class AmigoHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public TextView txtNome;
        public TextViewCLM txtFrase;
        public TextView txtNaoLidas;

        public AmigoHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img);
            txtNome = itemView.findViewById(R.id.txtNome);
            txtFrase = itemView.findViewById(R.id.txtFrase);
            txtNaoLidas = itemView.findViewById(R.id.txtNaoLidas);
        }
    }
}

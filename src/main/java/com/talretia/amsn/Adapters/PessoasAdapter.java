/*
 * Shows a mixed list of people and native ad placeholders in one RecyclerView. The view type is
 * chosen by each item's class. The items list is the caller's own list, so add changes it too.
 * Tapping a person opens their profile with that Pessoa.
 */
package com.talretia.amsn.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.CustomViews.TextViewCLM;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.R;
import com.talretia.amsn.Utils.ImageUtils;

import java.util.ArrayList;

/**
 * Pessoas e anuncios nativos na mesma lista (compartilhada com a tela).
 */
public class PessoasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids used by getItemViewType and onCreateViewHolder.
     */
    public static final int PESSOA = 0, ANUNCIO = 1;

    public Activity activity;
    /**
     * Shared with the creating screen; ProfileFriendsFragment reads the same list to tell whether
     * it is empty.
     */
    public ArrayList<Object> items;

    public PessoasAdapter(Activity activity, ArrayList<Object> items) {
        this.activity = activity;
        this.items = items;
    }

    public void add(Pessoa pessoa) {
        items.add(pessoa);
        // Notifies only the new last position, e.g. the fourth item is inserted at index 3.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not a Pessoa is drawn as an ad row.
        return items.get(position) instanceof Pessoa ? PESSOA : ANUNCIO;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ANUNCIO)
            return new RecyclerView.ViewHolder(new UnifiedNativeAdView(activity)) {
            };
        return new PessoaHolder(LayoutInflater.from(activity).inflate(R.layout.item_pessoa, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows are not bound here, only person rows.
        if (holder instanceof PessoaHolder) {
            Pessoa pessoa = (Pessoa) items.get(position);
            PessoaHolder h = (PessoaHolder) holder;
            h.txtNome.setText(pessoa.getNome());
            h.txtFrase.setFrase(pessoa.getFrase());
            ImageUtils.loadAvatar(activity, h.imageView, pessoa.getFotoRight());
        }
    }

    /**
     * Not static, so the click handler can reach activity and items.
     */
    public class PessoaHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView txtNome;
        public TextViewCLM txtFrase;

        public PessoaHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.imageView);
            txtNome = v.findViewById(R.id.txtNome);
            txtFrase = v.findViewById(R.id.txtFrase);
            // The position is read when the click happens, so the current item is opened even
            // after inserts above it.
            v.setOnClickListener(view -> activity.startActivity(new Intent(activity, UserProfileActivity.class)
                    .putExtra("pessoa", (Pessoa) items.get(getAdapterPosition()))));
        }
    }
}

/*
 * Shows suggested people as cards with an avatar and a first name, and opens a profile screen for
 * the person tapped. The adapter keeps the caller's List itself and reads its size, ids and items
 * on every call. The click handler looks the person up again by the row's current position. The
 * Activity both inflates the rows and launches UserProfileActivity with the Pessoa as the "pessoa"
 * extra, which putExtra only accepts if Pessoa is Serializable or Parcelable.
 */
package com.talretia.amsn.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.R;
import com.talretia.amsn.Utils.ImageUtils;

import java.util.List;

/**
 * Adapter que sugere ao usuario novos amigos
 */
public class SugestaoPessoasAdapter extends RecyclerView.Adapter<SugestaoPessoasAdapter.PessoaHolder> {

    public LayoutInflater layoutInflater;
    public List<Pessoa> list;
    public Activity c;

    public SugestaoPessoasAdapter(Activity c, List<Pessoa> list) {

        this.c = c;
        layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The person's id; RecyclerView only uses it when stable ids are enabled.
     */
    @Override
    public long getItemId(int position) {
        return list.get(position).getId();
    }

    @Override
    public void onBindViewHolder(PessoaHolder holder, int position) {

        Pessoa pessoa = list.get(position);

        String primeiroNome;
        // Takes the text before the first space, so "Ana Maria Silva" shows "Ana". A name made
        // only of spaces splits into an empty array, and the catch then keeps the original string.
        try {
            primeiroNome = pessoa.getNome().split(" ")[0];

        } catch (Exception e) {
            primeiroNome = pessoa.getNome();
        }

        holder.nameText.setText(primeiroNome);

        ImageUtils.loadAvatar(c, holder.photo, pessoa.getFotoRight());


    }

    @Override
    public PessoaHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing the parent with attach set to false gives the row the RecyclerView's layout
        // params and leaves attaching to the RecyclerView.
        View view = layoutInflater.inflate(R.layout.item_pessoas_sugestao, parent, false);
        return new PessoaHolder(view);

    }

    public class PessoaHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView photo;
        public TextView nameText;

        public PessoaHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.imageView);
            nameText = itemView.findViewById(R.id.txtNome);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // The position is read at click time, so it matches the item even if rows moved after
            // binding.
            c.startActivity(new Intent(c, UserProfileActivity.class).putExtra("pessoa", list.get(getAdapterPosition())));

        }
    }
}

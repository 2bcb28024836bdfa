/*
 * Shows the friend list for sharing and sets each row's tap from tipo. The payload comes from one
 * of two constructors: one keeps a file Uri, the other a text. Each row shows only the friend's
 * display name. Click listeners are set in onBindViewHolder and removed again when a row is
 * recycled.
 */
package com.talretia.amsn.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.R;
import com.talretia.amsn.TelaConversa;
import com.talretia.amsn.TelaPreEnviarImagem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Friend picker for sharing, where tipo decides what a tap does. With 840 the tap sends the file
 * uri's path to TelaPreEnviarImagem; with 508 it opens TelaConversa with texto and finishes the host. Any other
 * tipo leaves rows with no click action.
 */
public class CompartilharAdapter extends RecyclerView.Adapter<CompartilharAdapter.FriendViewHolder>{

    /**
     * Rows index this list by the position captured at bind time, so the list must not change
     * without the adapter being notified.
     */
    public List<Friends> list;
    public Context context;
    public Banco db;
    public LayoutInflater layoutInflater;
    public int tipo;
    public Uri uri;
    public String texto;

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_compartilhar,parent,false);
        return new FriendViewHolder(v);
    }

    @Override
    public void onViewRecycled(FriendViewHolder holder) {
        super.onViewRecycled(holder);

        // Removing the listener leaves a recycled row with no action until onBindViewHolder sets
        // one again for its new position.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnTouchListener(null);
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, final int position) {

        if (tipo == MensagensAdapter.MENSAGEM_DE_IMAGEM) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, TelaPreEnviarImagem.class)
                            .putExtra("friend", list.get(position))
                            .putStringArrayListExtra("list", new ArrayList<>(Collections.singletonList(uri.getPath()))));
                }
            });
        } else if (tipo == MensagensAdapter.MENSAGEM_DE_TEXTO){
            // This branch needs the String constructor, since texto stays null otherwise and the
            // chat would get a null TEXTEXTRA.
            holder.itemView.setOnClickListener((v)->{
                context.startActivity(new Intent(context,TelaConversa.class)
                    .putExtra("friend",list.get(position))
                    .putExtra("TEXTEXTRA",texto));
                ((Activity)context).finish();
            });
        }

        // The nickname, or else the name, is shown for every tipo.
        holder.nameText.setText(list.get(position).getNameToShow());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Used for the file tipo; texto stays null. tipo has to match the payload given, because
     * onBindViewHolder reads only the field for that tipo.
     */
    public CompartilharAdapter(Context context, List<Friends> list, int tipo, Uri uri){
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        db = Room.databaseBuilder(context, Banco.class,"amigos").build();
        this.tipo = tipo;
        this.uri = uri;
    }
    /**
     * Used for the text tipo; uri stays null, so this adapter must not be given the image tipo.
     */
    public CompartilharAdapter(Context context, List<Friends> list, int tipo, String texto){
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        db = Room.databaseBuilder(context, Banco.class,"amigos").build();
        this.tipo = tipo;
        this.texto = texto;
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder{

        public TextView nameText;

        private FriendViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txtNome);
            CircleImageView photo = itemView.findViewById(R.id.imgFoto);
            TextView phrase = itemView.findViewById(R.id.txtFrase);
            TextView unread = itemView.findViewById(R.id.txtNaoLidas);
        }
    }

}

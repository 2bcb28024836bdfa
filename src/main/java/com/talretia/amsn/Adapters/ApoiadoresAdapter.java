/*
 * Lists the supporters from Apoiadores.getAll, loaded once in the constructor, with avatar, name
 * and role in each row. The row and its three buttons each get an ApoiadorClickListener for the
 * bound supporter. That listener picks its action from the id of the clicked view. The Facebook
 * and Instagram buttons open those links, while the row itself and the clm button open
 * UserProfileActivity by id. Listeners are set on every bind and removed on recycle.
 */
package com.talretia.amsn.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Entidades.Apoiadores;
import com.talretia.amsn.R;
import com.talretia.amsn.Utils.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ApoiadoresAdapter extends RecyclerView.Adapter<ApoiadoresAdapter.ApoiadorViewHolder> {
    public ArrayList<Apoiadores> list;
    public Context context;

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ApoiadorViewHolder holder, int position) {
        Apoiadores apoiador = list.get(position);

        ImageUtils.loadAvatar(context, holder.photo,apoiador.getFoto());

        holder.nameText.setText(apoiador.getNome());

        holder.roleText.setText(apoiador.getFuncao());

        // The row and btnClm have no case of their own in the switch, so both fall to the default
        // branch and open the profile.
        holder.itemView.setOnClickListener(new ApoiadorClickListener(apoiador));
        holder.clmButton.setOnClickListener(new ApoiadorClickListener(apoiador));
        holder.faceButton.setOnClickListener(new ApoiadorClickListener(apoiador));
        holder.instaButton.setOnClickListener(new ApoiadorClickListener(apoiador));
    }

    @NonNull
    @Override
    public ApoiadorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_apoiador,parent,false);
        return new ApoiadorViewHolder(view);
    }

    /**
     * Clearing the listeners means a recycled holder no longer acts for its old supporter before
     * it is bound again.
     */
    @Override
    public void onViewRecycled(@NonNull ApoiadorViewHolder holder) {
        holder.itemView.setOnClickListener(null);
        holder.clmButton.setOnClickListener(null);
        holder.faceButton.setOnClickListener(null);
        holder.instaButton.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    public ApoiadoresAdapter(Context context){
        this.context = context;
        // The list is read once here, so later changes to the supporter data do not show until a
        // new adapter is made.
        list = Apoiadores.getAll(context);
    }

    public class ApoiadorViewHolder extends RecyclerView.ViewHolder{
        public TextView nameText;
        public CircleImageView photo;
        public TextView roleText;
        public ImageButton instaButton;
        public ImageButton clmButton;
        public ImageButton faceButton;

        public ApoiadorViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txtNome);
            photo= itemView.findViewById(R.id.imageView);
            roleText = itemView.findViewById(R.id.txtFuncao);
            instaButton = itemView.findViewById(R.id.btnInsta);
            clmButton = itemView.findViewById(R.id.btnClm);
            faceButton = itemView.findViewById(R.id.btnFace);
        }
    }

    public class ApoiadorClickListener implements View.OnClickListener {
        public Apoiadores apoiador;
        public ApoiadorClickListener(Apoiadores apoiador){
            this.apoiador = apoiador;
        }

        @Override
        public void onClick(View v) {
            Intent i;
            // Only btnFace and btnInsta have their own cases. Any other view id, including the row
            // itself and btnClm, opens UserProfileActivity with the supporter's id, which that
            // screen then fetches from the server.
            switch (v.getId()){
                case R.id.btnFace:
                    i = new Intent(Intent.ACTION_VIEW,Uri.parse(apoiador.getFacebook()));
                    break;
                case R.id.btnInsta:
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(apoiador.getInstagram()));
                    break;
                default:
                    i = new Intent(context, UserProfileActivity.class)
                            .putExtra("id",apoiador.getId());
                    break;
            }

            // No FLAG_ACTIVITY_NEW_TASK is added, so the context given to the adapter must be one
            // that can start activities directly, such as an Activity.
            context.startActivity(i);
        }
    }
}

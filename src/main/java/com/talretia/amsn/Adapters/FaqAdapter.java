/*
 * Shows the FAQ entries from FaqItem.getAll, read once in the constructor. Each row holds a
 * question, an answer and a "saber mais" link that shows only when the item has one.
 */
package com.talretia.amsn.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import app.util.Helpers;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.R;

import app.model.entity.FaqItem;

import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    public ArrayList<FaqItem> list;
    public Context context;

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
        FaqItem q = list.get(position);

        holder.questionText.setText(q.getQuestion());

        // The answer comes from getAswer, and the text is set as is.
        holder.answerText.setText(q.getAswer());

        // The "saber mais" link is shown only when hasText returns true for the item's link, and a tap
        // opens it with ACTION_VIEW.
        if (Helpers.Common.hasText(q.getLink())){
            holder.saberMaisText.setVisibility(View.VISIBLE);

            holder.saberMaisText.setOnClickListener(v->{
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(q.getLink())));
            });
        }else{
            // The listener is removed as well as the view hidden. A holder reused from a row that
            // had a link would otherwise still carry that earlier item's link.
            holder.saberMaisText.setVisibility(View.GONE);
            holder.saberMaisText.setOnClickListener(null);
        }
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_faq,parent,false);
        return new FaqViewHolder(v);
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder{

        public TextView saberMaisText;
        public TextView questionText;
        public TextView answerText;

        public FaqViewHolder(@NonNull View itemView) {
            super(itemView);

            saberMaisText = itemView.findViewById(R.id.txtSaberMais);
            questionText = itemView.findViewById(R.id.txtPergunta);
            answerText = itemView.findViewById(R.id.txtResposta);
        }
    }

    public FaqAdapter(Context context){
        this.context = context;
        // The list is fixed once the adapter is built. Later changes to the FAQ data need a new
        // adapter.
        list = FaqItem.getAll(context);
    }
}

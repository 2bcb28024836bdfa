/*
 * Shows every wink from Wink.getAll() as a row of images and tracks which one the user picked. A
 * tap stores the row's position in pos, marks that Wink as selected, clears the flag on all the
 * others, and asks the list to rebind. Callers read the choice back through getPos or getList.
 */
package com.talretia.amsn.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.R;

import app.entity.Wink;

import java.util.List;

/**
 * Adaptador que gerencia a lista de "winks" disponiveis no aplicativo
 */
public class WinksAdapter extends RecyclerView.Adapter<WinksAdapter.WinkHolder> {

    public List<Wink> list;
    public LayoutInflater inflater;

    /**
     * Java starts this at 0, so getPos reports the first wink until something is tapped.
     */
    public int pos;

    public List<Wink> getList() {
        return list;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public WinksAdapter(Context ctx) {
        list = Wink.getAll();
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(@NonNull WinkHolder holder, int position) {

        Wink wink = list.get(position);

        // A new listener is set on each bind and captures this bind's position and wink;
        // onViewRecycled removes it.
        holder.itemView.setOnClickListener(v -> {

            setPos(position);

            wink.setSelected(true);
            // Uses Wink.equals, so every entry not equal to the tapped one is deselected.
            for (Wink other : list) {
                if (!other.equals(wink)) {
                    other.setSelected(false);
                }

                notifyDataSetChanged();
            }

        });

        // Binding sets only the image; the selected flag stays on the Wink objects for callers to
        // read.
        holder.image.setImageResource(wink.getDrawableRes());
    }

    @Override
    public void onViewRecycled(@NonNull WinkHolder holder) {
        super.onViewRecycled(holder);
        holder.itemView.setOnClickListener(null);
    }

    @NonNull
    @Override
    public WinkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new WinkHolder(inflater.inflate(R.layout.item_wink_recycleview, parent, false));
    }

    public class WinkHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public WinkHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.imageView);

        }
    }
}

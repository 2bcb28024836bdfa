/*
 * Spinner adapter for status choices that adds a coloured dot to each row, both in the closed
 * spinner and in its drop-down list. Both overrides let ArrayAdapter inflate the row and fill in
 * the text, then set the background of the statusColor view by position. The supplied strings must
 * therefore come in the order of the drawables online, ocupado, ausente and invisivel.
 */
package com.talretia.amsn.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talretia.amsn.R;

/**
 * Responsible for showing the status choices to the user
 */
public class StatusAdapter extends ArrayAdapter<String> {

    public boolean exibirInicio;

    /**
     * resource is the row layout, and it must contain a view with id statusColor because both
     * overrides look it up; textViewResourceId names the TextView in it that gets the string.
     */
    public StatusAdapter(boolean exibirInicio, @NonNull Context context, int resource, int textViewResourceId, @NonNull String[] objects) {
        super(context, resource, textViewResourceId, objects);

        this.exibirInicio = exibirInicio;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        View bolinha = v.findViewById(R.id.statusColor);

        // Only positions 0 to 3 are given a drawable here.
        switch (position) {
            case 0:
                bolinha.setBackgroundResource(R.drawable.online);
                break;
            case 1:
                bolinha.setBackgroundResource(R.drawable.ocupado);
                break;
            case 2:
                bolinha.setBackgroundResource(R.drawable.ausente);
                break;
            case 3:
                bolinha.setBackgroundResource(R.drawable.invisivel);
                break;
        }
    return v;
    }

    @Override
    public @NonNull
    View getView(int position, @Nullable View convertView,
                 @NonNull ViewGroup parent) {
        // Same position-to-drawable mapping as getDropDownView, applied to the collapsed view that
        // shows the current choice.
        View v =  super.getView(position, convertView, parent);
        View bolinha = v.findViewById(R.id.statusColor);

        switch (position) {
            case 0:
                bolinha.setBackgroundResource(R.drawable.online);
                break;
            case 1:
                bolinha.setBackgroundResource(R.drawable.ocupado);
                break;
            case 2:
                bolinha.setBackgroundResource(R.drawable.ausente);
                break;
            case 3:
                bolinha.setBackgroundResource(R.drawable.invisivel);
                break;
        }
        return v;
    }
}

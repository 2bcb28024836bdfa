/*
 * Supporter entries, read by getAll from a raw JSON resource. Gson fills the three fields declared
 * here plus the fields inherited from Pessoa, matching JSON keys to field names.
 */
package com.talretia.amsn.Entidades;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.R;

import java.io.InputStreamReader;
import java.util.ArrayList;

// Apoiadores do app, lidos de res/raw/apoiadores.json.
public class Apoiadores extends Pessoa {

    public String funcao;
    public String facebook;
    public String instagram;

    /**
     * Parses the whole array in one pass; a resource that does not hold a JSON array makes Gson
     * throw.
     */
    public static ArrayList<Apoiadores> getAll(Context context) {
        return new Gson().fromJson(new InputStreamReader(context.getResources().openRawResource(R.raw.apoiadores)),
                new TypeToken<ArrayList<Apoiadores>>() {
                }.getType());
    }

    public String getFuncao() { return funcao; }
    public String getFacebook() { return facebook; }
    public String getInstagram() { return instagram; }
}

/*
 * Gives Gson the full generic type ArrayList<Pessoa> for parsing a JSON array, and keeps the
 * Amigos instance it was created with.
 */
package com.talretia.amsn.fragments;

import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Entidades.Pessoa;

import app.friends.Amigos;

import java.util.ArrayList;

public class AmigosListType extends TypeToken<ArrayList<Pessoa>> {

    public final Amigos amigos;

    public AmigosListType(Amigos amigos) {
        super();
        this.amigos = amigos;
    }
}

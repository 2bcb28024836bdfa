package com.talretia.amsn.fragments;

import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Entidades.Pessoa;

import app.friends.Amigos;

import java.util.ArrayList;

/**
 * Subclassing keeps ArrayList<Pessoa> visible at runtime, so Gson can rebuild the typed list.
 */
public class Amigos$2 extends TypeToken<ArrayList<Pessoa>> {

    public final Amigos this$0;

    public Amigos$2(Amigos amigos) {
        super();
        this.this$0 = amigos;
    }
}

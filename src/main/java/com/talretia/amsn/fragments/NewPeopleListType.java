/*
 * Supplies Gson with the type List<Pessoa> and keeps the NewPeopleFragment it is given.
 */
package com.talretia.amsn.fragments;

import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Entidades.Pessoa;

import app.friends.NewPeopleFragment;

import java.util.List;

public class NewPeopleListType extends TypeToken<List<Pessoa>> {

    public final NewPeopleFragment fragment;

    public NewPeopleListType(NewPeopleFragment fragment) {
        // TypeToken records List<Pessoa> here, taken from this class's declared superclass.
        super();
        this.fragment = fragment;
    }
}

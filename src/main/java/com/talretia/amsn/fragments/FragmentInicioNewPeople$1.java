package com.talretia.amsn.fragments;

import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Entidades.Pessoa;

import app.friends.NewPeopleFragment;

import java.util.List;

/**
 * Subclassing keeps List<Pessoa> readable at runtime, letting Gson deserialize each element as
 * Pessoa.
 */
public class FragmentInicioNewPeople$1 extends TypeToken<List<Pessoa>> {

    public final NewPeopleFragment this$0;

    public FragmentInicioNewPeople$1(NewPeopleFragment fragmentnewpeople) {
        super();
        this.this$0 = fragmentnewpeople;
    }
}

package com.talretia.amsn.fragments;

import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Entidades.Friends;

import app.friends.FriendsFragment;

import java.util.List;

/**
 * Subclassing preserves the List<Friends> type argument past erasure, so Gson deserializes Friends
 * elements.
 */
public class FragmentInicioAmigos$1 extends TypeToken<List<Friends>> {

    public final FriendsFragment this$0;

    public FragmentInicioAmigos$1(FriendsFragment fragmentiniciomsgs) {
        super();
        this.this$0 = fragmentiniciomsgs;
    }
}

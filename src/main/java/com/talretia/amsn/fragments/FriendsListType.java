/*
 * Supplies Gson with the type List<Friends> and holds the FriendsFragment passed in.
 */
package com.talretia.amsn.fragments;

import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Entidades.Friends;

import app.friends.FriendsFragment;

import java.util.List;

public class FriendsListType extends TypeToken<List<Friends>> {

    public final FriendsFragment fragment;

    public FriendsListType(FriendsFragment fragment) {
        // The TypeToken constructor reads List<Friends> from this subclass's generic superclass.
        super();
        this.fragment = fragment;
    }
}

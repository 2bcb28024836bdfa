/*
 * Captures ArrayList<Pessoa> as a Gson TypeToken so the element type survives erasure when
 * deserializing.
 */
package com.talretia.amsn.Repository.FriendsRepository;

import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Entidades.Pessoa;

import java.util.ArrayList;

public final class PessoasListType extends TypeToken<ArrayList<Pessoa>> {
}

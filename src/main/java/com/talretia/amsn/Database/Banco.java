/*
 * Room database with tables for Friends and Mensagens at schema version 1, without an exported
 * schema. Helpers.Common.database opens it under the name "amigos", and callers use the two DAO
 * getters to reach each table.
 */
package com.talretia.amsn.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;

import app.core.data.dao.MensagensDao;
import app.model.dao.FriendsDao;

// Banco local "amigos": amigos e mensagens.
@Database(entities = {Friends.class, Mensagens.class}, version = 1, exportSchema = false)
public abstract class Banco extends RoomDatabase {

    public abstract FriendsDao friendsDao();

    public abstract MensagensDao mensagensDao();
}

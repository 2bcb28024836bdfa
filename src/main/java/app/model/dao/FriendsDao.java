/*
 * Room data access for the locally stored friends table. It covers insert-or-replace, updates of a
 * whole row or of the profile columns by id, deletion, and lookups for all, online or favorite
 * friends plus their count.
 */
package app.model.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.talretia.amsn.Entidades.Friends;

import java.util.List;

@Dao
public interface FriendsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Friends friend);

    @Update
    void update(Friends friend);

    /**
     * Changes only these six columns, leaving others such as favorite untouched.
     */
    @Query("UPDATE Friends SET uid = :uid, frase = :frase, name = :name, foto = :foto, status = :status, coverPic = :coverPic WHERE id = :id")
    void update(int id, String uid, String frase, String name, String foto, int status, String coverPic);

    @Delete
    void delete(Friends friend);

    @Query("DELETE FROM Friends")
    void deleteAll();

    /**
     * findById and getById run the same query, and Room returns null when no row matches.
     */
    @Query("SELECT * FROM Friends WHERE id = :id")
    Friends findById(int id);

    @Query("SELECT * FROM Friends WHERE id = :id")
    Friends getById(int id);

    @Query("SELECT * FROM Friends")
    List<Friends> getAll();

    /**
     * Status 3 is the value UserSession posts when the user signs out, so those friends are left
     * out here.
     */
    @Query("SELECT * FROM Friends WHERE status != 3")
    List<Friends> getOnline();

    @Query("SELECT * FROM Friends WHERE favorite = 1")
    List<Friends> getFavorites();

    @Query("SELECT COUNT(*) FROM Friends")
    int count();
}

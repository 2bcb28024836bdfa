/*
 * Room data access for stored chat messages: saving and removing, lookup by id or recipient,
 * listing a conversation or its unread part in time order, and marking a friend's messages as
 * read.
 */
package app.core.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.talretia.amsn.Entidades.Mensagens;

import java.util.List;

@Dao
public interface MensagensDao {

    /**
     * An insert whose primary key already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Mensagens mensagem);

    @Delete
    void delete(Mensagens mensagem);

    @Query("SELECT * FROM Mensagens WHERE id = :id")
    Mensagens findById(String id);

    @Query("SELECT * FROM Mensagens WHERE paraId = :paraId ORDER BY time")
    List<Mensagens> getByParaId(String paraId);

    /**
     * Matches messages in both directions, sent by the friend or sent to the friend, in one list
     * ordered by time.
     */
    @Query("SELECT * FROM Mensagens WHERE de = :friendId OR para = :friendId ORDER BY time")
    List<Mensagens> getMessagesWith(int friendId);

    /**
     * Unread means visualizada = 0, and only messages the friend sent count; markAsRead sets all
     * of them to 1 in one statement.
     */
    @Query("SELECT * FROM Mensagens WHERE de = :friendId AND visualizada = 0 ORDER BY time")
    List<Mensagens> getNaoLidas(int friendId);

    @Query("UPDATE Mensagens SET visualizada = 1 WHERE de = :friendId")
    void markAsRead(int friendId);
}

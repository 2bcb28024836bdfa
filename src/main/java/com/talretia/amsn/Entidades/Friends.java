/*
 * Friend record used in three ways: as a Room row, as a Parcelable passed between screens, and as
 * the Gson target of the server's friend list. getFriendsOnServer and clearConversation each run
 * their database work on a new thread and open and close their own Banco. Screens learn the result
 * through EventBus events. equals and hashCode use only id, so lists and sets treat two objects
 * with the same id as the same friend.
 */
package com.talretia.amsn.Entidades;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import app.util.Helpers;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.entity.UserSession;
import app.model.core.event.ChatClearedEvent;
import app.model.events.FriendRemovedEvent;

@Entity
public class Friends implements Parcelable {

    @PrimaryKey
    public int id;
    public String uid;
    public String name;
    public String nickName;
    public String frase = "";
    public String foto;
    public int status;
    public String coverPic;
    /**
     * Defaults to an empty string; messagesRef uses it as the child key.
     */
    public String paraId = "";
    public boolean favorite;

    @Ignore
    public List<Mensagens> naoLidas = new ArrayList<>();
    @Ignore
    public boolean digitando;

    public Friends() {
    }

    @Ignore
    protected Friends(Parcel in) {
        // Must read in exactly the order writeToParcel writes, or the fields shift and get the
        // wrong values.
        id = in.readInt();
        uid = in.readString();
        name = in.readString();
        nickName = in.readString();
        frase = in.readString();
        foto = in.readString();
        status = in.readInt();
        coverPic = in.readString();
        paraId = in.readString();
        // A Parcel has no boolean field, so the flag travels as a byte, 1 or 0.
        favorite = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeString(frase);
        dest.writeString(foto);
        dest.writeInt(status);
        dest.writeString(coverPic);
        dest.writeString(paraId);
        dest.writeByte((byte) (favorite ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Friends> CREATOR = new Creator<Friends>() {
        @Override
        public Friends createFromParcel(Parcel in) {
            return new Friends(in);
        }

        @Override
        public Friends[] newArray(int size) {
            return new Friends[size];
        }
    };

    // Atualiza os amigos do Room com a lista do servidor e avisa as telas.
    public static void getFriendsOnServer(Context context) {
        // The application context is used so the background thread keeps no reference to the
        // calling screen.
        Context ctx = context.getApplicationContext();
        App.instance.addToRequestQueue(new StringRequest(Request.Method.GET, "https://backend.example/amigos/" + UserSession.getInstance().getId(),
                response -> new Thread(() -> {
                    List<Friends> amigos = new Gson().fromJson(response, new TypeToken<List<Friends>>() {
                    }.getType());
                    Banco db = Helpers.Common.database(ctx);
                    for (Friends f : amigos) {
                        // New ids are inserted and subscribed to the topic user_friends_<id>.
                        // Known ids get only the server fields passed to update, so nickName,
                        // favorite and paraId are not part of the update. Rows missing from the
                        // response are not removed here.
                        if (db.friendsDao().findById(f.id) == null) {
                            db.friendsDao().insert(f);
                            FirebaseMessaging.getInstance().subscribeToTopic("user_friends_" + f.id);
                        } else {
                            db.friendsDao().update(f.id, f.uid, f.frase, f.name, f.foto, f.status, f.coverPic);
                        }
                    }
                    db.close();
                    // Posted from the background thread after the database closes, so subscribers
                    // that touch views must switch to the main thread.
                    EventBus.getDefault().post(new FriendRemovedEvent());
                }).start(), Throwable::printStackTrace));
    }

    // Apaga as mensagens guardadas com este amigo e limpa a conversa aberta.
    public void clearConversation(Context context) {
        Context ctx = context.getApplicationContext();
        new Thread(() -> {
            Banco db = Helpers.Common.database(ctx);
            // Loads every message stored with this friend's id and deletes them one by one.
            for (Mensagens m : db.mensagensDao().getMessagesWith(id)) db.mensagensDao().delete(m);
            db.close();
            ChatClearedEvent event = new ChatClearedEvent();
            event.friendId = id;
            // clearAll marks the event as a full wipe of this friend's conversation.
            event.clearAll = true;
            EventBus.getDefault().post(event);
        }).start();
    }

    public Pessoa toPessoa() {
        Pessoa p = new Pessoa();
        p.id = id;
        p.uid = uid;
        p.nome = name;
        p.frase = frase;
        p.foto = foto;
        p.scene = coverPic;
        // A FriendsRequest is still a pending request, so its Pessoa gets amigo set to false.
        p.amigo = !(this instanceof FriendsRequest);
        return p;
    }

    public String getNameToShow() {
        // A null or whitespace-only nickname falls back to name, so "  " shows the real name.
        return nickName != null && !nickName.trim().isEmpty() ? nickName : name;
    }

    public int getId() { return id; }
    public String getUid() { return uid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getFrase() { return frase; }
    public void setFrase(String frase) { this.frase = frase; }
    public String getFoto() { return foto; }
    public void setFoto(String foto) { this.foto = foto; }
    /**
     * An empty or null photo becomes "0".
     */
    public String getFotoRight() { return foto == null || foto.isEmpty() ? "0" : foto; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getCoverPic() { return coverPic; }
    public void setCoverPic(String coverPic) { this.coverPic = coverPic; }
    public String getParaId() { return paraId; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    public List<Mensagens> getNaoLidas() { return naoLidas; }
    public void setNaoLidas(List<Mensagens> naoLidas) { this.naoLidas = naoLidas; }
    public boolean isDigitando() { return digitando; }
    public void setDigitando(boolean digitando) { this.digitando = digitando; }

    @Override
    public boolean equals(Object o) {
        // Compares only ids, so two Friends with the same id but different names are equal.
        return o instanceof Friends && ((Friends) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}

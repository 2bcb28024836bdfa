/*
 * One chat message, stored as a Room entity keyed by id and passed between Android components as a
 * Parcelable. The two parcel methods write and read the fields in one fixed order, with the six
 * style and status flags packed into a single boolean array. equals and hashCode use only id, so
 * two copies of the same message match in sets and lists even when other fields differ. updateOnDb
 * saves the current state on a new thread, and toString gives the Gson JSON of the fields.
 */
package com.talretia.amsn.Entidades;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import app.util.Helpers;

import com.google.gson.Gson;
import com.talretia.amsn.Adapters.MensagensAdapter;
import com.talretia.amsn.Database.Banco;

import java.util.Objects;

import app.entity.UserSession;

// Mensagem da conversa. tipo: 508 texto, 256 wink, 840 imagem, 843 voz, 43 video, 47 audio,
// 4484 arquivo, 845 youtube; message leva o texto ou o JSON do anexo.
@Entity
public class Mensagens implements Parcelable {

    @PrimaryKey
    @NonNull
    public String id = "";
    /**
     * Sender user id; isISent compares it with the session's id to tell outgoing messages from
     * incoming ones.
     */
    public int de;
    public int para;
    public String paraId;
    public int tipo;
    public String message;
    public long time;
    public long timeReceveid;
    public boolean visualizada;
    public boolean enviado;
    public int color;
    public int font;
    public boolean italico;
    public boolean sublinhado;
    public boolean negrito;
    public boolean riscado;

    public Mensagens() {
    }

    @Ignore
    protected Mensagens(Parcel in) {
        // Reads in exactly the order writeToParcel writes. A new field must be added at the same
        // position in both methods, or every later value shifts.
        id = in.readString();
        de = in.readInt();
        para = in.readInt();
        paraId = in.readString();
        tipo = in.readInt();
        message = in.readString();
        time = in.readLong();
        timeReceveid = in.readLong();
        // Six slots to match the six-element array that writeToParcel writes; the index-to-flag
        // mapping below must mirror that array literal.
        boolean[] b = new boolean[6];
        in.readBooleanArray(b);
        visualizada = b[0];
        enviado = b[1];
        italico = b[2];
        sublinhado = b[3];
        negrito = b[4];
        riscado = b[5];
        color = in.readInt();
        font = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(de);
        dest.writeInt(para);
        dest.writeString(paraId);
        dest.writeInt(tipo);
        dest.writeString(message);
        dest.writeLong(time);
        dest.writeLong(timeReceveid);
        dest.writeBooleanArray(new boolean[]{visualizada, enviado, italico, sublinhado, negrito, riscado});
        dest.writeInt(color);
        dest.writeInt(font);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Mensagens> CREATOR = new Creator<Mensagens>() {
        @Override
        public Mensagens createFromParcel(Parcel in) {
            return new Mensagens(in);
        }

        @Override
        public Mensagens[] newArray(int size) {
            return new Mensagens[size];
        }
    };

    // Nome do tipo para a notificacao do servidor.
    public String getTipoText() {
        // Any tipo other than the wink constant maps to "sms", so images, voice and files all
        // report as "sms".
        return tipo == MensagensAdapter.MENSAGEM_DE_WINK ? "wink" : "sms";
    }

    public VideoMessage toVideoMessage() {
        return new VideoMessage(message);
    }

    /**
     * Only the application context reaches the thread, so an activity passed in is not kept alive
     * by the pending write. Each call opens its own database, inserts this message through the DAO
     * and closes it. The caller gets no result and no completion signal.
     */
    public void updateOnDb(Context context) {
        Context ctx = context.getApplicationContext();
        new Thread(() -> {
            Banco db = Helpers.Common.database(ctx);
            db.mensagensDao().insert(this);
            db.close();
        }).start();
    }

    public boolean isISent() { return de == UserSession.getInstance().getId(); }

    @NonNull
    public String getId() { return id; }
    public void setId(@NonNull String id) { this.id = id; }
    public int getDe() { return de; }
    public void setDe(int de) { this.de = de; }
    public int getPara() { return para; }
    public void setPara(int para) { this.para = para; }
    public String getParaId() { return paraId; }
    public void setParaId(String paraId) { this.paraId = paraId; }
    public int getTipo() { return tipo; }
    public void setTipo(int tipo) { this.tipo = tipo; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public void setTimeReceveid(long timeReceveid) { this.timeReceveid = timeReceveid; }
    public boolean isVisualizada() { return visualizada; }
    public void setVisualizada(boolean visualizada) { this.visualizada = visualizada; }
    public boolean isEnviado() { return enviado; }
    public void setEnviado(boolean enviado) { this.enviado = enviado; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getFont() { return font; }
    public void setFont(int font) { this.font = font; }
    public boolean isItalico() { return italico; }
    public void setItalico(boolean italico) { this.italico = italico; }
    public boolean isSublinhado() { return sublinhado; }
    public void setSublinhado(boolean sublinhado) { this.sublinhado = sublinhado; }
    public boolean isNegrito() { return negrito; }
    public void setNegrito(boolean negrito) { this.negrito = negrito; }
    public boolean isRiscado() { return riscado; }
    public void setRiscado(boolean riscado) { this.riscado = riscado; }

    @Override
    public boolean equals(Object o) {
        // Compares ids only; two instances with null ids are equal through Objects.equals.
        return o instanceof Mensagens && Objects.equals(id, ((Mensagens) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call; the output covers every instance field, including the
        // style flags, while the static CREATOR is left out.
        return new Gson().toJson(this);
    }
}

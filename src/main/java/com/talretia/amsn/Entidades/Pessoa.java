/*
 * A user profile passed between screens as a Parcelable and compared by numeric id alone.
 */
package com.talretia.amsn.Entidades;

import android.os.Parcel;
import android.os.Parcelable;

public class Pessoa implements Parcelable {

    public int id;
    public String uid;
    public String nome;
    public String frase = "";
    public String foto;
    public String scene;
    public boolean amigo;

    public Pessoa() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; amigo travels as one byte, and
     * any nonzero byte reads as true.
     */
    protected Pessoa(Parcel in) {
        id = in.readInt();
        uid = in.readString();
        nome = in.readString();
        // A null written for frase comes back as null, replacing the empty-string default set at
        // declaration.
        frase = in.readString();
        foto = in.readString();
        scene = in.readString();
        amigo = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uid);
        dest.writeString(nome);
        dest.writeString(frase);
        dest.writeString(foto);
        dest.writeString(scene);
        dest.writeByte((byte) (amigo ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Pessoa> CREATOR = new Creator<Pessoa>() {
        @Override
        public Pessoa createFromParcel(Parcel in) {
            return new Pessoa(in);
        }

        @Override
        public Pessoa[] newArray(int size) {
            return new Pessoa[size];
        }
    };

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setUid(String uid) { this.uid = uid; }
    public String getNome() { return nome; }
    public void setNome(String nome) { this.nome = nome; }
    public String getFrase() { return frase; }
    public void setFrase(String frase) { this.frase = frase; }
    public String getFoto() { return foto; }
    public void setFoto(String foto) { this.foto = foto; }
    /**
     * Falls back to "0" when foto is null or empty; any other value passes through unchanged.
     */
    public String getFotoRight() { return foto == null || foto.isEmpty() ? "0" : foto; }
    public String getScene() { return scene; }
    public void setScene(String scene) { this.scene = scene; }
    public void setAmigo(boolean amigo) { this.amigo = amigo; }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so uid, nome and the rest may differ. hashCode returns id itself,
        // so equal objects hash alike.
        return o instanceof Pessoa && ((Pessoa) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}

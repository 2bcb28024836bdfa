/*
 * Profile details that toString turns into Gson JSON; relacionamento and genero are indexes into
 * the two label arrays below.
 */
package com.talretia.amsn.Entidades;

import com.google.gson.Gson;

// Informacoes do perfil (Firestore "UsuariosInformation"); negativo = nao informado.
public class UserInformation {

    /**
     * Position is the stored value: relacionamento 3 shows "Casado(a)", so reordering or inserting
     * entries changes how saved profiles read.
     */
    public static final String[] RELACIONAMENTOS = {"Solteiro(a)", "Namorando", "Noivo(a)", "Casado(a)", "Enrolado(a)", "Divorciado(a)", "Viúvo(a)"};
    public static final String[] GENEROS = {"Masculino", "Feminino", "Outro"};

    public String bio = "";
    public long dateNascimento;
    public int relacionamento = -1;
    public int genero = -1;
    public String localId = "";
    public String regiao = "";
    public Local location;

    public UserInformation() {
    }

    /**
     * Same as the empty constructor: empty strings, both indexes at -1 and no location.
     */
    public static UserInformation getDefault() {
        return new UserInformation();
    }

    public String getBio() { return bio; }
    public long getDateNascimento() { return dateNascimento; }
    public int getRelacionamento() { return relacionamento; }
    /**
     * Bounds-checked lookup: -1 (the default) or any index past the end yields an empty string
     * instead of an exception.
     */
    public String getRelacionamentoText() { return relacionamento >= 0 && relacionamento < RELACIONAMENTOS.length ? RELACIONAMENTOS[relacionamento] : ""; }
    public int getGenero() { return genero; }
    public String getGeneroText() { return genero >= 0 && genero < GENEROS.length ? GENEROS[genero] : ""; }
    public String getLocalId() { return localId; }
    public void setLocation(Local location) { this.location = location; }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

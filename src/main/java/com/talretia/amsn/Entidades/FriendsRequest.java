package com.talretia.amsn.Entidades;

// Convite de amizade recebido; idRequest e o id do convite no servidor.
public class FriendsRequest extends Friends {

    public int idRequest;

    public FriendsRequest() {
    }

    public int getIdRequest() { return idRequest; }
}

/*
 * Voice-message attachment data that round-trips through Gson. toString writes the JSON, and the
 * String constructor reads it back into the same four fields.
 */
package com.talretia.amsn.Entidades;

import com.google.gson.Gson;

// Mensagem de voz (tipo 843), guardada como JSON em Mensagens.message.
public class VoiceMessage {

    public String pathEnviado;
    public String pathRecebido;
    public String url;
    public long duration;

    public VoiceMessage() {
    }

    /**
     * Parses into a temporary instance and copies its four fields. Gson returns null for null
     * input, which leaves null paths and zero duration; malformed JSON throws JsonSyntaxException.
     */
    public VoiceMessage(String json) {
        VoiceMessage v = new Gson().fromJson(json, VoiceMessage.class);
        if (v != null) {
            pathEnviado = v.pathEnviado;
            pathRecebido = v.pathRecebido;
            url = v.url;
            duration = v.duration;
        }
    }

    public String getPathEnviado() { return pathEnviado; }
    public void setPathEnviado(String pathEnviado) { this.pathEnviado = pathEnviado; }
    public String getPathRecebido() { return pathRecebido; }
    public void setPathRecebido(String pathRecebido) { this.pathRecebido = pathRecebido; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

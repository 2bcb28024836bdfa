/*
 * Holds metadata and an optional text for a photo attachment, and moves it to and from JSON with
 * Gson. toString produces the JSON, and the string constructor parses it into a temporary
 * FotoMessage before copying each field. Unlike the audio and file types, size is a non-null Long
 * that starts at 0.
 */
package com.talretia.amsn.Entidades

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

class FotoMessage : Parcelable {

    var pathEnviado: String? = null
    var pathRecebido: String? = null
    var url: String? = null
    var extension: String? = null
    var size: Long = 0
    var text: String? = null



    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    constructor()

    /**
     * Parses into a temporary FotoMessage and copies all six fields, so output from toString
     * round-trips.
     */
    constructor(json: String){
        val gson = Gson()
        val foto = gson.fromJson(json, FotoMessage::class.java)
        pathEnviado = foto.pathEnviado
        pathRecebido = foto.pathRecebido
        url = foto.url
        extension = foto.extension
        size = foto.size
        text = foto.text
    }

    constructor(source: Parcel) {

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Static creator that Android looks up when rebuilding a FotoMessage from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<FotoMessage> = object : Parcelable.Creator<FotoMessage> {
            override fun createFromParcel(source: Parcel): FotoMessage {
                return FotoMessage(source)
            }

            override fun newArray(size: Int): Array<FotoMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}

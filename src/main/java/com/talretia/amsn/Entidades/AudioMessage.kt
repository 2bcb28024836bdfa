/*
 * Holds metadata for an audio attachment, including its duration, and moves it to and from JSON
 * with Gson. toString writes the JSON and the string constructor reads it back, copying the fields
 * one by one. The class is open, and VideoMessage builds on it.
 */
package com.talretia.amsn.Entidades

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

open class AudioMessage : Parcelable {

    var pathEnviado: String? = null
    var url: String? = null
    var pathRecebido: String? = null
    var mimeType: String? = null
    var name: String? = null
    var size: Long? = null
    var extension: String? = null
    var duration: Long? = null


    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    constructor()

    constructor(json: String){
        val gson = Gson()
        // javaClass is the runtime class, so a subclass that called this constructor would parse
        // into its own type before the shared fields are copied.
        val audio = gson.fromJson(json, javaClass)
        pathEnviado = audio.pathEnviado
        url = audio.url
        pathRecebido = audio.pathRecebido
        mimeType = audio.mimeType
        name = audio.name
        size = audio.size
        extension = audio.extension
        duration = audio.duration

    }

    constructor(source: Parcel) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    /**
     * Returning 0 declares that the parcelled data contains no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AudioMessage> = object : Parcelable.Creator<AudioMessage> {
            override fun createFromParcel(source: Parcel): AudioMessage {
                return AudioMessage(source)
            }

            override fun newArray(size: Int): Array<AudioMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}

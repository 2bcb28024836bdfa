/*
 * Extends AudioMessage with a text, a thumbnail and a firebasePath for a video attachment.
 * toString is inherited, and Gson serializes the runtime class, so the JSON also carries the three
 * extra fields. That is what lets this string constructor read them back.
 */
package com.talretia.amsn.Entidades

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

class VideoMessage : AudioMessage, Parcelable {

    var text: String?=null
    var thumbnail: String?=null
    var firebasePath: String?=null

    constructor()

    /**
     * Kotlin runs AudioMessage's no-arg constructor first, then Gson parses the JSON as a
     * VideoMessage, whose inherited and own fields are copied here.
     */
    constructor(json: String){
        val gson = Gson()
        val video = gson.fromJson(json, VideoMessage::class.java)
        pathEnviado = video.pathEnviado
        pathRecebido = video.pathRecebido
        url = video.url
        duration = video.duration
        mimeType = video.mimeType
        name = video.name
        size = video.size
        extension = video.extension
        duration = video.duration
        text = video.text
        thumbnail = video.thumbnail
        firebasePath = video.firebasePath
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
         * A separate creator is needed because the CREATOR inherited from AudioMessage would build
         * AudioMessage instances.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VideoMessage> = object : Parcelable.Creator<VideoMessage> {
            override fun createFromParcel(source: Parcel): VideoMessage {
                return VideoMessage(source)
            }

            override fun newArray(size: Int): Array<VideoMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}

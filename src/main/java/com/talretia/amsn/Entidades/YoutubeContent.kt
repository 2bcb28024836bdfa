/*
 * Holds a message, a thumbnail and a titulo for a YouTube item, and stores them as JSON through
 * Gson. toString writes the JSON, and the string constructor reads it back only when the input
 * passes a text check.
 */
package com.talretia.amsn.Entidades

import android.os.Parcel
import android.os.Parcelable
import app.util.Helpers
import com.google.gson.Gson

class YoutubeContent : Parcelable {

    var message: String? = null
    var thumb: String? = null
    var titulo: String? = null


    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    constructor()

    /**
     * When Helpers.Common.hasText rejects the string, parsing is skipped and all three fields stay
     * null.
     */
    constructor(json: String){
        if(Helpers.Common.hasText(json)){
            val gson = Gson()
            val content = gson.fromJson(json, YoutubeContent::class.java)
            // The safe calls cover fromJson returning null, which leaves the fields null instead
            // of throwing.
            message = content?.message
            thumb = content?.thumb
            titulo = content?.titulo
        }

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
         * Static creator that Android looks up by this name to rebuild YoutubeContent from a
         * Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<YoutubeContent> = object : Parcelable.Creator<YoutubeContent> {
            override fun createFromParcel(source: Parcel): YoutubeContent {
                return YoutubeContent(source)
            }

            override fun newArray(size: Int): Array<YoutubeContent?> {
                return arrayOfNulls(size)
            }
        }
    }



}

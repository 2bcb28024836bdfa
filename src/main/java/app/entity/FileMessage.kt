/*
 * Holds metadata for one file attachment, turns it into JSON with Gson in toString, and rebuilds
 * it from that JSON through the string constructor. getIcone maps the MIME type and extension to a
 * drawable resource by testing a fixed sequence of cases and returning on the first match.
 */
package app.entity

import com.google.gson.Gson
import com.talretia.amsn.R

class FileMessage{
    var size: Long? = 0
    var pathEnviado: String? = null
    var pathRecebido: String? = null
    var url: String? = null
    var mimeType: String?=null
    var name: String?=null
    var extension: String?=null


    constructor()

    /**
     * Gson parses the JSON into a second FileMessage, and each of the seven fields is then copied
     * onto this instance, so the string from toString reads back into an equal set of fields.
     */
    constructor(json: String){
        val gson = Gson()
        val arquivo = gson.fromJson(json, FileMessage::class.java)
        pathEnviado = arquivo.pathEnviado
        pathRecebido = arquivo.pathRecebido
        url = arquivo.url
        mimeType = arquivo.mimeType
        name = arquivo.name
        size = arquivo.size
        extension = arquivo.extension
    }

    /**
     * The order of the checks decides ties: "audio/mpeg" with extension "mp3" gets the mp3 icon
     * because that test comes before the audio test, and "video/mp4" matches video before audio is
     * reached.
     */
    fun getIcone(): Int{

        // A null mimeType returns the unknown icon even when the extension alone would match a
        // later case, and it guarantees the !! calls below cannot throw.
        if(mimeType == null) return R.drawable.file_desconhecido
        //  is pdf
        if(mimeType!!.equals("application/pdf") || extension.equals("pdf")){
            return R.drawable.ic_pdf_file_format_symbol
        }
        if (mimeType!!.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || extension?.contains("docx", true) == true) {
            return R.drawable.word
        }
        if (mimeType!!.equals("application/vnd.ms-excel") || extension.equals("xls",true)) {
            return R.drawable.excel
        }
        // Matches "image" anywhere in the MIME type, ignoring case, so "image/png" and
        // "IMAGE/JPEG" both return image_file.
        if (mimeType!!.contains("image",true)) {
            return R.drawable.image_file
        }
        if (mimeType!!.equals("application/zip") || extension.equals("zip",true)
                || extension.equals("rar",true)
                || extension.equals("zip",true)
                || extension.equals("tar",true)
                || extension.equals("bz2",true)
                || extension.equals("cab",true)
                || extension.equals("ark",true)
                || extension.equals("7-Zip",true)
                || extension.equals("7zip",true)
                || extension.equals("xz",true)
                || extension.equals("z",true)
                || extension.equals("lzh",true)
                || extension.equals("uue",true)
                ) {
            return R.drawable.rar_file
        }
        if (mimeType!!.equals("text/html") || extension.equals("html")) {
            return R.drawable.html_file
        }
        if (mimeType!!.contains("video",true)) {
            return R.drawable.video_file
        }
        if (extension.equals("mp3",true)) {
            return R.drawable.mp3
        }
        if (mimeType!!.contains("audio")) {
            return R.drawable.media
        }
        return R.drawable.file_desconhecido

    }

    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

}

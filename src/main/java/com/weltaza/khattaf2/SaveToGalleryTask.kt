/*
 * Copies a downloaded file into shared media storage through MediaStore, under Music for audio
 * extensions and Movies otherwise, and shows the outcome in a toast on the UI thread.
 */
package com.weltaza.khattaf2

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore

import java.io.File

internal class SaveToGalleryTask(private val file: File, private val host: MainActivity) : () -> Unit {

    override fun invoke() {
        try {
            // Audio is decided by extension alone, ignoring case; unknown extensions go to the
            // video collection.
            val aud=listOf("m4a","mp3","opus","webm_audio","aac","ogg").contains(file.extension.lowercase())
            val vals=ContentValues()
            vals.put(MediaStore.MediaColumns.DISPLAY_NAME,file.name)
            vals.put(MediaStore.MediaColumns.RELATIVE_PATH,(if(aud)Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES)+"/Tom Downloads")
            val coll=if(aud)MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // A null insert or stream throws, reaching the catch and its failure toast.
            val uri=host.contentResolver.insert(coll,vals)!!
            host.contentResolver.openOutputStream(uri)!!.use{o->file.inputStream().use{it.copyTo(o)}}
            host.ui.post{host.toast("اتحفظ في "+(if(aud)"Music" else "Movies")+"/Tom Downloads")}
        } catch(e:Throwable){host.ui.post{host.toast("فشل الحفظ: "+e.message)}}
    }
}

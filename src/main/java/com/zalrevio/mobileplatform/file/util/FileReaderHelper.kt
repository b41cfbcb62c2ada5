/*
 * Resolves where downloaded files are stored and which icon to show for a file type. Each URL maps
 * to its own folder under the fileReader root, named by the MD5 of the URL, so the same URL always
 * reuses one folder.
 */
package com.zalrevio.mobileplatform.file.util

import com.zalrevio.common.util.MD5Util
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.util.FileUtil
import com.zalrevio.weizhushou.R

object FileReaderHelper {

    /**
     * This path is rebuilt on every call from the app context's storage path.
     */
    fun fileReaderRoot() = "${FileUtil.getStoragePath(MySoftDataManager.getInstance().context)}/fileReader"

    /**
     * Lowercase only, matching the picture entries of the icon map.
     */
    val supportImg = arrayListOf("bmp", "jpg", "jpeg", "png", "gif")

    private val fileIconMap = mapOf("txt" to R.drawable.icon_fd_txt,
            "bmp" to R.drawable.icon_fd_pic,
            "jpg" to R.drawable.icon_fd_pic,
            "jpeg" to R.drawable.icon_fd_pic,
            "png" to R.drawable.icon_fd_pic,
            "gif" to R.drawable.icon_fd_pic,
            "doc" to R.drawable.icon_fd_word,
            "docx" to R.drawable.icon_fd_word,
            "xls" to R.drawable.icon_fd_xls,
            "xlsx" to R.drawable.icon_fd_xls,
            "pdf" to R.drawable.icon_fd_pdf,
            "ppt" to R.drawable.icon_fd_ppt,
            "pptx" to R.drawable.icon_fd_ppt,
            "" to R.drawable.icon_fd_other)

    /**
     * The lookup is exact and case-sensitive, so "PDF" gets the same other icon as an unknown
     * extension.
     */
    val iconMapper: (String) -> Int = { extension ->
        if (fileIconMap.containsKey(extension)) {
            fileIconMap.getValue(extension)
        } else {
            R.drawable.icon_fd_other
        }
    }

    /**
     * A blank URL gives an empty path instead of a folder under the root.
     */
    val urlToDirectory: (String) -> String = {
        if (it.isNotBlank()) "${fileReaderRoot()}/${MD5Util.getMD5String(it)}" else ""
    }

}

package com.rallelix.diodict.common.util

import android.content.Context
import android.content.res.AssetManager
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.math.RoundingMode
import java.nio.charset.Charset
import java.text.DecimalFormat

import kotlin.text.Charsets

object FileManager {

    // assets 이하의 하위 디렉토리를 포함한 전체 파일을 desRootPath 로 복사.
    fun copyAssetAll(assetManager: AssetManager, srcRootPath: String, desRootPath: String) {
        copyAssetsRecursive(assetManager, srcRootPath, desRootPath, "")
    }

    /**
     * srcPath starts empty and each level appends a separator plus the child name, so the asset
     * path and the destination path are both built as root + srcPath, which keeps the source and
     * destination trees mirrored.
     */
    private fun copyAssetsRecursive(assetManager: AssetManager, srcRootPath: String, desRootPath: String, srcPath: String) {
        try {
            val deskPath = desRootPath + srcPath
            val assets = assetManager.list(srcRootPath + srcPath)
            // An empty listing is treated as a file. An empty asset directory also lists as empty
            // and then fails in open, and that IOException is only printed.
            if (assets.isEmpty()) {
                val outFile = File(deskPath)
                val inputStream = assetManager.open(srcRootPath + srcPath)
                // The copy is skipped when the file exists and its length equals available(). This
                // assumes available() reports the whole asset size, and it lets repeated calls
                // skip files that are already copied.
                if (!outFile.exists() || inputStream.available().toLong() != outFile.length()) {
                    copyStreamToFile(inputStream, deskPath)
                }
            } else {
                val dir = File(deskPath)
                if (!dir.exists()) {
                    // mkdir creates one level only. Parents exist because the recursion creates
                    // each directory before visiting its children, but desRootPath itself must
                    // already have an existing parent.
                    dir.mkdir()
                }
                val children = assets
                val childCount = assets.size
                for (index in 0 until childCount) {
                    val asset = children[index]
                    copyAssetsRecursive(assetManager, srcRootPath, desRootPath, srcPath + File.separator + asset)
                }
            }
        } catch (e: IOException) {
            // Any IOException stops the whole remaining walk below this level. It is logged, and
            // nothing tells the caller.
            e.printStackTrace()
        }
    }

    private fun copyStreamToFile(inputStream: InputStream, destFile: String) {
        try {
            // outputStream 으로 destFile 에 파일 생성하고, 쓰기작업 수행.
            val outputStream: OutputStream = FileOutputStream(destFile)
            // The 64 KiB buffer means each loop pass writes up to 65536 bytes.
            val buffer = ByteArray(65536)
            var n: Int
            // 파일 쓰기
            while (inputStream.read(buffer).also { n = it } != -1) {
                outputStream.write(buffer, 0, n)
            }
            // asset 닫기
            inputStream.close()
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun assetFileToStringBuilder(context: Context, builder: StringBuilder, assetsFilename: String, encode: Charset) {
        var `is`: InputStream? = null
        try {
            `is` = context.resources.assets.open(assetsFilename)
            // The whole asset is read to the end first and then decoded at once, so multibyte
            // characters are never split across reads.
            builder.append(String(`is`.readBytes(), encode))
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        } finally {
            try {
                `is`?.close()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
        }
    }

    // 바이트 크기 단위를 MB 기준 표시 문구 변환
    fun bytesToMegaText(bytes: Long): String {
        val df = DecimalFormat("0.0")
        // HALF_DOWN applies to the float quotient, e.g. 1572864 bytes gives 1.5 and 1101004 bytes
        // (about 1.05 MB) formats as "1.0".
        df.roundingMode = RoundingMode.HALF_DOWN
        return df.format(bytes / (1024f * 1024f))
    }

    // 특정 경로의 파일 사이즈 바이트 체크 check file size
    fun getFileSize(path: String, filename: String): Long {
        // path and filename are joined with no separator, so path must end with one.
        val fullPath = "$path$filename"
        val file = File(fullPath)
        // -1 means the file is missing, so callers can tell it apart from an empty file (0).
        return if (file.exists()) file.length() else -1
    }

    // 특정 경로의 총 파일 사이즈 바이트 체크 check path total file size
    fun getPathInternalMemorySize(path: String): Long {
        var size: Long = 0
        try {
            val file = File(path)
            if (file.isDirectory) {
                // listFiles can return null, for example on a permission error. The resulting
                // exception is swallowed, and the size counted before that point is returned.
                val files = file.listFiles()
                var dirSize: Long = 0
                for (file_index in files) {
                    dirSize += if (file_index.isFile) {
                        file_index.length()
                    } else {
                        getPathInternalMemorySize(file_index.path)
                    }
                }
                size = dirSize
            } else if (file.isFile) {
                size += file.length()
            }
        } catch (e: Exception) {
        }
        return size
    }

    // 특정 경로의 파일 존재 여부 체크 check file is exists
    fun isExistFile(path: String, filename: String): Boolean {
        // An empty filename would make path alone point at the directory, so it is rejected here.
        if (filename.isEmpty()) return false
        val fullPath = "$path$filename"
        val file = File(fullPath)
        return file.exists()
    }

    // 파일의 첫 줄 읽기
    fun readFile(path: String, filename: String): String {
        return if (isExistFile(path, filename)) {
            val fullPath = "$path$filename"
            val reader = BufferedReader(InputStreamReader(FileInputStream(File(fullPath)), Charsets.UTF_8))
            // Only the first line is read. readLine returns null for an empty file.
            val lineString = reader.readLine()
            reader.close()
            lineString ?: ""
        } else {
            ""
        }
    }

    // 파일 삭제 delete File
    fun deleteFile(path: String, filename: String): Boolean {
        val fullPath = "$path$filename"
        val delFile = File(fullPath)
        return delFile.exists() && delFile.delete()
    }

    // 파일 & 디렉토리 삭제
    fun deleteFile(filePath: String): Boolean {
        val file = File(filePath)
        return if (file.exists()) {
            // On a directory, File.delete succeeds only when it is empty.
            file.delete()
        } else {
            false
        }
    }

    // 파일 복사
    fun copyFile(file: File, destPath: String): Boolean {
        if (!file.exists()) {
            return false
        }
        val fis: FileInputStream
        val fos: FileOutputStream
        try {
            fis = FileInputStream(file)
            fos = FileOutputStream(destPath)
        } catch (fe: FileNotFoundException) {
            fe.printStackTrace()
            return false
        }
        var copied = false
        try {
            val buffer = ByteArray(65536)
            var readSize: Int
            readSize = fis.read(buffer)
            while (readSize != -1) {
                fos.write(buffer, 0, readSize)
                readSize = fis.read(buffer)
            }
            copied = true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos.close()
                fis.close()
                // The result is returned from finally once both streams close, and it is true
                // only when the whole copy finished without an IOException.
                return copied
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    // 디렉토리 생성
    fun makeParentFolder(filePath: String) : Boolean {
        val file = File(filePath)
        val parentFile = file.parentFile
        if (parentFile != null) {
            if (!parentFile.exists()) {
                // false here means mkdirs failed. An already existing parent, or no parent at all,
                // counts as success.
                return parentFile.mkdirs()
            }
        }
        return true
    }

    // Deletes the folder (as well as sub folders and files) based on the directory taken as a parameter
    fun removeFolder(path: String): Boolean {
        //get File from Path
        val file = File(path)
        //Get folders and files in path
        val filenames = if(file.exists()) file.listFiles() else null
        if (filenames != null) {
            for (tempFile in filenames) {
                //check if folder contains sub folders
                if (tempFile.isDirectory) {
                    //Yes,Recursive call to remove them
                    removeFolder(tempFile.path)
                } else {
                    //No, Delete Files
                    if (!tempFile.delete()) {
                        //Deletion Failed
                        Log.i("FileManger", "Files not deleted.")
                    }
                }
            }
        } else {
            // false is returned only when the path is missing or cannot be listed. Failed child or
            // folder deletions are only logged and still return true.
            return false
        }
        if (!file.delete()) {
            Log.i("FileManger", "Folder not deleted.")
        }
        return true
    }
}

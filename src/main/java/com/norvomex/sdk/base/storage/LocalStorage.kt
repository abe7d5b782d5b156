/*
 * Keeps values as strings in a Properties map. The map is loaded from the file at construction and
 * the whole file is rewritten after every encode or remove, so a new instance on the same file
 * sees them. Construction records the first-start time once. The shared instance is created on
 * first access.
 */
package com.norvomex.sdk.base.storage

import java.io.File
import java.util.Properties

/*
    SDK 本地键值存储：值保存在 Properties 文件中，每次修改后写入文件。
    文件路径取系统属性 sdk.storage.file，默认 ~/.norvomex-sdk/storage.properties
  */
class LocalStorage internal constructor(private val file: File) {
    private val values = Properties()

    init {
        // A missing file starts empty; the first-start write below then creates it.
        if (file.exists()) file.inputStream().use { values.load(it) }
        //首次启动时间：不存在时记录当前时间
        if (!values.containsKey(FIRST_START)) encodeLong(FIRST_START, System.currentTimeMillis())
    }

    fun decodeBoolean(key: String, default: Boolean): Boolean = values.getProperty(key)?.toBoolean() ?: default

    /**
     * An absent key gives 0, unlike decodeLong, which takes a default.
     */
    fun decodeInt(key: String): Int = values.getProperty(key)?.toInt() ?: 0

    fun decodeLong(key: String, default: Long): Long = values.getProperty(key)?.toLong() ?: default

    fun decodeDouble(key: String): Double = values.getProperty(key)?.toDouble() ?: 0.0

    fun encodeBoolean(key: String, value: Boolean) = put(key, value)

    fun encodeInt(key: String, value: Int) = put(key, value)

    fun encodeLong(key: String, value: Long) = put(key, value)

    fun encodeDouble(key: String, value: Double) = put(key, value)

    fun removeValueForKey(key: String) {
        values.remove(key)
        save()
    }

    private fun put(key: String, value: Any) {
        values.setProperty(key, value.toString())
        save()
    }

    private fun save() {
        // Missing parent directories are created before writing; absoluteFile keeps parentFile
        // non-null for a bare file name.
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { values.store(it, null) }
    }

    companion object {
        private const val FIRST_START = "_first_start_timestamp"

        val instance: LocalStorage by lazy {
            val home = System.getProperty("user.home")
            LocalStorage(File(System.getProperty("sdk.storage.file", "$home/.norvomex-sdk/storage.properties")))
        }
    }
}

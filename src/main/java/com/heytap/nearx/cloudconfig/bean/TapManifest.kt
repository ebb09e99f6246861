/*
 * Encodes and decodes TapManifest with Wire, with the plugin list as repeated field 3 using
 * PluginInfo's adapter.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * A directory config's manifest (protobuf: 1 artifactId, 2 artifactVersion, 3 pluginList,
 * 4 extInfo, 5 isValid, 6 code). TapManifestStore gives placeholders with isValid false and a code
 * when the config is not usable.
 */
data class TapManifest(
    val artifactId: String? = null,
    val artifactVersion: Int = 0,
    val pluginList: List<PluginInfo> = emptyList(),
    val extInfo: String? = null,
    val isValid: Boolean = false,
    val code: Int = 0
) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TapManifest> = object : ProtoAdapter<TapManifest>(FieldEncoding.LENGTH_DELIMITED, TapManifest::class) {
            // Non-null fields are written even when they are 0 or false; for example,
            // artifactVersion 5 costs 2 bytes: key 16 (tag 2, varint) and the varint 5.
            override fun encodedSize(value: TapManifest): Int =
                STRING.encodedSizeWithTag(1, value.artifactId) + INT32.encodedSizeWithTag(2, value.artifactVersion) +
                        PluginInfo.ADAPTER.asRepeated().encodedSizeWithTag(3, value.pluginList) +
                        STRING.encodedSizeWithTag(4, value.extInfo) + BOOL.encodedSizeWithTag(5, value.isValid) +
                        INT32.encodedSizeWithTag(6, value.code)

            override fun encode(writer: ProtoWriter, value: TapManifest) {
                STRING.encodeWithTag(writer, 1, value.artifactId)
                INT32.encodeWithTag(writer, 2, value.artifactVersion)
                // Each plugin is written as its own tag 3 entry, a length-delimited nested
                // message.
                PluginInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.pluginList)
                STRING.encodeWithTag(writer, 4, value.extInfo)
                BOOL.encodeWithTag(writer, 5, value.isValid)
                INT32.encodeWithTag(writer, 6, value.code)
            }

            override fun decode(reader: ProtoReader): TapManifest {
                var result = TapManifest()
                // Plugins are gathered separately because each tag 3 carries a single PluginInfo,
                // and the list is attached once reading ends.
                val plugins = mutableListOf<PluginInfo>()
                // Tags may come in any order. A repeated single-value tag keeps its last value,
                // and unknown tags are skipped.
                reader.forEachTag { tag ->
                    result = when (tag) {
                        1 -> result.copy(artifactId = STRING.decode(reader))
                        2 -> result.copy(artifactVersion = INT32.decode(reader))
                        3 -> result.also { plugins.add(PluginInfo.ADAPTER.decode(reader)) }
                        4 -> result.copy(extInfo = STRING.decode(reader))
                        5 -> result.copy(isValid = BOOL.decode(reader))
                        6 -> result.copy(code = INT32.decode(reader))
                        else -> result.also { reader.readUnknownField(tag) }
                    }
                }
                // A manifest with no tag 3 gets an empty plugin list, and absent scalars keep
                // their defaults, such as artifactVersion 0 and isValid false.
                return result.copy(pluginList = plugins)
            }

            // Returned unchanged, with no fields redacted.
            override fun redact(value: TapManifest): TapManifest = value
        }
    }
}

/*
 * Encodes and decodes PluginInfo with Wire's ProtoAdapter, writing fields 1 to 4 in order and
 * reading them in any order.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * A plugin a manifest lists (protobuf: 1 pluginName, 2 md5, 3 size, 4 path).
 */
data class PluginInfo(
    val pluginName: String? = null,
    val md5: String? = null,
    val size: Long? = null,
    val path: String? = null
) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PluginInfo> = object : ProtoAdapter<PluginInfo>(FieldEncoding.LENGTH_DELIMITED, PluginInfo::class) {
            // Sums each field's tagged size, and a null field adds nothing, matching what encode
            // writes; for example, a size of 300 takes 1 key byte and 2 varint bytes.
            override fun encodedSize(value: PluginInfo): Int =
                STRING.encodedSizeWithTag(1, value.pluginName) + STRING.encodedSizeWithTag(2, value.md5) +
                        INT64.encodedSizeWithTag(3, value.size) + STRING.encodedSizeWithTag(4, value.path)

            override fun encode(writer: ProtoWriter, value: PluginInfo) {
                STRING.encodeWithTag(writer, 1, value.pluginName)
                STRING.encodeWithTag(writer, 2, value.md5)
                INT64.encodeWithTag(writer, 3, value.size)
                STRING.encodeWithTag(writer, 4, value.path)
            }

            override fun decode(reader: ProtoReader): PluginInfo {
                var result = PluginInfo()
                // Starting from all-null fields, each known tag replaces result with a copy
                // holding that field, so a tag seen twice keeps its last value. Unknown tags are
                // read and dropped so the reader moves on to the next field.
                reader.forEachTag { tag ->
                    result = when (tag) {
                        1 -> result.copy(pluginName = STRING.decode(reader))
                        2 -> result.copy(md5 = STRING.decode(reader))
                        3 -> result.copy(size = INT64.decode(reader))
                        4 -> result.copy(path = STRING.decode(reader))
                        else -> result.also { reader.readUnknownField(tag) }
                    }
                }
                return result
            }

            // Nothing is redacted, and the value is returned as it is.
            override fun redact(value: PluginInfo): PluginInfo = value
        }
    }
}

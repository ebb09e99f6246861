/*
 * Converts stored CoreEntity rows into a requested target type, and re-keys name-based query maps
 * by column index. For String and primitive targets, fromEntity parses the data1 column directly.
 * For any other class, it builds an instance through the no-argument constructor and fills each
 * DataColumn-annotated field from the dataN column its index names, using parseValue.
 * mapByColumnIndex works the other way for queries: it keeps the entries whose keys are field
 * names of the target class and renames them to those fields' column indices. Both methods take
 * valueType as the target and wrap any failure in IllegalArgumentException.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.annotations.DataColumn
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.ValueMapper
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Field
import java.lang.reflect.Type
import java.util.ArrayList

class CoreEntityConverter<T>(type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig) : Converter<CoreEntity, T>, ValueMapper<Map<String, String>> {

    private val valueType: Type = type

    companion object {

		 /**
		  * Creates a converter bound to the requested target type.
		  */
		 val FACTORY: Converter.Factory = object : Converter.Factory() {
			override fun <T> create(type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig): Converter<CoreEntity, T> {
				return CoreEntityConverter<T>(type, annotations, cloudConfig)
			}
		}


		/**
		 * Parses one column string for a field of the given type. Only String and the six
		 * primitive classes are handled. Boxed or other types yield null, and so do unparsable
		 * numbers such as "12x" for Int; a null leaves the field at its default. Boolean never
		 * yields null: "TRUE" gives true and anything else gives false.
		 */
		private fun parseValue(value: String, type: Type): Any? {
			return when (type) {
				String::class.java -> value
				Short::class.javaPrimitiveType -> value.toShortOrNull()
				Int::class.javaPrimitiveType -> value.toIntOrNull()
				Long::class.javaPrimitiveType -> value.toLongOrNull()
				Float::class.javaPrimitiveType -> value.toFloatOrNull()
				Double::class.javaPrimitiveType -> value.toDoubleOrNull()
				Boolean::class.javaPrimitiveType -> value.toBoolean()
				else -> null
			}
		}
    }


    override fun fromEntity(value: CoreEntity): T {

        // Unparsable text such as "abc" for an Int target returns null cast to T rather than
        // throwing.
        when (valueType) {
        /**
         * 如果是String类型数据，直接返回.
         */
            String::class.java -> return value.data1 as T
            Short::class.javaPrimitiveType -> return value.data1.toShortOrNull() as T
            Int::class.javaPrimitiveType -> return value.data1.toIntOrNull() as T
            Long::class.javaPrimitiveType -> return value.data1.toLongOrNull() as T
            Float::class.javaPrimitiveType -> return value.data1.toFloatOrNull() as T
            Double::class.javaPrimitiveType -> return value.data1.toDoubleOrNull() as T
            Boolean::class.javaPrimitiveType -> return value.data1.toBoolean() as T
        }
        /**
         * 如果类的属性上有注释，并且注释上面有Index，
         * 那么通过反射创建对象，并且通过Index给响应的字段赋值。
         */
        try {
            // A valueType that is not a Class, such as a parameterized type, fails this cast and
            // ends up as the IllegalArgumentException below.
            val clazz = valueType as Class<T>
            return clazz.newInstance()?.apply {
                clazz.declaredFields.forEach { field ->
                    field.getAnnotation(DataColumn::class.java)
                        ?.let {
                            // Index n reads column dataN. Indices outside 1..19, including 20,
                            // match nothing, so the field keeps its constructor value. Example: a
                            // field marked index 3 of type Int, with data3 = "42", is set to 42.
                            when (it.index) {
                                1 -> parseValue(value.data1, field.type)
                                2 -> parseValue(value.data2, field.type)
                                3 -> parseValue(value.data3, field.type)
                                4 -> parseValue(value.data4, field.type)
                                5 -> parseValue(value.data5, field.type)
                                6 -> parseValue(value.data6, field.type)
                                7 -> parseValue(value.data7, field.type)
                                8 -> parseValue(value.data8, field.type)
                                9 -> parseValue(value.data9, field.type)
                                10 -> parseValue(value.data10, field.type)
                                11 -> parseValue(value.data11, field.type)
                                12 -> parseValue(value.data12, field.type)
                                13 -> parseValue(value.data13, field.type)
                                14 -> parseValue(value.data14, field.type)
                                15 -> parseValue(value.data15, field.type)
                                16 -> parseValue(value.data16, field.type)
                                17 -> parseValue(value.data17, field.type)
                                18 -> parseValue(value.data18, field.type)
                                19 -> parseValue(value.data19, field.type)
                                else -> null
                            }?.let {
                                field.isAccessible = true
                                field.set(this, it)
                            }
                        }
                }
            } as T
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalArgumentException(e)
        }
    }

    override fun mapByColumnIndex(value: Map<String, String>): Map<String, String> {
        try {
            val clazz = valueType as Class<T>
            // Object is not assignable from a primitive class, so String and primitive targets
            // take the unchanged-map path at the end.
            if (Any::class.java.isAssignableFrom(clazz) && clazz != String::class.java) {
                val hashMap: MutableMap<String, String> = mutableMapOf<String, String>()

                // 所有类的字段
                val fields = clazz.declaredFields
                // 先按map中key和字段名对应
                val matchFields: MutableList<Field> = ArrayList()
                // Keys that name no declared field are dropped here, and matched fields without
                // DataColumn are dropped below. Example: {"name":"a","x":"y"}, with name marked
                // index 1, gives {"1":"a"}. These numeric keys are the form ColumnNamePrefixer
                // turns into column names like data1. If two matched fields share an index, the
                // one later in declaredFields wins.
                fields.forEach {
                    if (value.containsKey(it.name)) {
                        matchFields.add(it)
                    }
                }
                // 根据字段的注解，把这些字段按序号排列起来
                matchFields.forEach { field ->
                    field.getAnnotation(DataColumn::class.java)
                        ?.let {
                            // 如果这个字段有注解，就按注解的序号放到新的map，并且返回map
                            hashMap[it.index.toString()] = value[field.name].toString()
                        }
                }
                return hashMap
            }
            return value
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalArgumentException(e)
        }
    }
}

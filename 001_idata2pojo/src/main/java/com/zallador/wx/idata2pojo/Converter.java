/*
 * Maps between webMethods IData documents and plain Java objects by reflection over all fields,
 * including inherited ones. toPojo creates the class through its no-argument constructor and walks
 * the document with a cursor. Each key is matched to a field after escaping it with
 * Util.replaceForbiddenCharacters, and nested IData and IData arrays recurse into the field's type
 * or component type. toIData goes the other way: it decodes field names back into keys and
 * recurses into nested objects unless their type is a simple value type or is listed in
 * retainAsObjects.
 */
package com.zallador.wx.idata2pojo;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Converts POJO to IData and back.
 */
public class Converter {

    /**
     * The class needs an accessible no-argument constructor; instantiation and access errors are
     * wrapped in ConversionException.
     */
    public static <T> T toPojo(Class<T> clazz, IData data) throws ConversionException {
        try {
            T result = clazz.newInstance();
            setFieldsInPojo(result, data, FieldUtils.getAllFields(clazz));
            return result;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ConversionException("Could not convert IData to POJO", e);
        }
    }

    /**
     * Fills fields of result from every key in data; keys without a matching field are skipped, so
     * extra document entries are ignored.
     */
    private static void setFieldsInPojo(Object result, IData data, Field[] fields) throws ConversionException {
        IDataCursor c = data.getCursor();
        try {
            while (c.next()) {
                Object value = c.getValue();
                // Key "my-id" is looked up as field "my__DASH__id", the escaped form used for
                // generated fields.
                Field field = fieldForKey(fields, c.getKey());
                if (field != null) {
                    if (value instanceof IData) {
                        FieldUtils.writeField(result, field.getName(), toPojoNotTypeSafe(field.getType(), (IData) value), true);
                    } else if (value instanceof IData[]) {
                        IData[] idataArray = (IData[]) value;
                        Class<?> componentType = field.getType().getComponentType();
                        Object pojoArray = Array.newInstance(componentType, idataArray.length);
                        for (int i = 0; i < idataArray.length; i++) {
                            // Null array slots stay null; every other element becomes a new
                            // instance of the field's component type.
                            Array.set(pojoArray, i, idataArray[i] == null ? null : toPojoNotTypeSafe(componentType, idataArray[i]));
                        }
                        FieldUtils.writeField(result, field.getName(), pojoArray, true);
                    } else {
                        // Scalar values are written as they are, so the document value must
                        // already fit the field's type or the reflective write throws.
                        FieldUtils.writeField(result, field.getName(), value, true);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new ConversionException("Could not convert IData to POJO", e);
        } finally {
            // The cursor is released even when a write fails.
            c.destroy();
        }
    }

    /**
     * Untyped twin of toPojo, used during recursion where the target type is only known as
     * Class<?>.
     */
    private static Object toPojoNotTypeSafe(Class<?> clazz, IData value) throws ConversionException {
        try {
            Object result = clazz.newInstance();
            setFieldsInPojo(result, value, FieldUtils.getAllFields(clazz));
            return result;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ConversionException("Could not convert IData to POJO", e);
        }
    }

    private static Field fieldForKey(final Field[] fields, String key) {
        String fieldName = Util.replaceForbiddenCharacters(key);
        for (final Field field : fields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    public static IData toIData(Object o) {
        return toIData(o, new String[0]);
    }

    /**
     * retainAsObjects holds canonical class names, or prefixes ending in ".*", whose values are
     * put into the map as the objects themselves.
     */
    public static IData toIData(Object o, String[] retainAsObjects) {
        IDataMap result = new IDataMap();
        for (Field field : FieldUtils.getAllFields(o.getClass())) {
            // Reverses the escaping, so field "my__DASH__id" becomes key "my-id".
            String name = Util.decodeReplacements(field.getName());
            Class<?> type = field.getType();
            Object value = null;
            try {
                value = FieldUtils.readField(field, o, true);
            } catch (IllegalAccessException e) {
                // value stays null and is put as null below
            }
            // Nulls, simple types and retained types are stored unchanged; everything else is
            // converted recursively.
            if (value == null || takeUnconverted(type)
                    || retainAsObject(type.getCanonicalName(), retainAsObjects)) {
                result.put(name, value);
            } else if (type.isArray()) {
                // Arrays reaching here have a non-simple component type, so each non-null element
                // becomes its own IData.
                Object[] array = (Object[]) value;
                IData[] arrayAsIData = new IData[array.length];
                for (int i = 0; i < array.length; i++) {
                    arrayAsIData[i] = array[i] == null ? null : toIData(array[i], retainAsObjects);
                }
                result.put(name, arrayAsIData);
            } else {
                result.put(name, value == null ? null : toIData(value, retainAsObjects));
            }
        }
        return result.getIData();
    }

    /**
     * Pattern "x.y.*" is cut to "x.y" and matches "x.y.Z" by prefix; any other pattern must equal
     * the name exactly.
     */
    private static boolean retainAsObject(String name, String[] retainAsObjects) {
        for (String retain : retainAsObjects) {
            if (retain.endsWith(".*")) {
                String prefixToMatch = retain.substring(0, retain.length() - 2);
                if (name.startsWith(prefixToMatch)) {
                    return true;
                }
            }
            if (retain.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any java.* type, primitive, boxed value, BigDecimal, BigInteger or Date counts as a plain
     * value. An array counts as well when its component type does, so int[][] passes by recursion.
     */
    private static boolean takeUnconverted(Class<?> type) {
        return type.getCanonicalName().startsWith("java.")
                || type.isPrimitive() || type.equals(Boolean.class)
                || type.equals(Short.class) || type.equals(Integer.class)
                || type.equals(Character.class) || type.equals(Byte.class)
                || type.equals(Float.class) || type.equals(Double.class)
                || type.equals(Long.class) || type.equals(String.class)
                || type.equals(BigDecimal.class) || type.equals(BigInteger.class)
                || type.equals(Date.class) || (type.isArray() && takeUnconverted(type.getComponentType()));
    }
}

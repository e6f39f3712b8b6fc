/*
 * Reflection and serialization helpers: a deep copy made by a serialization round trip in memory,
 * and a generic toString that lists an object's instance fields.
 */
package com.fenlalio.moefragmentex.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjectUtil {

    /**
     * 深拷贝：序列化后再读回，obj须可序列化
     */
    public static Object cloneObject(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Closing the writer flushes its buffered bytes into bos before they are read back.
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Checked failures are rethrown unchecked, among them a NotSerializableException for a
            // field that can't be serialized.
            throw new RuntimeException(e);
        }
    }

    /**
     * The class's own non-static fields read by reflection, e.g. "WebImage{title=a, rating=s}".
     */
    public static String toString(Object obj) {
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('{');
        String separator = "";
        // getDeclaredFields covers only the object's own class, not inherited fields, and its
        // order is not guaranteed.
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                sb.append(separator).append(field.getName()).append('=').append(field.get(obj));
            } catch (IllegalAccessException e) {
                // A field that can't be read is left out, and separator stays unchanged, so no
                // stray comma is added.
                continue;
            }
            separator = ", ";
        }
        return sb.append('}').toString();
    }
}

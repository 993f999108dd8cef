/*
 * Reads and writes Java-serialized objects in named files through the Context's private file
 * streams. exists and delete act on the same folder. read returns a plain Object the caller must
 * cast.
 */
package com.veldaro.nuba.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialized objects kept in files in the app's private files folder.
 */
public class CacheStorage {

    /**
     * Null when the file does not exist; a file that cannot be read throws.
     */
    public static Object read(Context context, String logTag, String fileName) throws IOException, ClassNotFoundException {
        // Without this check, a missing file would surface as FileNotFoundException instead of
        // null.
        if (!exists(context, fileName)) {
            return null;
        }
        // try-with-resources closes the stream even when readObject throws.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            Logger.log(logTag, "reading " + fileName);
            return in.readObject();
        }
    }

    /**
     * A failed write is only logged.
     */
    public static void write(Context context, String logTag, Object data, String fileName) {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(data);
        } catch (IOException e) {
            Log.e(logTag, "could not write " + fileName, e);
        }
    }

    public static boolean exists(Context context, String fileName) {
        return context.getFileStreamPath(fileName).exists();
    }

    public static boolean delete(Context context, String fileName) {
        return context.deleteFile(fileName);
    }
}

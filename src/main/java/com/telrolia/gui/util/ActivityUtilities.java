/*
 * Builds Intents for the class named like the given one plus "Extended" when such a class exists,
 * otherwise for the given class itself.
 */
package com.telrolia.gui.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ActivityUtilities {
    private static final String TAG = "ActivityUtilities";

    private final static String classNameExtension = "Extended";

    private static Class getActivityClass(Class clazz){
        String extClassName = clazz.getName() + classNameExtension;
        Class c = clazz;
        try{
            // Class.forName needs the fully qualified name, so the suffix is appended to
            // getName().
            c = Class.forName(extClassName);
            Log.d(TAG, "Found subclass with name: " + c.getName());
        }
        catch(ClassNotFoundException e){
            Log.d(TAG, "Could not find subclass, using base: " + clazz.getName());
        }

        return c;
    }

    public static Intent createIntent(Context context, Class clazz){
        return new Intent(context, getActivityClass(clazz));
    }
}

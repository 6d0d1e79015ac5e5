/*
 * Creates a fragment from the class named like the given one plus "Extended" if present, else from
 * the given class, through its no-argument constructor.
 */
package com.telrolia.gui.util;

import android.support.v4.app.Fragment;

public class FragmentUtilities {

    private static Class getFragmentClass(Class clazz){
        String extClassName = clazz.getName() + "Extended";
        Class c = null;
        try{
            c = Class.forName(extClassName);
        }
        catch(ClassNotFoundException e){
            e.printStackTrace();
            c = clazz;
        }

        return c;
    }

    public static Fragment getFragment(Class clazz){
        Class fragmentClass = getFragmentClass(clazz);
        Fragment toRet = null;

        try{
            // If instantiation or access fails, the trace is printed and null is returned.
            toRet = (Fragment) fragmentClass.newInstance();
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return toRet;
    }

}

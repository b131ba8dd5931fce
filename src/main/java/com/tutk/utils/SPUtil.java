/*
 * Keeps settings in one private SharedPreferences file, named by FILE_NAME, behind static helpers.
 * Each public method first creates the shared mSP from IOTCameraProvider.context if mSP is still
 * null, so that context must be set before the first call. Reads go straight to mSP. remove, clear
 * and put change an Editor and pass it to ApplyCommitter, which chooses between apply() and
 * commit(). The Java type of the value or default passed in decides which typed accessor is used.
 */
package com.tutk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class SPUtil {
    /**
     * Stays null until the first helper call, and that same instance then serves every later call.
     */
    private static SharedPreferences mSP;//首次使用时才创建
    public static final String FILE_NAME = "share_data";

    //删除Key为key的值
    public static void remove(String key) {
        if (mSP == null) {
            mSP = IOTCameraProvider.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSP.edit();
        editor.remove(key);
        SPUtil.ApplyCommitter.applyOrCommit(editor);
    }

    //清空mSP
    public static void clear() {
        if (mSP == null) {
            mSP = IOTCameraProvider.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSP.edit();
        editor.clear();
        SPUtil.ApplyCommitter.applyOrCommit(editor);
    }

    //查询某个key是否存在
    public static boolean contains(String key) {
        if (mSP == null) {
            mSP = IOTCameraProvider.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        return mSP.contains(key);
    }

    //返回key为key中的值，不存在则返回第二个参数；默认值类型不支持时返回null
    public static Object get(String key, Object defaultValue) {
        if (mSP == null) {
            mSP = IOTCameraProvider.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }

        // The default's type picks the getter. For example, get("count", 0) takes the Integer
        // branch and returns mSP.getInt("count", 0). A null default, or a type such as Double,
        // matches no branch and yields null.
        if (defaultValue instanceof String) {
            return mSP.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return mSP.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return mSP.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return mSP.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return mSP.getLong(key, (Long) defaultValue);
        }
        return null;
    }

    //获取mSP所有属性
    public static Map<String, ?> getAll() {
        if (mSP == null) {
            mSP = IOTCameraProvider.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        return mSP.getAll();
    }

    //添加新的key-value值到mSP
    public static void put(String key, Object value) {
        if (mSP == null) {
            mSP = IOTCameraProvider.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSP.edit();

        // Unlike get, put has a fallback: any other non-null object is saved as its toString()
        // text, so a Double 1.5 is stored as "1.5". A null value adds nothing, but the empty edit
        // is still passed on.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value != null) {
            editor.putString(key, value.toString());
        }

        SPUtil.ApplyCommitter.applyOrCommit(editor);
    }

    //用于执行apply()或commit()。用在SPUtil.clear、SPUtil.remove和SPUtil.put
    private static class ApplyCommitter {
        /**
         * This lookup runs once, when ApplyCommitter is first used, so each write reuses it
         * instead of repeating the reflection.
         */
        private static final Method applyMethod = loadApplyMethod();
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                //能找到apply()则使用apply()
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException unused) {}
            //找不到apply()或调用失败时使用commit()
            editor.commit();
        }

        //查找SharedPreferences.Editor的apply()方法。
        //返回：编辑器上的方法apply()，如果找不到则为 null
        private static Method loadApplyMethod() {
            try {
                // Looks up the public apply() on the Editor interface. If the lookup fails,
                // applyMethod stays null and applyOrCommit uses commit() for every write.
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {}
            return null;
        }
    }
}

/*
 * Static SharedPreferences helpers over private preference files named by the caller, where an
 * empty or null name means the file "default". Scalars go through put and get, which choose the
 * typed accessor from the runtime class of the value or the default; lists are stored as JSON
 * strings through Gson. Every write commits synchronously, and every call reaches the preferences
 * through BTServiceApp.getContext(), so none may run before the application is created.
 */
package com.weltano.btproxy.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltano.btproxy.BTServiceApp;
import com.weltano.btproxy.phone.ContactEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Name: SPUtils
 * Describe: SP represents SharedPreferences
 */
public class SPUtils {
    /**
     * 默认文件名
     */
    public static final String DEFAULT_FILE_NAME = "default";

    /**
     * 连接过的设备列表 SharePreference key
     */
    public static final String CONNECTED_DEVICES = "connected_devices";

    /**
     * 默认的 SharedPreferences 使用这个方法
     *
     * @return
     */
    private static SharedPreferences getSP() {
        // Passes an empty name, which getSP(String) replaces with DEFAULT_FILE_NAME.
        return getSP("");
    }

    /**
     * 获取 SharedPreferences ,文件名为 file_name
     *
     * @param file_name
     * @return
     */
    private static SharedPreferences getSP(String file_name) {
        if (null == file_name || file_name.isEmpty()) {
            file_name = DEFAULT_FILE_NAME;
        }
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        return BTServiceApp.getContext().getSharedPreferences(file_name, Context.MODE_PRIVATE);
    }

    /**
     * 在默认 SharePreferences 中存值
     * @param key
     * @param object
     */
    public static void put(String key, Object object) {
        put("", key, object);
    }

    /**
     * 保存在手机里面的key-value
     */
    public static void put(String file_name, String key, Object object) {

        SharedPreferences sp = getSP(file_name);
        SharedPreferences.Editor editor = sp.edit();

        // Only String, Integer, Boolean, Float and Long keep their type; any other object, for
        // example a Double 1.5, is stored as the string "1.5", and a null object throws at
        // toString().
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        // commit writes synchronously and returns a success flag, which is not checked here.
        editor.commit();
    }

    /**
     * 从配置文件中获取之前存储的某种类型的值,获取失败时，返回 defaultObject
     * 目前只能支持 以下类型：String, Integer, Boolean, Float, Long
     *
     * @param key
     * @param defaultObject
     * @return
     */
    public static  <T> T get(String file_name, String key, T defaultObject){
        // The default's runtime class picks the accessor, so get(key, 0) reads an int; a null
        // default or an unsupported type such as Double returns null. If the key holds a different
        // type than the default, SharedPreferences throws ClassCastException.
        SharedPreferences sp = getSP(file_name);
        T result = null;

        if (defaultObject instanceof String) {
            result = (T) sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            result =  (T) Integer.valueOf(sp.getInt(key, (Integer) defaultObject));
        } else if (defaultObject instanceof Boolean) {
            result = (T) Boolean.valueOf(sp.getBoolean(key, (Boolean) defaultObject));
        } else if (defaultObject instanceof Float) {
            result = (T) Float.valueOf(sp.getFloat(key, (Float) defaultObject));
        } else if (defaultObject instanceof Long) {
            result = (T) Long.valueOf(sp.getLong(key, (Long) defaultObject));
        }

        return result;
    }

    /**
     * 从默认的 SharePreference 中获取 key 对应的 Value
     * @param key
     * @param defaultObject
     * @param <T>
     * @return
     */
    public static <T> T get(String key, T defaultObject) {
        return get("", key, defaultObject);
    }

    /**
     * 从默认的 SharePreferences 中删除 key
     * @param key
     */
    public static void remove(String key) {
        // Always targets the default file; use the two-argument form for a named file.
        SharedPreferences sp = getSP("");
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key).commit();
    }

    /**
     * remove key from sharePreferences : file_name
     * @param file_name
     * @param key
     */
    public static void remove(String file_name, String key) {
        SharedPreferences sp = getSP(file_name);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key).commit();
    }

    /**
     * A null list is ignored, while an empty list is stored as "[]"; the list is written as JSON
     * to the default file under the formatted tag.
     */
    public static void setDataList(String tag, List datalist){
        if (null==datalist){
            return;
        }

        // key 中不能包含： ：
        tag = formatTag(tag);
        Gson gson = new Gson();
        String strJson = gson.toJson(datalist);
        SPUtils.getSP().edit().putString(tag, strJson).commit();
    }

    /**
     * 格式化 key tag,key 中不能包含： ：
     * @param tag 原 key
     * @return
     */
    private static String formatTag(String tag){
        // For example " a:b " becomes "ab"; a null tag throws, and distinct tags such as "a:b" and
        // "ab" end up as the same key.
        tag = tag.trim();
        tag = tag.replaceAll(":","");
        return tag;
    }


    /**
     * from json to List<ContactEntry>
     * 如果文件中存的值是一个 list，类型是 ContactEntry
     * 这里只支持是 List<ContactEntry> 列表的取数据
     * @param tag
     *              对应的 key
     * @return
     */
    public static List<ContactEntry> getDataList(String tag){
        // Same key formatting as setDataList, so a tag finds what setDataList wrote.
        tag = formatTag(tag);
        List<ContactEntry> datalist = new ArrayList<ContactEntry>();
        // A missing key yields a new empty list; otherwise Gson rebuilds ContactEntry objects from
        // the stored JSON, whatever type of list setDataList was given.
        String strJson = getSP().getString(tag, null);
        if (null == strJson) {
            return datalist;
        }
        Gson gson = new Gson();
        datalist = gson.fromJson(strJson, new TypeToken<List<ContactEntry>>() {
        }.getType());
        return datalist;
    }

    /**
     * 获取历史连接的设备的列表
     * @return -- 当前的设备列表
     */
    public static List<BTDevice> getHistoryDeviceList(){
        List<BTDevice> datalist = new ArrayList<BTDevice>();
        // Uses CONNECTED_DEVICES directly, without formatTag; a missing key returns an empty list.
        String strJson = getSP().getString(CONNECTED_DEVICES,null);
        if( null == strJson){
            return datalist;
        }
        Gson gson = new Gson();
        datalist = gson.fromJson(strJson, new TypeToken<List<BTDevice>>(){}.getType());
        return datalist;
    }

    /**
     * 将参数 list 的内容存储到文件中
     * @param list
     */
    public static void putHistoryDeviceList(List<BTDevice> list){
        // A null or empty list leaves the stored value unchanged, so clearing the history needs
        // remove(CONNECTED_DEVICES).
        if (null == list || list.isEmpty()) {
            BTLog.i("connected list is null !");
            return;
        }
        Gson gson = new Gson();
        String strJson = gson.toJson(list);
        getSP().edit().putString(CONNECTED_DEVICES, strJson).commit();
    }

    public static void updateHistroryDevice(BTDevice device) {
    }
}

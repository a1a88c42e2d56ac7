/*
 * Wraps an org.json object and reads plain values or reflection-built objects from it. parse is
 * the only way to get an instance and returns null for empty or malformed input. fromJsonObj
 * builds a new instance of a class through its no-argument constructor and fills each declared
 * field from the JSON member of the same name. getObject and getObjectList apply it to a nested
 * object or to each element of an array, and main shows these calls on a sample.
 */
package com.garnovex.common.utils;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    private JSONObject mJsonObj;

    private JsonParser(JSONObject jsonObj) {
        mJsonObj = jsonObj;
    }

    public JSONObject jsonObj() {
        return mJsonObj;
    }

    public static JsonParser parse(String jsonString) {
        try {
            // TextUtils.isEmpty is true for both null and "", so either gives null; malformed JSON
            // also ends in null through the caught exception.
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObj = new JSONObject(jsonString);
                if (jsonObj != null) {
                    return new JsonParser(jsonObj);
                }
            }
        } catch (JSONException jse) {
        }
        return null;
    }

    //------------------- value getters -------------------
    public String getStringValue(String key) {
        // A missing key gives null; a member that is not a string comes back in its string form.
        return mJsonObj.optString(key, null);
    }

    public Long getLongValue(String key) {
        // -1 marks a missing or non-numeric member, so a stored -1 also comes back as null; for
        // example {"total":-1} and {} both give null.
        long lvl = mJsonObj.optLong(key, -1);
        return -1 == lvl ? null : lvl;
    }

    //------------------- object getters -------------------
    // Fills the declared fields of a new cls instance from same-named JSON members.
    public Object fromJsonObj(Class cls, JSONObject jsonObj) {
        if (jsonObj == null || cls == null) return null;
        // getDeclaredFields lists only the fields declared in cls itself, not inherited ones; a
        // field that reflection may not write raises IllegalAccessException and the whole call
        // returns null.
        Field[] fields = cls.getDeclaredFields();
        try {
            Object obj = cls.newInstance();
            for (int i = 0; i < fields.length; ++i) {
                Field f = fields[i];
                String val = jsonObj.optString(f.getName(), null);
                Class fcls = f.getType();
                if (val != null) {
                    // True for fields typed Long or any of its supertypes such as Number or
                    // Object, and for those the string is parsed.
                    if (fcls.isAssignableFrom(Long.class)) {
                        val = val.trim();
                        Long lvl = null;
                        // Text "null" or a string that is not a whole number leaves the field
                        // null; " 200 " trims to 200 and becomes 200L.
                        if (!"null".equalsIgnoreCase(val)) {
                            try {
                                lvl = Long.valueOf(val);
                            } catch (Exception e) {
                            }
                        }
                        f.set(obj, lvl);
                    } else {
                        f.set(obj, val);
                    }
                } else {
                    f.set(obj, null);
                }
            }
            return obj;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        }
    }
    public Object getObject(String key, Class cls) {
        JSONObject jsonObj = mJsonObj.optJSONObject(key);
        if (jsonObj != null) {
            return fromJsonObj(cls, jsonObj);
        }
        return null;
    }

    public List getObjectList(String key, Class cls) {
        JSONArray jsonArr = mJsonObj.optJSONArray(key);
        if (jsonArr != null) {
            int len = jsonArr.length();
            // Elements that are not objects, or that fail conversion, are dropped, so the list can
            // be shorter than the array.
            List list = new ArrayList(len);
            for (int i = 0; i < len; ++i) {
                JSONObject jsonObj = jsonArr.optJSONObject(i);
                if (jsonObj != null) {
                    Object obj = fromJsonObj(cls, jsonObj);
                    if (obj != null) {
                        list.add(obj);
                    }
                }
            }
            return list;
        }
        // Null means the key is absent or not an array; an empty array gives an empty list.
        return null;
    }

    /**
     * Sample target type for main: favId is filled as a Long, favName and name as strings.
     */
    static class Fav {
        Long favId; // 200
        String favName; // my favorite
        String name;
    }
    public static void main(String[] args) {
        // Single quotes are accepted by the org.json parser; count reads as "2", total is JSON
        // null so getLongValue returns null, and each fav element yields a Fav with favId 200 or
        // 300, its extra count member ignored.
        JsonParser resp = JsonParser.parse("{'count':2,'total':null, 'fav':[{'count':2,'favId':'200','favName':'my favorite'},{'favId':'300','favName':'recent played'}]}");
        do {
            if (resp != null) {
                String value = resp.getStringValue("count");
                System.out.println("count:" + value);
                Long total = resp.getLongValue("total");
                System.out.println("total:" + total);

                try {
                    List<Fav> list = (List<Fav>) resp.getObjectList("fav", Fav.class);
                    for (Fav item : list) {
                        System.out.println("id:" + item.favId + ", name:" + item.favName);
                    }
                } catch(Exception e){};
            }
        } while(false);
    }
}

package com.app.util;

import android.util.Pair;

import com.app.item.FilterType;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The filter selection travels as a JSON object from filter type code to the chosen value, e.g.
 * {"4":"12","3":"new"} for sport category 12 ordered by "new".
 */
public class FilterUtil {

    /**
     * Returns (filter type code, value) pairs; text that is not a JSON object gives an empty list.
     */
    public static ArrayList<Pair<String, String>> jsonToSelectList(String filterData) {
        ArrayList<Pair<String, String>> selectList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(filterData);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String type = keys.next();
                selectList.add(new Pair<>(type, jsonObject.optString(type)));
            }
        } catch (JSONException ignored) {
        }
        return selectList;
    }

    /**
     * Adds every request parameter of the section, with the selected value or "" when none was
     * chosen.
     */
    public static void jsonForParameter(ArrayList<Pair<String, String>> selectList, JsonObject jsObj, int filterTypeSec) {
        for (FilterType filterType : FilterType.getFilterTypeListBySec(filterTypeSec)) {
            String value = "";
            for (Pair<String, String> select : selectList) {
                if (filterType.getFilterType().equals(select.first)) {
                    value = select.second;
                }
            }
            jsObj.addProperty(filterType.getFilterTypeParameterName(), value);
        }
    }
}

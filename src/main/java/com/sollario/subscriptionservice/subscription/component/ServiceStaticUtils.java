/*
 * Turns a JSONArray into a List of strings in array order, using optString for each entry. A null
 * array gives an empty list rather than null.
 */
package com.sollario.subscriptionservice.subscription.component;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class ServiceStaticUtils {

    /** The strings of the array, in its order. */
    public static List<String> jsonArrayToStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}

/*
 * Converts the "data" array of aMember's product list into AmemberProProduct objects, taking
 * "product_id" as the id and "title" as the store SKU.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import com.sollario.subscriptionservice.subscription.object.thirdparty.amember.AmemberProProduct;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class AmemberProParser {

    /** The products of the "data" array of aMember's product list. */
    public ArrayList<AmemberProProduct> parseAmemberProductsList(JSONArray dataList) {
        ArrayList<AmemberProProduct> products = new ArrayList<>();
        for (int i = 0; i < dataList.length(); i++) {
            // Entries that aren't JSON objects are skipped. A missing product_id reads as 0
            // through optInt, and a missing title reads as "" through optString.
            JSONObject item = dataList.optJSONObject(i);
            if (item != null) {
                AmemberProProduct product = new AmemberProProduct();
                product.productid = item.optInt("product_id");
                product.title = item.optString("title");
                products.add(product);
            }
        }
        return products;
    }
}

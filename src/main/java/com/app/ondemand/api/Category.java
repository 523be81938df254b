package com.app.ondemand.api;

import org.json.JSONObject;

/**
 * One offer category from the app settings.
 */
public class Category {
    public int id;
    public String name;

    /**
     * Returns null for null input.
     */
    public static Category parseJSONCategory(JSONObject jObject) {
        if (jObject == null) {
            return null;
        }
        Category category = new Category();
        // Missing fields read as 0 and "" instead of failing the parse.
        category.id = jObject.optInt("id");
        category.name = jObject.optString("name");
        return category;
    }
}

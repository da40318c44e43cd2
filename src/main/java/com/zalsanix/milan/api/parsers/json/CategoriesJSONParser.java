/*
 * Reads the "categories" array from getJSONData and turns each entry, with its nested "children",
 * into a Category tree through the recursive parseCategory. Roots go into a TreeMap keyed by id,
 * so the result iterates in ascending id order. Each field is read in its own try, so a missing or
 * mistyped field only leaves its default and never drops the category. A failure in the fetch or
 * in the top-level array is logged, and the map keeps what was added before it.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.Category;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the category tree from a feed holding a "categories" array of root categories, each with
 * its sub categories in "children". The roots are keyed by id.
 */
public class CategoriesJSONParser extends BaseFeedParser {

    private static final String DBG_TAG = "Categories JSON Parser";

    private static final String CATEGORIES = "categories";
    private static final String CATEGORY_ID = "id";
    private static final String CATEGORY_NAME = "name";
    private static final String CATEGORY_PARENT_ID = "parent_id";
    private static final String CATEGORY_DISPLAY_ORDER = "display_order";
    private static final String CATEGORY_ICON_URL = "category_icon_url";
    private static final String CATEGORY_CHILDREN = "children";

    /**
     * Reused across parse calls. A root whose id is already present replaces the earlier one, and
     * a root whose id is missing is stored under 0.
     */
    private TreeMap<Integer, Category> categoryTree;

    public CategoriesJSONParser(String feedUrl, MilanApp app) {
        super(feedUrl, app);
        this.categoryTree = new TreeMap<Integer, Category>();
    }

    public TreeMap<Integer, Category> parse() {
        try {
            JSONArray jCategories = this.getJSONData().getJSONArray(CATEGORIES);
            for (int i = 0; i < jCategories.length(); i++) {
                Category category = parseCategory(jCategories.getJSONObject(i));
                categoryTree.put(category.getId(), category);
            }
            // An empty array is only logged; the caller still gets an empty map, never null.
            if (categoryTree.size() == 0) {
                Log.e(DBG_TAG, "Categories JSON Parser Failed to Find Categories!");
            }
        } catch (Exception ex) {
            Log.e(DBG_TAG, ex.getMessage());
        }
        return categoryTree;
    }

    /*
     * Parse a single category and its sub categories
     */
    public static Category parseCategory(JSONObject listing) {
        Category category = new Category();
        try {
            category.setId(listing.getInt(CATEGORY_ID));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            // A JSON null reads as the text "null" and is skipped, leaving the name null.
            if (!listing.getString(CATEGORY_NAME).contentEquals("null")) {
                category.setName(listing.getString(CATEGORY_NAME));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            // A missing parent_id leaves the int default of 0.
            category.setParent_id(listing.getInt(CATEGORY_PARENT_ID));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            category.setDisplay_order(listing.getInt(CATEGORY_DISPLAY_ORDER));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!listing.getString(CATEGORY_ICON_URL).contentEquals("null")) {
                category.setCategory_icon_url(listing.getString(CATEGORY_ICON_URL));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // Children are built depth-first by calling parseCategory on each entry. A missing
        // "children" array leaves the list empty, and a child that fails to load stops the loop,
        // keeping the children read before it.
        ArrayList<Category> children = new ArrayList<Category>();
        try {
            JSONArray jChildren = listing.getJSONArray(CATEGORY_CHILDREN);
            for (int j = 0; j < jChildren.length(); j++) {
                children.add(parseCategory(jChildren.getJSONObject(j)));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        category.setChildren(children);
        return category;
    }
}

/*
 * A process-wide holder for two category structures that loaders fill and screens read. Its
 * getters return the stored objects themselves, so every user shares them. After destroyInstance,
 * the next getInstance starts again with an empty list and an empty tree.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Category;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Holds the category list shown on the category screen (the extra lists first, then the root
 * categories) and the tree of root categories keyed by id.
 */
public class CategoryListManager {

	/**
	 * Created lazily on first getInstance.
	 */
	private static CategoryListManager instance = null;

	private ArrayList<Category> categoryList;

	private TreeMap<Integer, Category> categoryTree;

	private CategoryListManager() {
		categoryList = new ArrayList<Category>();
		categoryTree = new TreeMap<Integer, Category>();
	}

	public static CategoryListManager getInstance() {
		if (instance == null) {
			instance = new CategoryListManager();
		}
		return instance;
	}

	/**
	 * Returns the object that was set, so the loader can append to it after setting it.
	 */
	public ArrayList<Category> getCategoryList() {
		// Changes made to the returned list are seen by every later caller.
		return categoryList;
	}

	public void setCategoryList(ArrayList<Category> categoryList) {
		this.categoryList = categoryList;
	}

	/**
	 * Worked out on each call, because the list may be filled after it was set.
	 */
	public boolean getHasList() {
		return categoryList != null && !categoryList.isEmpty();
	}

	public TreeMap<Integer, Category> getCategoryTree() {
		return categoryTree;
	}

	public void setCategoryTree(TreeMap<Integer, Category> categoryTree) {
		this.categoryTree = categoryTree;
	}

	public boolean getHasTree() {
		// Like getHasList, this is worked out on each call, so it is false both when the tree is
		// empty and when it is null.
		return categoryTree != null && !categoryTree.isEmpty();
	}

	public static void destroyInstance() {
		if (instance != null) {
			// Nulling the fields empties the dropped instance for anyone still holding it; the
			// has-checks then return false.
			instance.categoryList = null;
			instance.categoryTree = null;
		}
		instance = null;
	}
}

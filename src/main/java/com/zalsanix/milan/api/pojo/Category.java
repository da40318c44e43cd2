/*
 * A category node that can be rebuilt from a Parcel, children included, so a whole subtree can
 * pass between screens. The field starts as an empty list and setChildren swaps null for a new
 * one. getChildren hands out the live list, so changing that list changes the category.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A store category of the category tree. Root categories have parent id 0; the sub-categories are
 * in getChildren(), which is never null. Special list entries use ids -1, -2 and -3.
 */
public class Category implements Parcelable {

	private int id;
	private String name;
	private int parent_id;
	private int display_order;
	private String category_icon_url;
	private List<Category> children = new ArrayList<Category>();

	public Category() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParent_id() {
		return parent_id;
	}

	public void setParent_id(int parent_id) {
		this.parent_id = parent_id;
	}

	public int getDisplay_order() {
		return display_order;
	}

	public void setDisplay_order(int display_order) {
		this.display_order = display_order;
	}

	public String getCategory_icon_url() {
		return category_icon_url;
	}

	public void setCategory_icon_url(String category_icon_url) {
		this.category_icon_url = category_icon_url;
	}

	public List<Category> getChildren() {
		return children;
	}

	public void setChildren(List<Category> children) {
		this.children = (children == null) ? new ArrayList<Category>() : children;
	}

	public void addChild(Category child) {
		// Appends to the live list; a duplicate child is kept.
		children.add(child);
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor must read the fields in this same order; a mismatch shifts every
		// later value.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(parent_id);
		dest.writeInt(display_order);
		dest.writeString(category_icon_url);
		// Each child writes itself through writeToParcel, so the whole subtree is flattened
		// recursively.
		dest.writeTypedList(children);
	}

	private Category(Parcel in) {
		id = in.readInt();
		name = in.readString();
		parent_id = in.readInt();
		display_order = in.readInt();
		category_icon_url = in.readString();
		// Children are rebuilt with this class's own CREATOR, recursing down the tree.
		children = in.createTypedArrayList(CREATOR);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}

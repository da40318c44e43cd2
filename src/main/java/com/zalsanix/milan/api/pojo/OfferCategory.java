/*
 * Plain holder of a category's id, name and type; the id is -1 until set, and Offer copies all
 * three through a Parcel using these getters and setters.
 */
package com.zalsanix.milan.api.pojo;

import java.io.Serializable;

/**
 * The category an offer is listed under (section headers, offer details). Travels inside the
 * Serializable Offer. The name and type are never null.
 */
public class OfferCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private int _category_id = -1;
	private String _category_name = "";
	private String _category_type = "";

	public OfferCategory() {
	}

	public int get_category_id() {
		return _category_id;
	}

	public void set_category_id(int _category_id) {
		this._category_id = _category_id;
	}

	public String get_category_name() {
		return _category_name;
	}

	public void set_category_name(String _category_name) {
		// null becomes "", while any other text, blank or "null" included, is kept as given.
		this._category_name = (_category_name == null) ? "" : _category_name;
	}

	public String get_category_type() {
		return _category_type;
	}

	public void set_category_type(String _category_type) {
		this._category_type = (_category_type == null) ? "" : _category_type;
	}
}

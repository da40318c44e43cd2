package com.zalsanix.milan.ui.activity.lists;

/**
 * The library's default home screen, loaded by name in MilanApp. PSMobile sets its own home, so
 * this is the category grid as it is.
 */
public class CategoryListActivity extends CategorySelectListActivity {
}

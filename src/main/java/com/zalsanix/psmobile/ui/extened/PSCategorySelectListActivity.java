/*
 * Restyles the category selection screen inherited from its parent list activity and builds its
 * tiles. onCreate swaps the body background and home icon and centers the title, and
 * buildCategoryList lets the parent build the list before choosing the home icon from isROOT.
 * buildCategoryItem makes one half-width tile per category, choosing row height, text size, icon
 * side and tag key from screen size, density, isLeft and isROOT. setCategoryItemImage fills a
 * button's icon from the inherited categoryImageCache or loads it asynchronously. isROOT, btnHome,
 * categoryImageCache and onItemClick are inherited state.
 */
package com.zalsanix.psmobile.ui.extened;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.ui.activity.lists.CategorySelectListActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.psmobile.R;

import java.util.List;

public class PSCategorySelectListActivity extends CategorySelectListActivity {

	protected void onCreate(Bundle savedInstanceState) {
		// The views looked up below are expected to exist once the parent's setup has run, so the
		// restyling has to come after this call.
		super.onCreate(savedInstanceState);

		((LinearLayout) this.findViewById(R.id.ly_main_body)).setBackgroundResource(R.drawable.aim_cat_bg);
		((ImageButton)this.findViewById(R.id.header_button_home)).setImageResource(R.drawable.aim_radius_icon);
		HeaderTextView htv=((HeaderTextView) this.findViewById(R.id.titleBarTitle));
		// The cast assumes the title sits inside a LinearLayout; any other parent type would throw
		// ClassCastException here.
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)htv.getLayoutParams();
		lp.gravity=Gravity.CENTER;
		// Reassigning the params makes the gravity change take effect on the next layout pass.
		htv.setLayoutParams(lp);
	}
	
	protected void buildCategoryList(List<Category> subCategories)
	{
		// The parent builds the list first, so the icon chosen below overrides whatever it set:
		// the radius icon at the root and a back arrow at any deeper level.
		super.buildCategoryList(subCategories);
		if (isROOT){
			btnHome.setImageResource(R.drawable.aim_radius_icon);
		}
		else{
			btnHome.setImageResource(R.drawable.aim_header_back_arrow);
		}
	}
	
	//======methods------------------------------------------
	protected View buildCategoryItem(Category category,Boolean isLeft) {
		Resources res=getResources();
		//====layout========================
		final float scale = res.getDisplayMetrics().density;
		// Sizes are given in dp and converted to pixels, e.g. density 1.5 gives 5 * 1.5 = 7.5,
		// rounded to 8 px; padding_side is always 0.
		int padding =  Math.round(5 * scale);
		int padding_side = Math.round(0 * scale);
		LinearLayout ll = new LinearLayout(this);
		
		double screenSize = DeviceUtil.getScreenInches(this);
		// Small low- or medium-density screens fit five rows and all others six, after 150 dp is
		// reserved. Example: 480 px height at density 1.0 gives (480 - 150) / 5 = 66 px per tile;
		// 800 px at density 1.5 gives (800 - 225) / 6 = 95 px. Width is always half the screen.
		if(screenSize<= 3.7 && (res.getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW  || res.getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM)){
			ll.setLayoutParams(new android.view.ViewGroup.LayoutParams(res.getDisplayMetrics().widthPixels/2,(res.getDisplayMetrics().heightPixels-Math.round(150 * scale))/5));
		}else{
			ll.setLayoutParams(new android.view.ViewGroup.LayoutParams(res.getDisplayMetrics().widthPixels/2,(res.getDisplayMetrics().heightPixels-Math.round(150 * scale))/6));
		}	
		
		ll.setGravity(Gravity.LEFT);
		// Each tile gets no padding on its outer edge (left for left tiles, right for right tiles)
		// and a side-specific background.
		if(isLeft){
			ll.setPadding(padding_side, padding, padding, padding);
			ll.setBackgroundResource(R.drawable.aim_cat_btn_left);
		}
		else{
			ll.setPadding(padding, padding, padding_side, padding);
			ll.setBackgroundResource(R.drawable.aim_cat_btn_right);}
		//====button
		Button btn = new Button(this);
		btn.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		// The trimmed, upper-cased name is used only to pick the font size; the text shown is
		// reset further down.
		String name=category.getName().trim().toUpperCase();
		btn.setText(name);
		//======set cat name font size=====
		if(screenSize<= 3.7 && (res.getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW  || res.getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM)){
			// A single word of 14 or more letters gets 11 sp. Two words where either has 11 or
			// more letters also get 11 sp; two shorter words skip setTextSize and keep the
			// button's default size. Three words with a long first or second word get 11 sp on
			// three lines. Everything else gets 12 sp, e.g. "RESTAURANTS" (one word, 11 letters)
			// or "FOOD & DRINK" (three short parts).
			if(!name.contains(" ") && name.length()>=14){
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			}
			else{
				String[] name_arr=name.split(" ");
				if(name_arr.length==2){
					if(name_arr[0].length()>=11 || name_arr[1].length()>=11)
						btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
					}
				else if(name_arr.length==3 && (name_arr[0].length()>=11 || name_arr[1].length()>=11)){
							btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
							btn.setLines(3);
				}
				else
					btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
		}else{
			// Same rules as the small-screen branch, each size one sp larger (12 and 13 sp).
			if(!name.contains(" ") && name.length()>=14){
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
			else{
				String[] name_arr=name.split(" ");
				if(name_arr.length==2){
					if(name_arr[0].length()>=11 || name_arr[1].length()>=11)
						btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					}
				else if(name_arr.length==3 && (name_arr[0].length()>=11 || name_arr[1].length()>=11)){
							btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							btn.setLines(3);
				}
				else
					btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}
		}	
		//======end set cat name font size=====
		btn.setTextColor(res.getColor(R.color.title_text));
		// The text is replaced with the untrimmed upper-cased name, and the white color on the
		// next line overrides title_text.
		StringBuilder sbname = new StringBuilder(category.getName().toUpperCase());
		btn.setText(sbname.toString());
		btn.setTextColor(Color.parseColor("#FFFFFF"));
		// Setting two as the maximum after setLines(3) lowers the three-line maximum set above
		// while the three-line minimum stays.
		btn.setMaxLines(2);
		btn.setEllipsize(TextUtils.TruncateAt.END);
		
		//==========set icon===============		
		btn.setBackgroundResource(0);
		//====================
		int cat_id=category.getId();
		// Root tiles get an icon chosen by category id, drawn on the outer side of the tile. For
		// example, id 45 on a right tile shows the travel icon on the right. Ids with no case fall
		// to the side-specific default icon.
		if (isROOT){
					switch(cat_id)
					{
						case -1:
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_top_ten_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_top_ten_icon),null);
						  break;
						case -2:
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_time_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_time_icon),null);
						  break;
						case -3://local buzz
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_local_buzz_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_local_buzz_icon),null);
						  break;
						case 18://Food & Drink
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_food_drink_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_food_drink_icon),null);
						  break;
						case 24://Arts & Entertainment
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_arts_enter_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_arts_enter_icon),null);
						  break;
						case 23://Activities
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_activities_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_activities_icon),null);
						  break;
						case 38://Health
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_health_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_health_icon),null);
						  break;
						case 45://Travel
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_travel_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_travel_icon),null);
						  break;
						case 96://Home
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_house_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_house_icon),null);
						  break;							  						  
						case 73://Beauty
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_beauty_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_beauty_icon),null);
						  break;
						case 55://Professional Services
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_pro_serv_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_pro_serv_icon),null);
						  break;
						case 29://Shopping
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_shopping_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_shopping_icon),null);
						  break;						  
						case 37://Finance
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_finance_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_finance_icon),null);
						  break;
						case 49://Auto
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_auto_icon),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_auto_icon),null);
						  break;						  
						default://Default
							if (isLeft)
								btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_default_icon_left),null,null,null);
							else
								btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_default_icon_right),null);
					  		break;						  								  
					}
					// Root and child items store the category under different tag keys, so the two
					// kinds can be told apart from the button alone.
					btn.setTag(R.integer.CATEGORY_ROOT_ITEM, category);
		}
		else{
			// Below the root every item gets the default icon, whatever its id.
			if (isLeft)
				btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.aim_default_icon_left),null,null,null);
			else
				btn.setCompoundDrawablesWithIntrinsicBounds(null,null,res.getDrawable(R.drawable.aim_default_icon_right),null);
			btn.setTag(R.integer.CATEGORY_CHILD_ITEM, category);
		}
		// Every tile button shares the inherited onItemClick listener.
		btn.setOnClickListener(this.onItemClick);
		ll.addView(btn);
		// The container is returned, not the button, so the tile's size and background travel with
		// it.
		return ll;
	}	
	
	

	protected void setCategoryItemImage(final Button btn,final String imageUrl,final Boolean isLeft){
		// A cache hit applies the stored drawable at once on the side given by isLeft, with no
		// loading.
		if (categoryImageCache.containsKey(imageUrl)){
			if (isLeft)
				btn.setCompoundDrawablesWithIntrinsicBounds(categoryImageCache.get(imageUrl),null,null,null);
			else
				btn.setCompoundDrawablesWithIntrinsicBounds(null,null,categoryImageCache.get(imageUrl),null);
		}
		else {
			String fullUrl = imageUrl;
			// A path without a scheme is treated as relative to the API base URL, e.g.
			// "img/cat.png" becomes getApiUrl() + "img/cat.png".
			if (!imageUrl.toLowerCase().contains("://"))
				fullUrl = MilanApp.getInstance().getApiUrl() + imageUrl;
			// This ImageView is never added to the screen; it only receives the download so its
			// drawable can be copied onto the button.
			ImageView loadedImage = new ImageView(this);
			new ImageLoader().bind(loadedImage, fullUrl, new ImageLoader.Callback() {
				@Override
				public void onImageLoaded(ImageView imageView, String url) {
					// The drawable is cached under the URL the callback reports before being
					// applied, so later tiles with that URL can take the hit path.
					categoryImageCache.put(url, imageView.getDrawable());
					if(isLeft)
						btn.setCompoundDrawablesWithIntrinsicBounds(categoryImageCache.get(url), null,null, null);
					else
						btn.setCompoundDrawablesWithIntrinsicBounds(null,null,categoryImageCache.get(url),null);
				}

				@Override
				public void onImageError(ImageView imageView, String url, Throwable error) { // If the image fails to load
					// String.valueOf keeps the log call working when the error has no message,
					// logging "null" instead.
					Log.e("Category Image Load Error", String.valueOf(error.getMessage()));
					// Whatever the view holds after a failure is still cached when present, but
					// the button's icons are cleared either way.
					if (imageView.getDrawable() != null)
						categoryImageCache.put(url, imageView.getDrawable());
					btn.setCompoundDrawables(null, null,null, null); //Clear the icon
				}
			});
		}
	}
	
	
}

/*
 * Application class that runs the base MilanApp setup and then registers which activities serve as
 * startup screen, home screen and location selector.
 */
package com.zalsanix.psmobile;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.activity.splash.StartupScreenActivity;
import com.zalsanix.psmobile.ui.extened.PSCategorySelectListActivity;

public class PSMobile extends MilanApp {

	@Override
	public void onCreate() 
	{
		// Runs first so the activity settings below are applied on top of the base initialisation.
		super.onCreate();		
		
		this.setStartupActivityClass(StartupScreenActivity.class);
        this.setHomeActivityClass(PSCategorySelectListActivity.class);
        
        this.setLocationSelectClass(RadiusSelectActivity.class);
	}	

}

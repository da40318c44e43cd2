package com.zalsanix.milan.ui.activity.radius;

import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

/**
 * The library's default location select screen. MilanApp loads it by name; PSMobile replaces it
 * with RadiusSelectActivity, so it has no screen of its own.
 */
public class LocationSelectActivity extends MilanGoogleTrackingActivity {
}

/*
 * Three share actions a screen offers, one per channel, each taking no arguments.
 */
package com.zalsanix.milan.api.interfaces;

/**
 * A screen that can share its offer.
 */
public interface IShareActivity {
	void shareViaFacebook();

	void shareViaTwitter();

	void shareViaEmail();
}

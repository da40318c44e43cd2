package com.zalsanix.psmobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends RunningApp {

	@Test
	public void launchShowsHomeWithTheServersCategories() throws Exception {
		String home = does("tap Skip");
		assertTrue(home, home.contains("== PSCategorySelectListActivity"));
		assertTrue(home, home.contains("[FOOD & DRINK]"));
		assertTrue(home, home.contains("[TOP RANKED DEALS]"));
	}
}

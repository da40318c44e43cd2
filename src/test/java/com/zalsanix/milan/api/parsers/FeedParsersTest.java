/*
 * Runs each feed parser against the local server and checks the pojos. Where a feed has both a
 * JSON and an XML form, the two results are compared through dump, which turns every getter value
 * into text. XML-only feeds, posts and paging get direct checks. The last test points every parser
 * at failing addresses and expects an empty or marker result instead of an exception.
 */
package com.zalsanix.milan.api.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gcm.ServerUtilities;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.parsers.json.CategoriesJSONParser;
import com.zalsanix.milan.api.parsers.json.GuideJSONParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.parsers.json.NewsEventsJSONParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.pojo.CampaignPicture;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;
import com.zalsanix.psmobile.RunningApp;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The feed parsers read the stand-in's answers into the pojos the screens read: the JSON and the XML
 * parser of the same feed give the same records, and a failed feed gives an empty result.
 */
public class FeedParsersTest extends RunningApp {

	@Test
	public void jsonAndXmlParsersOfEachFeedGiveTheSameRecords() throws Exception {
		MilanApp app = MilanApp.getInstance();

		// categories: the tree of roots with their children
		Map<Integer, Category> tree = new CategoriesJSONParser(UrlUtil.composeCategoriesUrl(app, true), app).parse();
		// Root category ids in the map's iteration order; the children hang under their roots
		// rather than appearing as keys.
		assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Integer>(tree.keySet()));
		assertEquals("FOOD & DRINK", tree.get(1).getName().toUpperCase());
		assertTrue(dump(tree), tree.get(1).getChildren().size() > 0 && tree.get(1).getChildren().get(0).getParent_id() == 1);
		// Each sameRecords compares the full dumps, so any field that differs between the formats
		// fails with both dumps shown.
		sameRecords(tree, new CategoriesXmlParser(UrlUtil.composeCategoriesUrl(app, false), app).parse());

		// offers: top, time limited, near with keyword, by ids
		ArrayList<Offer> top = new OffersJSONParser(UrlUtil.composeOffersUrl(app, 1, true), app).parse();
		assertEquals(10, top.size());
		assertTrue(top.get(0).getHeadline().length() > 0 && top.get(0).getLocation_id() > 0 && top.get(0).getActive_end_date() != null);
		sameRecords(top, new OffersXmlParser(UrlUtil.composeOffersUrl(app, 1, false), app).parse());
		ArrayList<Offer> limited = new OffersJSONParser(UrlUtil.composeTimeLimitedDealsUrl(app, 0, true), app).parse();
		// Ids are sorted first, so the check holds whatever order the feed returns.
		assertEquals(dump(limited), Arrays.asList(103, 105, 107, 113), sortedIds(limited));
		sameRecords(limited, new OffersXmlParser(UrlUtil.composeTimeLimitedDealsUrl(app, 0, false), app).parse());
		ArrayList<Offer> near = new OffersJSONParser(UrlUtil_Extended.composeOffersNearUrl(app, 10, 1, "free", true), app).parse();
		assertFalse(near.isEmpty());
		sameRecords(near, new OffersXmlParser(UrlUtil_Extended.composeOffersNearUrl(app, 10, 1, "free", false), app).parse());
		// The ids are requested as 109, 102. The sorted result of 102, 109 shows that exactly
		// those offers come back.
		ArrayList<Offer> favourites = new OffersJSONParser(UrlUtil.composeFavoriteOffersUrl(app, new Object[] { 109, 102 }, 1, 10, true), app).parse();
		assertEquals(Arrays.asList(102, 109), sortedIds(favourites));
		sameRecords(favourites, new OffersXmlParser(UrlUtil.composeFavoriteOffersUrl(app, new Object[] { 109, 102 }, 1, 10, false), app).parse());

		// one offer
		Offer one = new OfferXmlParser(UrlUtil.composeOfferUrl(app, "105", "3", false), app).parse();
		assertEquals(105, one.getId());
		assertEquals("Embarcadero Espresso", one.getLocation_name());
		// The JSON feed has no single-offer parser, so its list form is used and its first entry
		// is compared.
		sameRecords(new OffersJSONParser(UrlUtil.composeOfferUrl(app, "105", "3", true), app).parse().get(0), one);

		// stores of a category (with their offers), by ids, local buzz, one store
		ArrayList<Loc> stores = new LocationsJSONParser(UrlUtil.composeLocationsUrl(app, 1, 0, true), app).parse();
		assertFalse(stores.isEmpty());
		assertTrue(dump(stores), stores.get(0).getName().length() > 0 && stores.get(0).getOffers().size() > 0);
		sameRecords(stores, new LocationsXmlParser(UrlUtil.composeLocationsUrl(app, 1, 0, false), app).parse());
		ArrayList<Loc> byIds = new LocationsJSONParser(UrlUtil.composeLocationsUrl(app, new String[] { "3", "7" }, true), app).parse();
		assertEquals(2, byIds.size());
		sameRecords(byIds, new LocationsXmlParser(UrlUtil.composeLocationsUrl(app, new String[] { "3", "7" }, false), app).parse());
		ArrayList<Loc> buzz = new LocationsJSONParser(UrlUtil.composeLocalBuzzUrl(app, "Island", 0, true), app).parse();
		// Every local-buzz store must belong to the requested group.
		for (Loc loc : buzz) assertEquals("Island", loc.getGroup());
		sameRecords(buzz, new LocationsXmlParser(UrlUtil.composeLocalBuzzUrl(app, "Island", 0, false), app).parse());
		Loc store = new LocationXmlParser(UrlUtil.composeLocationUrl(app, 7, 1, false), app).parse();
		assertEquals("Market Street Diner", store.getName());
		sameRecords(new LocationsJSONParser(UrlUtil.composeLocationUrl(app, 7, 1, true), app).parse().get(0), store);

		// guides; news and events (also served as .json)
		String guidesUrl = UrlUtil.composeLocationGuidesUrl(app, 0);
		// The composed URL's format is swapped in both directions, so each parser reads its own
		// format whichever one the composer produced.
		ArrayList<GuideLocation> guides = new GuideJSONParser(guidesUrl.replace(".xml?", ".json?"), app).parse();
		assertEquals(4, guides.size());
		assertTrue(dump(guides), guides.get(0).get_name().length() > 0 && guides.get(0).get_lat() != 0);
		sameRecords(guides, new GuideLocationsXmlParser(guidesUrl.replace(".json?", ".xml?"), app).parse());
		String eventsUrl = UrlUtil.composeNewsEventsUrl(app);
		ArrayList<NewsEvent> events = new NewsEventsXmlParser(eventsUrl, app).parse();
		assertFalse(events.isEmpty());
		assertTrue(dump(events), events.get(0).get_headline().length() > 0 && events.get(0).get_active_start_date() != null);
		// The argument order is reversed here, which is harmless because sameRecords only compares
		// the two dumps for equality.
		sameRecords(new NewsEventsJSONParser(eventsUrl.replace(".xml?", ".json?"), app).parse(), events);
	}

	@Test
	public void xmlOnlyFeedsAndPostsReadTheirAnswers() throws Exception {
		MilanApp app = MilanApp.getInstance();

		ArrayList<CampaignPicture> slides = new CampaignPicturesXmlParser(UrlUtil.composeOfferSlidesUrl(app), app).parse();
		assertFalse(slides.isEmpty());
		// The photo URL must come back absolute, prefixed with the API url.
		assertTrue(slides.get(0).getPhoto_url(), slides.get(0).getPhoto_url().startsWith(app.getApiUrl() + "/images/"));

		ArrayList<Offer_Banner> banners = new OfferBannersXmlParser(UrlUtil.composeOfferBannersUrl(app), app).parse();
		assertFalse(banners.isEmpty());
		boolean linked = false, unlinked = false;
		for (Offer_Banner b : banners) {
			assertTrue(b.get_image_url(), b.get_image_url().startsWith("http"));
			linked |= b.get_store_location_id() != null && b.get_store_location_id().matches("\\d+");
			unlinked |= b.get_store_location_id() == null;
		}
		// The feed must contain both a banner linked to a numeric store id and one with no store
		// id.
		assertTrue(dump(banners), linked && unlinked);

		// The preset locations nest three levels: a map of states to maps of areas to lists.
		Map<?, ?> states = new PresetLocationsXMLParser(app.getApiUrl() + "/api/brand/preset_locations.xml", app).parse();
		assertFalse(states.isEmpty());
		Map<?, ?> areas = (Map<?, ?>) states.values().iterator().next();
		assertFalse(((List<?>) areas.values().iterator().next()).isEmpty());

		// init: a known redirect code names a promo, none otherwise
		PromoProvider promo = new PromoProviderXmlParser(UrlUtil_Extended.composeInitializeUrl(app, "1", "SUMMER"), app).parse();
		assertTrue(promo.hasPromo());
		assertTrue(promo.getId().length() > 0);
		promo = new PromoProviderXmlParser(UrlUtil_Extended.composeInitializeUrl(app, "1", ""), app).parse();
		assertFalse(promo.hasPromo());

		// share email body, as the offer screens post for it
		HttpPost post = new HttpPost(EmailAssistant.composeShareOfferUrl());
		post.setEntity(new StringEntity(EmailAssistant.composeShareOfferXml(app, "105", "0"), "UTF-8"));
		// A real HTTP post to the local server, parsed from the response stream.
		String body = new OfferShareEmailParser().parse(new DefaultHttpClient().execute(post).getEntity().getContent());
		assertTrue(body, body.contains("Free Espresso Shot") && body.contains("/viewoffer/105"));
		try {
			new OfferShareEmailParser().parse(new ByteArrayInputStream("<offer_share_email/>".getBytes("UTF-8")));
			// Reaching this line means no exception was thrown, so the test fails. The catch
			// accepts any exception type.
			throw new AssertionError("an answer without body must throw, so the screens compose the email");
		} catch (Exception expected) {
		}

		// device registration posts the device body
		assertTrue(ServerUtilities.register(app, "tapi-token", app.getApiUrl(), app.getMilanUserName(), app.getMilanPassword(), app.getCampaignId()));
		// Registration succeeds, and the server keeps the token under the device UUID.
		assertEquals("tapi-token", server().notificationToken(DeviceUtil.getUUID(app)));
	}

	@Test
	public void aPageOfStoresTellsWhetherMorePagesFollow() throws Exception {
		MilanApp app = MilanApp.getInstance();
		LocationsJSONParser firstOfMany = new LocationsJSONParser(UrlUtil_Extended.composeLocationsNearUrl(app, 1, 1, true), app);
		// hasMorePages is read after parse because it reflects the page that was last parsed.
		assertEquals(1, firstOfMany.parse().size());
		assertTrue(firstOfMany.hasMorePages());
		LocationsJSONParser onlyPage = new LocationsJSONParser(UrlUtil_Extended.composeLocationsNearUrl(app, 100, 1, true), app);
		assertTrue(onlyPage.parse().size() > 1);
		assertFalse(onlyPage.hasMorePages());
	}

	@Test
	public void failedFeedsGiveEmptyResultsNotExceptions() throws Exception {
		MilanApp app = MilanApp.getInstance();
		// The four failures are a 404 path, a JSON answer to XML parsers, a refused connection on
		// port 1, and a string that is not a URL.
		String missing = app.getApiUrl() + "/api/brand/nothing.xml";
		String jsonNotXml = UrlUtil.composeCategoriesUrl(app, true);
		String refused = "http://127.0.0.1:1/api/brand/categories.xml";
		for (String url : new String[] { missing, jsonNotXml, refused, "not a url" }) {
			assertTrue(url, new CategoriesXmlParser(url, app).parse().isEmpty());
			assertTrue(url, new OffersXmlParser(url, app).parse().isEmpty());
			assertTrue(url, new LocationsXmlParser(url, app).parse(0).isEmpty());
			assertTrue(url, new GuideLocationsXmlParser(url, app).parse().isEmpty());
			assertTrue(url, new NewsEventsXmlParser(url, app).parse().isEmpty());
			assertTrue(url, new CampaignPicturesXmlParser(url, app).parse().isEmpty());
			assertTrue(url, new OfferBannersXmlParser(url, app).parse().isEmpty());
			assertTrue(url, new PresetLocationsXMLParser(url, app).parse().isEmpty());
			// The single-offer parser signals failure with an Offer whose id is -1, while the
			// single-store parser returns null.
			assertEquals(url, -1, new OfferXmlParser(url, app).parse().getId());
			assertNull(url, new LocationXmlParser(url, app).parse());
			assertFalse(url, new RegisterXMLParser(url.replace("categories", "x"), app, "<device/>").parse());
		}
		// Here the XML categories URL is the wrong-format case for the JSON parsers.
		for (String url : new String[] { missing.replace(".xml", ".json"), UrlUtil.composeCategoriesUrl(app, false), refused }) {
			assertTrue(url, new CategoriesJSONParser(url, app).parse().isEmpty());
			assertTrue(url, new OffersJSONParser(url, app).parse().isEmpty());
			assertTrue(url, new LocationsJSONParser(url, app).parse().isEmpty());
			assertTrue(url, new GuideJSONParser(url, app).parse().isEmpty());
			assertTrue(url, new NewsEventsJSONParser(url, app).parse().isEmpty());
		}
		// a failed init leaves the promo as it was
		new PromoProviderXmlParser(UrlUtil_Extended.composeInitializeUrl(app, "1", "SUMMER"), app).parse();
		// The successful init above set the shared promo, and the failed parse leaves it in place.
		// reset then clears it so later tests start without a promo.
		assertTrue(new PromoProviderXmlParser(missing, app).parse().hasPromo());
		PromoProvider.getInstance().reset();
	}

	// ---------------------------------------------------------------- comparing records

	private static void sameRecords(Object fromJson, Object fromXml) {
		assertEquals(dump(fromJson), dump(fromXml));
	}

	private static List<Integer> sortedIds(List<Offer> offers) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Offer o : offers) ids.add(o.getId());
		// A null comparator sorts the ids in natural ascending order.
		ids.sort(null);
		return ids;
	}

	/** Every value the pojo getters give, nested lists and maps included (time_left ticks, so not it). */
	static String dump(Object o) {
		if (o == null) return "null";
		// Calendars and Dates become epoch milliseconds, so equal instants compare equal however
		// each parser built them.
		if (o instanceof Calendar) return String.valueOf(((Calendar) o).getTimeInMillis());
		if (o instanceof Date) return String.valueOf(((Date) o).getTime());
		if (o instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (Collection<?>) o) sb.append(dump(item)).append(",\n");
			return sb.append("]").toString();
		}
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) sb.append(e.getKey()).append('=').append(dump(e.getValue())).append(",\n");
			return sb.append("}").toString();
		}
		// Values outside the app's own packages, such as strings and boxed numbers, are compared
		// by String.valueOf.
		if (!o.getClass().getName().startsWith("com.zalsanix")) return String.valueOf(o);
		Method[] methods = o.getClass().getMethods();
		// getMethods returns methods in no fixed order, so they are sorted by name to make the two
		// dumps line up.
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append("(");
		for (Method m : methods) {
			String n = m.getName();
			// Only public no-argument instance getters are dumped. The ticking time_left, the
			// cached image and getPoint are left out.
			if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || !n.startsWith("get") || n.equals("getClass")
					|| n.equals("getTime_left") || n.equals("get_cached_image") || n.equals("getPoint")) continue;
			try {
				sb.append(n).append('=').append(dump(m.invoke(o))).append(' ');
			} catch (Exception e) {
				// A getter that throws is written as "=!". Both sides must throw in the same
				// getter for the dumps to match.
				sb.append(n).append("=! ");
			}
		}
		return sb.append(")").toString();
	}
}

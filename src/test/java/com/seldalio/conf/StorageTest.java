/*
 * Checks that favourite addresses, recent addresses, the user and the default settings written
 * through their singletons come back unchanged after forget drops the in-memory copy and the next
 * getInstance or load reads storage again.
 */
package com.seldalio.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldalio.AppTestBase;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.utils.DatabaseHelper;

import org.junit.Test;

import java.util.Map;

/**
 * What the app keeps on the device, read back through a fresh load as after a restart.
 */
public class StorageTest extends AppTestBase {
	/**
	 * Longitude is always the same, so the text and latitude are what tell these test addresses
	 * apart.
	 */
	private static Address address(String text, double lat) {
		Address a = new Address();
		a.address = text;
		a.latitude = lat;
		a.longitude = -1.5;
		return a;
	}

	@Test
	public void favouritesAreKeptWithTheirHomeFlag() throws Exception {
		FavAddress fav = FavAddress.getInstance();
		Address work = address("1 Work Road", 51.1);
		fav.insert(work);
		Address home = address("2 Home Lane", 51.2);
		home.isHome = true;
		fav.insert(home);
		int homeId = fav.getHomeAddressId();
		// Takes the second key of the favourites map as the work entry's id, so this relies on the
		// map listing the home entry first, which the check after the reload also asserts.
		int workId = fav.getFavAddress().keySet().toArray(new Integer[0])[1];

		forget("com.seldalio.conf.FavAddress");
		fav = FavAddress.getInstance();
		assertEquals(2, fav.getFavAddressCount());
		assertEquals(homeId, fav.getHomeAddressId());
		assertEquals("2 Home Lane", fav.getFavAddress().values().iterator().next().address);

		Address moved = address("3 New Home", 51.3);
		// Updating the home entry with an address that does not set isHome clears the home id to
		// -1; an update under an id that does not exist (999) adds no entry, so the count stays 2.
		fav.update(moved, homeId);
		assertEquals(-1, fav.getHomeAddressId());
		fav.update(moved, 999);
		assertEquals(2, fav.getFavAddressCount());

		// After the work entry is deleted and the list reloaded, only the former home entry is
		// left, under its old key, with its new text and still no home id.
		fav.delete(workId);
		forget("com.seldalio.conf.FavAddress");
		Map<Integer, Address> kept = FavAddress.getInstance().getFavAddress();
		assertEquals(1, kept.size());
		assertEquals("3 New Home", kept.get(homeId).address);
		assertEquals(-1, FavAddress.getInstance().getHomeAddressId());
	}

	@Test
	public void recentsSkipDuplicatesDropTheOldestAndSurviveAReload() {
		Recents recents = Recents.getInstance();
		// A maximum of two makes eviction visible: the second add differs only in letter case and
		// is skipped as a duplicate, and adding C pushes A out, with the newest first.
		recents.clear();
		recents.setMax(2);
		recents.add(address("A Street", 1));
		recents.add(address("a street", 1));
		assertEquals(1, recents.getRecents().size());
		recents.add(address("B Street", 2));
		recents.add(address("C Street", 3));
		assertEquals(2, recents.getRecents().size());
		assertEquals("C Street", recents.getRecents().get(0).address);
		assertEquals("B Street", recents.getRecents().get(1).address);

		Recents.load();
		assertEquals(2, recents.getRecents().size());
		assertEquals("C Street", recents.getRecents().get(0).address);
	}

	@Test
	public void userAndDefaultSettingsAreKeptAsOneRow() throws Exception {
		User user = UserInfo.getInstance().getUser();
		user.name = "Ann";
		user.userID = 7;
		// Each object is saved twice with a change in between; the row counts of one below show
		// that update rewrites the single row rather than adding another.
		UserInfo.getInstance().update();
		user.session = "s1";
		UserInfo.getInstance().update();

		Settings s = DefaultSettings.getInstance().getSettings();
		s.def_payment_type = 1;
		CreditCard card = new CreditCard();
		card.pan = "4111";
		card.isDefault = true;
		s.cards.add(card);
		DefaultSettings.getInstance().update();
		s.acc_name = "ACME";
		DefaultSettings.getInstance().update();

		forget("com.seldalio.conf.UserInfo");
		forget("com.seldalio.conf.DefaultSettings");
		UserInfo.getInstance().load();
		assertEquals("Ann", UserInfo.getInstance().getUser().name);
		assertEquals("s1", UserInfo.getInstance().getUser().session);
		assertEquals(1, DatabaseHelper.getInstance().getValues(SeldalioDefs.TABLE_USER_INFO).size());

		Settings loaded = DefaultSettings.getInstance().getSettings();
		assertEquals(1, loaded.def_payment_type);
		assertEquals("ACME", loaded.acc_name);
		assertEquals("4111", loaded.getDefaultCard().pan);
		assertEquals(1, DatabaseHelper.getInstance().getValues(SeldalioDefs.TABLE_DEF_SETTINGS).size());
	}
}

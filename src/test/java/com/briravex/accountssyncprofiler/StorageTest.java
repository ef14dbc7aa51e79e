/*
 * Checks how UserDataPreferences lays profiles out in the profile_settings shared preferences, and
 * how backup and restore act on them. The first test stores a profile with one account and reads
 * the flat keys back. The second backs up into the cache folder, removes the profile and restores
 * it. It then breaks the backup file and expects restore to fail while the stored profile stays.
 * Each test calls initialize on the application before it touches any preference.
 */
package com.briravex.accountssyncprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.briravex.accountssyncprofiler.UserDataPreferences.ProfilePreferences;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The storage layout of the user data, and its backup, restore and rebuild. */
public class StorageTest extends AppTest {
	@Test
	public void aProfileIsFlattenedIntoCountedKeyedEntries() {
		UserDataPreferences.initialize(app);
		long id = addProfile("Work", true);
		HashMap<String, Object> profile = ProfilePreferences.get(id);
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("name", "user@example.com");
		account.put("type", "com.google");
		List<HashMap<String, Object>> accounts = new ArrayList<HashMap<String, Object>>();
		accounts.add(account);
		// The account list is set on the map that get returned; it only reaches the file when
		// replace writes the whole profile back on the next line.
		ProfilePreferences.AccountPreferences.set(profile, accounts);
		ProfilePreferences.replace(profile);

		SharedPreferences file = app.getSharedPreferences("profile_settings", Context.MODE_PRIVATE);
		// Profiles are stored by position: with one profile the count is 1, its fields sit under
		// the profile-0 prefix, and its immutable name holds the id that addProfile returned.
		assertEquals(1, file.getInt("profiles-count", 0));
		assertEquals("Work", file.getString("profile-0-name", null));
		assertEquals(id, file.getLong("profile-0-immutable-name", 0));
		assertTrue(file.getString("profile-0-keys", "").contains("name"));
		assertEquals("user@example.com", ProfilePreferences.AccountPreferences.get(ProfilePreferences.get(id)).get(0).get("name"));
		// The stored version is expected to be 1 after initialize.
		assertEquals(1f, file.getFloat("version", 0), 0f);

		// An empty map, such as an empty device state, reads back empty and stores again.
		UserDataPreferences.OtherPreferences.setDeviceState(new HashMap<String, Object>());
		assertTrue(UserDataPreferences.OtherPreferences.getDeviceState().isEmpty());
		UserDataPreferences.OtherPreferences.setDeviceState(UserDataPreferences.OtherPreferences.getDeviceState());
	}

	@Test
	public void aBackupRestoresTheDataAndABrokenOneChangesNothing() throws Exception {
		UserDataPreferences.initialize(app);
		long id = addProfile("Work", true);
		File folder = new File(app.getCacheDir(), "backup");
		assertTrue(UserDataPreferences.backup(folder.getPath()));
		ProfilePreferences.remove(id);
		assertTrue(UserDataPreferences.restore(folder.getPath()));
		assertEquals("Work", ProfilePreferences.get(id).get("name"));

		// The count value x is not an int, so reading this file fails; restore must return false
		// and leave the current profile as it was.
		try (FileWriter writer = new FileWriter(new File(folder, "profile_settings.xml"))) { writer.write("<map><int name=\"profiles-count\" value=\"x\" /></map>"); }
		assertFalse(UserDataPreferences.restore(folder.getPath()));
		assertEquals("Work", ProfilePreferences.get(id).get("name"));
		assertFalse("no backup in a missing folder", UserDataPreferences.restore(new File(folder, "missing").getPath()));
	}
}

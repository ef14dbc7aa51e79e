/*
 * Keeps the app's profiles, rules, conditions and a saved device state in one SharedPreferences
 * file, mirrored in a static in-memory map. initialize loads the file into the map. Public changes
 * edit the map through key-flattening helpers, then rewrite the whole file and start a background
 * thread that notifies the registered observers. Lists of maps are flattened into flat keys, so a
 * profile's name lands under a key such as profile-0-name, with a key list per map and a count per
 * list. backup copies the file out; restore copies it back and rebuilds both the file and the map
 * from its XML.
 */
package com.briravex.accountssyncprofiler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.briravex.utilities.BackupOperations;
import com.briravex.utilities.EnhancedSemaphore;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every member is static: the map iMap and the context iContext are shared by all sections.
 * initialize must run before any write, backup or restore, since those pass iContext on; before it
 * runs, reads see an empty map.
 */
public class UserDataPreferences {
	/*
	 * Main storage algorithms
	 */
	
	private static class Storage {
		/**
		 * Names both the SharedPreferences file and its XML under shared_prefs, which backup,
		 * restore and rebuild turn into paths such as shared_prefs/profile_settings.xml.
		 */
		private static final String FILENAME = "profile_settings";
		
		/**
		 * store writes this key as a float on every call; load compares it against VERSION_VALUE.
		 */
		private static final String VERSION_KEY = "version";
		private static final float VERSION_VALUE = 1;
		

		/**
		 * Called from load only when the stored version is below VERSION_VALUE, and only after the
		 * map has been filled from the file.
		 */
		private static void upgrade(float pOldVersion) {
		}
		
		
		/**
		 * Refills the preferences from the XML file that restore copied into place. Each known
		 * element becomes a typed put on an editor that was cleared first. The editor is committed
		 * only when the whole parse succeeded. Only after that commit is the map reloaded and
		 * ANY_CHANGED sent, and only then is true returned.
		 */
		public static boolean rebuild(Context pContext) {
			boolean done = false;
			
			FileInputStream input;
			try { 
				// The path is the app data directory plus shared_prefs/profile_settings.xml, the
				// same relative path that restore writes to.
				input = new FileInputStream(new File(String.format("%s/shared_prefs/%s.xml", BackupOperations.getApplicationDataDirectory(pContext), FILENAME)));
				boolean error = false;
				SharedPreferences prefs = pContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				try {
					// Staging a clear first means that keys absent from the restored file are
					// dropped on commit instead of surviving from the current data.
					editor.clear();
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setExpandEntityReferences(false);
					try {
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (Exception e) {
						// Not every parser supports this feature; entity expansion stays disabled anyway
					}
					Document doc = factory.newDocumentBuilder().parse(input);
					// Walks the direct children of the root element; text nodes such as whitespace
					// between elements fail the ELEMENT_NODE check and are skipped.
					Node node = doc.getDocumentElement().getFirstChild();
					while (node != null) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element element = (Element) node;
							String type = element.getNodeName();
							// A string element carries its value as text content, while int,
							// boolean, long and float elements carry it in a value attribute; any
							// other tag is ignored. For example, <int name="profiles-count"
							// value="2" /> becomes putInt("profiles-count", 2).
							if (type.equals("string")) {
								editor.putString(element.getAttribute("name"), element.getTextContent());
							} else if (type.equals("int")) {
								// A value that does not parse, or is out of int range, throws
								// NumberFormatException, which sets error and so blocks the
								// commit.
								editor.putInt(element.getAttribute("name"), Integer.parseInt(element.getAttribute("value")));
							} else if (type.equals("boolean")) {
								// Boolean.parseBoolean never throws: anything other than "true",
								// ignoring case, gives false.
								editor.putBoolean(element.getAttribute("name"), Boolean.parseBoolean(element.getAttribute("value")));
							} else if (type.equals("long")) {
								editor.putLong(element.getAttribute("name"), Long.parseLong(element.getAttribute("value")));
							} else if (type.equals("float")) {
								editor.putFloat(element.getAttribute("name"), Float.parseFloat(element.getAttribute("value")));
							}
						}
						node = node.getNextSibling();
					}
				} catch (Exception e) { LogUtilities.show(UserDataPreferences.class, e); error = true; }
				// If the file cannot be opened or closed, the outer catch logs the exception and
				// rebuild returns false.
				input.close();

				// On a parse error nothing is committed, so the staged clear and puts are dropped.
				// On success the map is reloaded from the new file.
				if (!error) { editor.commit(); load(iContext); done = true; }

			} catch (Exception e) {
				LogUtilities.show(UserDataPreferences.class, e);
			}
			return done;
		}
		
		/**
		 * Replaces the whole map with the file's contents, so edits made in the map but not yet
		 * stored are lost. It then signals ANY_CHANGED, since any section may now differ.
		 */
		@SuppressWarnings("unchecked")
		public static void load(Context pContext) {
			iMap.clear();
			SharedPreferences prefs = pContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
				iMap.put(entry.getKey(), entry.getValue());
			// The version is read as Float because store writes it with putFloat; a missing key
			// gives 0, so a file without one always reaches upgrade.
			float version = (iMap.containsKey(VERSION_KEY) ? (Float) iMap.get(VERSION_KEY) : 0);
			if (version < VERSION_VALUE) upgrade(version);
			Observers.onChange(Observers.ANY_CHANGED);
		}
		
		
		/**
		 * Rewrites the whole file from the map: clear, then one typed put per entry, then the
		 * version. A value whose class is not one of the five handled is not written, so it is
		 * gone after the next load. pType is passed to the observers, for example PROFILES_CHANGED
		 * (1).
		 */
		public static void store(Context pContext, int pType) {
			SharedPreferences prefs = pContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.clear();
			for (String key : iMap.keySet()) {
				// The branch is chosen by the exact runtime class name of the value, so the type
				// read back matches the type that was put.
				String type = iMap.get(key).getClass().getName();
				if (String.class.getName().equals(type)) editor.putString(key, (String) iMap.get(key));
				else if (Integer.class.getName().equals(type)) editor.putInt(key, (Integer) iMap.get(key));
				else if (Boolean.class.getName().equals(type)) editor.putBoolean(key, (Boolean) iMap.get(key));
				else if (Long.class.getName().equals(type)) editor.putLong(key, (Long) iMap.get(key));
				else if (Float.class.getName().equals(type)) editor.putFloat(key, (Float) iMap.get(key));
			}
			// Written after the loop, so it overrides any version entry the map picked up from the
			// file.
			editor.putFloat(VERSION_KEY, VERSION_VALUE);
			// Editor.commit writes synchronously, so the file is already current when the observer
			// thread is started.
			editor.commit();
			Observers.onChange(pType);
		}
	}
	
	
	/*
	 * Main backup algorithms 
	 */
	
	public static boolean backup(String pPath) {
		// Copies the preferences file, named relative to the app data, to
		// <pPath>/profile_settings.xml and returns the copy's success flag.
		return BackupOperations.createBackup(iContext, String.format("shared_prefs/%s.xml", Storage.FILENAME), String.format("%s/%s.xml", pPath, Storage.FILENAME));
	}
	

	public static boolean restore(String pPath) {
		boolean done = BackupOperations.restoreBackup(iContext, String.format("shared_prefs/%s.xml", Storage.FILENAME), String.format("%s/%s.xml", pPath, Storage.FILENAME));
		// rebuild runs only when the copy back succeeded; a false result from either step returns
		// false.
		return (done ? Storage.rebuild(iContext) : false);
	}
	
	
	/*
	 * Main user preferences code
	 */
	
	private static Context iContext;
	/**
	 * In-memory copy of every stored key. All sections read and write here, and only store writes
	 * it to disk. Values are the String, Integer, Boolean, Long or Float objects read from the
	 * file, plus whatever the sections put.
	 */
	private static final HashMap<String, Object> iMap = new HashMap<String, Object>();

	
	/**
	 * Keeps the application context, which outlives any activity that is passed in, then loads the
	 * map.
	 */
	public static void initialize(Context pContext) {
		iContext = pContext.getApplicationContext();
		Storage.load(iContext);
	}
	
	
	/**
	 * Always returns true. The store runs on the caller's thread, and the observers are notified
	 * from another thread afterwards.
	 */
	private static boolean commit(int pType) {
		Storage.store(iContext, pType);
		return true;
	}
	
	
	/*
	 * Main storage operations abstraction algorithms
	 */

	private static class Primitives {
		/**
		 * Typed access to iMap. getInteger and getBoolean unbox, so a missing key throws
		 * NullPointerException; this is why ArrayOfHash checks exists before it reads a count.
		 * getString returns null for a missing key.
		 */
		public static Object get(String pKey) { return iMap.get(pKey); }
		public static String getString(String pKey) { return (String) get(pKey); }
		public static int getInteger(String pKey) { return (Integer) get(pKey); }
		public static boolean getBoolean(String pKey) { return (Boolean) get(pKey); }
		
		/**
		 * Puts only touch the map; nothing reaches the file until a section commits.
		 */
		public static void put(String pKey, Object pValue) { iMap.put(pKey, pValue); }
		public static void putString(String pKey, String pValue) { put(pKey, pValue); }
		public static void putInteger(String pKey, int pValue) { put(pKey, pValue); }
		public static void putBoolean(String pKey, boolean pValue) { put(pKey, pValue); }

		public static Object remove(String pKey) { return iMap.remove(pKey); }

		public static boolean exists(String pKey) { return iMap.containsKey(pKey); }
	}

	
	private static class StorageTypes {
		/**
		 * A map named N is stored as one entry per key under N-key, plus N-keys holding the key
		 * names joined with commas. For example, {name=Home, master-sync=true} under profile-0
		 * gives profile-0-name, profile-0-master-sync and profile-0-keys, with the names in the
		 * HashMap's iteration order.
		 */
		public static class Hash {
			private static final String KEYS_KEY = "keys";
			private static final String KEYS_SEPARATOR = ",";
			private static final String KEYS_FORMAT = "%s-%s";
			
			public static HashMap<String, Object> get(String pName) {
				HashMap<String, Object> retVal = new HashMap<String, Object>();
				String keysValue = Primitives.getString(String.format(KEYS_FORMAT, pName, KEYS_KEY));
				// An empty map is stored with an empty key list, which holds no key.
				if ((keysValue != null) && (keysValue.length() > 0)) {
					String[] keys = keysValue.split(KEYS_SEPARATOR);
					// Values come back with the class they were stored with; a listed key that has
					// no entry yields a null value.
					for (String key : keys) retVal.put(key, Primitives.get(String.format(KEYS_FORMAT, pName, key)));
				}
				return retVal;
			}
			
			/**
			 * Finds entries through the stored key list, so entries under N- that are not listed
			 * are left in place.
			 */
			public static void remove(String pName) {
				String keysValue = Primitives.getString(String.format(KEYS_FORMAT, pName, KEYS_KEY));
				if (keysValue != null) {
					String[] keys = keysValue.split(KEYS_SEPARATOR);
					for (String key : keys) Primitives.remove(String.format(KEYS_FORMAT, pName, key));
				}
				Primitives.remove(String.format(KEYS_FORMAT, pName, KEYS_KEY));
			}
			
			public static void set(String pName, HashMap<String, Object> pValues) {
				// Removing first drops keys that the old map had and the new one lacks. Otherwise
				// they would no longer be listed but would still be written to the file.
				remove(pName);
				for (String key : pValues.keySet())
					Primitives.put(String.format(KEYS_FORMAT, pName, key), pValues.get(key));
				Primitives.putString(String.format(KEYS_FORMAT, pName, KEYS_KEY), StringUtilities.join(pValues.keySet(), KEYS_SEPARATOR));
			}
		}
		
		
		/**
		 * A list named N is stored as maps under N-0, N-1 and so on through Hash, with its size
		 * under Ns-count. For the prefix profile this gives profiles-count, profile-0-keys,
		 * profile-1-keys and so on.
		 */
		public static class ArrayOfHash {
			private static final String VALUES_COUNT_FORMAT = "%ss-count";
			private static final String KEYS_FORMAT = "%s-%s";
			
			public static List<HashMap<String, Object>> get(String pName) {
				List<HashMap<String, Object>> retVal = new ArrayList<HashMap<String, Object>>();
				if (Primitives.exists(String.format(VALUES_COUNT_FORMAT, pName))) {
					int count = Primitives.getInteger(String.format(VALUES_COUNT_FORMAT, pName));
					// Reads count maps in order; an index whose key list is missing yields an
					// empty map.
					for (int i = 0; i < count; i++) retVal.add(Hash.get(String.format(KEYS_FORMAT, pName, Integer.toString(i))));
				}
				return retVal;
			}
			
			public static void remove(String pName) {
				if (Primitives.exists(String.format(VALUES_COUNT_FORMAT, pName))) {
					int count = Primitives.getInteger(String.format(VALUES_COUNT_FORMAT, pName));
					for (int i = 0; i < count; i++) Hash.remove(String.format(KEYS_FORMAT, pName, Integer.toString(i)));
					Primitives.remove(String.format(VALUES_COUNT_FORMAT, pName));
				}
			}

			public static void set(String pName, List<HashMap<String, Object>> pValues) {
				// Old entries are removed first, so shrinking the list from 3 to 2 leaves no N-2
				// entries behind.
				remove(pName);
				for (int i = 0; i < pValues.size(); i++)
					Hash.set(String.format(KEYS_FORMAT, pName, Integer.toString(i)), pValues.get(i));
				Primitives.putInteger(String.format(VALUES_COUNT_FORMAT, pName), pValues.size());
			}
			
			/**
			 * A position outside 0 to count-1, or a list with no count yet, is ignored without
			 * error.
			 */
			public static void replace(String pName, int pPosition, HashMap<String, Object> pValues) {
				if (Primitives.exists(String.format(VALUES_COUNT_FORMAT, pName))) {
					int count = Primitives.getInteger(String.format(VALUES_COUNT_FORMAT, pName));
					if (pPosition >= 0 && pPosition < count)
						Hash.set(String.format(KEYS_FORMAT, pName, Integer.toString(pPosition)), pValues);
				}
			}

			/**
			 * Appends at index count and then stores count+1, so a list that does not exist yet
			 * starts at 0: the first add writes N-0 and sets Ns-count to 1.
			 */
			public static void add(String pName, HashMap<String, Object> pValues) {
				int count = 0;
				if (Primitives.exists(String.format(VALUES_COUNT_FORMAT, pName)))
					count = Primitives.getInteger(String.format(VALUES_COUNT_FORMAT, pName));
				Hash.set(String.format(KEYS_FORMAT, pName, Integer.toString(count)), pValues);
				Primitives.putInteger(String.format(VALUES_COUNT_FORMAT, pName), count+1);
			}
		}
	}
	
	/**
	 * Same flattening as StorageTypes, but applied to a map the caller passes in rather than to
	 * iMap, so a nested list can be packed into one profile map before that map is itself stored.
	 */
	private static class ManipulationTypes {
		public static class Hash {
			private static final String KEYS_KEY = "keys";
			private static final String KEYS_SEPARATOR = ",";
			private static final String KEYS_FORMAT = "%s-%s";
			
			public static HashMap<String, Object> get(String pName, HashMap<String, Object> pValues) {
				HashMap<String, Object> retVal = new HashMap<String, Object>();
				// The key list is read through toString; when the list is empty, an empty map is
				// returned without any lookups.
				if (pValues.containsKey(String.format(KEYS_FORMAT, pName, KEYS_KEY)) && (pValues.get(String.format(KEYS_FORMAT, pName, KEYS_KEY)).toString().length() > 0)) {
					String[] keys = pValues.get(String.format(KEYS_FORMAT, pName, KEYS_KEY)).toString().split(KEYS_SEPARATOR);
					for (String key : keys) retVal.put(key, pValues.get(String.format(KEYS_FORMAT, pName, key)));
				}
				return retVal;
			}
			
			/**
			 * Acts only when N-keys exists: it removes the entries that the list names, then the
			 * list itself.
			 */
			public static void remove(String pName, HashMap<String, Object> pValues) {
				if (pValues.containsKey(String.format(KEYS_FORMAT, pName, KEYS_KEY))) {
					String[] keys = pValues.get(String.format(KEYS_FORMAT, pName, KEYS_KEY)).toString().split(KEYS_SEPARATOR);
					for (String key : keys) pValues.remove(String.format(KEYS_FORMAT, pName, key));
					pValues.remove(String.format(KEYS_FORMAT, pName, KEYS_KEY));
				}
			}
			
			public static void set(String pName, HashMap<String, Object> pMap, HashMap<String, Object> pValues) {
				remove(pName, pMap);
				for (String key : pValues.keySet())
					pMap.put(String.format(KEYS_FORMAT, pName, key), pValues.get(key));
				pMap.put(String.format(KEYS_FORMAT, pName, KEYS_KEY), StringUtilities.join(pValues.keySet(), KEYS_SEPARATOR));
			}
		}
		
		
		public static class ArrayOfHash {
			/**
			 * Here the count is stored under N-count, not Ns-count. Accounts inside a profile
			 * therefore use account-count, account-0-keys, account-0-name. Once the profile is
			 * stored through StorageTypes.Hash under profile-0, these become
			 * profile-0-account-count and so on in iMap.
			 */
			private static final String VALUES_COUNT_KEY = "count";
			private static final String KEYS_FORMAT = "%s-%s";
			
			public static List<HashMap<String, Object>> get(String pName, HashMap<String, Object> pMap) {
				List<HashMap<String, Object>> retVal = new ArrayList<HashMap<String, Object>>();
				if (pMap.containsKey(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY))) {
					// The count is cast straight to Integer, which matches how set stores
					// pValues.size().
					int count = (Integer) pMap.get(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY));
					for (int i = 0; i < count; i++) retVal.add(Hash.get(String.format(KEYS_FORMAT, pName, Integer.toString(i)), pMap));
				}
				return retVal;
			}
			
			public static void remove(String pName, HashMap<String, Object> pMap) {
				if (pMap.containsKey(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY))) {
					int count = (Integer) pMap.get(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY));
					for (int i = 0; i < count; i++) Hash.remove(String.format(KEYS_FORMAT, pName, Integer.toString(i)), pMap);
					pMap.remove(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY));
				}
			}

			public static void set(String pName, HashMap<String, Object> pMap, List<HashMap<String, Object>> pValues) {
				remove(pName, pMap);
				for (int i = 0; i < pValues.size(); i++)
					Hash.set(String.format(KEYS_FORMAT, pName, Integer.toString(i)), pMap, pValues.get(i));
				pMap.put(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY), pValues.size());
			}
		}
		
		/**
		 * Stores a list of plain values as N-0 through N-(count-1), plus N-count. For example, [a,
		 * b] under the name x gives x-0=a, x-1=b and x-count=2.
		 */
		public static class Array {
			private static final String VALUES_COUNT_KEY = "count";
			private static final String KEYS_FORMAT = "%s-%s";
			
			public static List<Object> get(String pName, HashMap<String, Object> pMap) {
				List<Object> retVal = new ArrayList<Object>();
				if (pMap.containsKey(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY))) {
					int count = (Integer) pMap.get(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY));
					for (int i = 0; i < count; i++) retVal.add(pMap.get(String.format(KEYS_FORMAT, pName, Integer.toString(i))));
				}
				return retVal;
			}
			
			public static void remove(String pName, HashMap<String, Object> pMap) {
				if (pMap.containsKey(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY))) {
					int count = (Integer) pMap.get(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY));
					for (int i = 0; i < count; i++) pMap.remove(String.format(KEYS_FORMAT, pName, Integer.toString(i)));
					pMap.remove(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY));
				}
			}

			public static void set(String pName, HashMap<String, Object> pMap, List<?> pValues) {
				remove(pName, pMap);
				for (int i = 0; i < pValues.size(); i++)
					pMap.put(String.format(KEYS_FORMAT, pName, Integer.toString(i)), pValues.get(i));
				pMap.put(String.format(KEYS_FORMAT, pName, VALUES_COUNT_KEY), pValues.size());
			}
		}
	}
	
	
	
	/*
	 * Profiles preferences
	 */
	
	public static class ProfilePreferences {
		/**
		 * Profiles form the list named profile in StorageTypes.ArrayOfHash. Lookups by long
		 * compare against the Long that each profile map must hold under immutable-name.
		 */
		private static final String PREFIX = "profile";
		public static final String IMMUTABLE_NAME_KEY = "immutable-name";	
		/**
		 * Passed to every commit, so observers filtering on PROFILES_CHANGED hear about profile
		 * edits.
		 */
		private static int iType = Observers.PROFILES_CHANGED;
		
		private static String iPrefix = PREFIX;
		private static String iImmutableName = IMMUTABLE_NAME_KEY;

		/**
		 * lock and unlock wrap a semaphore built with 1. No method here takes it, so callers must
		 * bracket a read-modify-write, such as get followed by replace, themselves.
		 */
		public static void lock() { iSemaphore.acquire(); }
		public static void unlock() { iSemaphore.release(); }
		
		private static EnhancedSemaphore iSemaphore = new EnhancedSemaphore(1);

		private static long iLastUsedKey = 0;
		/**
		 * Hands out the current time in milliseconds, raised by one when it equals the last key
		 * handed out: two calls in millisecond 1000 give 1000 and then 1001. Synchronized so that
		 * concurrent callers update iLastUsedKey one at a time.
		 */
		public synchronized static long getNewKey() {
			long retVal = System.currentTimeMillis();
			if (retVal == iLastUsedKey) retVal++;
			return (iLastUsedKey = retVal); 
		}
		
		
		/**
		 * Linear search for the first item whose immutable-name equals the value, or -1 if none
		 * matches; each item must hold a Long there, or the cast fails.
		 */
		private static int getIndex(List<HashMap<String, Object>> pProfiles, long pImmutableName) {
			int retVal = -1;
			for (int i =0; i < pProfiles.size(); i++) {
				HashMap<String, Object> profile = pProfiles.get(i);
				if (((Long) profile.get(iImmutableName)).longValue() == pImmutableName) {
					retVal = i;
					break;
				}
			}
			return retVal;
		}
		
		
		private static int getIndex(long pImmutableName) {
			return getIndex(get(), pImmutableName);
		}
		

		/**
		 * Builds a fresh list from the map on every call, so edits to the returned maps change
		 * nothing until they are passed back through set, add or replace.
		 */
		public static List<HashMap<String, Object>> get() {
			return StorageTypes.ArrayOfHash.get(iPrefix);
		}
		
		public static HashMap<String, Object> get(int pIndex) {
			HashMap<String, Object> retVal = null;
			List<HashMap<String, Object>> profiles = get();
			// An index at or past the size gives null.
			if (pIndex < profiles.size()) retVal = profiles.get(pIndex);
			return retVal;
		}
		
		public static HashMap<String, Object> get(long pImmutableName) {
			HashMap<String, Object> retVal = null;
			List<HashMap<String, Object>> profiles = get();
			int index = getIndex(profiles, pImmutableName);
			if (index != -1) retVal = profiles.get(index);
			return retVal;
		}
		
		
		public static void set(List<HashMap<String, Object>> pProfiles) {
			StorageTypes.ArrayOfHash.set(iPrefix, pProfiles);
			commit();
		}
		
		public static void add(HashMap<String, Object> pProfile) {
			StorageTypes.ArrayOfHash.add(iPrefix, pProfile);
			commit();
		}
		
		/**
		 * Commits and notifies even when the position was out of range and nothing changed.
		 */
		public static void replace(int pPosition, HashMap<String, Object> pProfile) {
			StorageTypes.ArrayOfHash.replace(iPrefix, pPosition, pProfile);
			commit();
		}
		
		/**
		 * Updates the profile with that immutable name in place, or appends it when no profile
		 * matches.
		 */
		public static void replace(long pImmutableName, HashMap<String, Object> pProfile) {
			int index = getIndex(pImmutableName);
			if (index != -1) replace(index, pProfile);
			else add(pProfile);
		}

		public static void replace(HashMap<String, Object> pProfile) {
			// Takes the key from the profile itself, so the profile must carry a Long
			// immutable-name.
			replace(((Long) pProfile.get(iImmutableName)).longValue(), pProfile);
		}				
		
		public static void remove() {
			StorageTypes.ArrayOfHash.remove(iPrefix);
			commit();
		}
		
		/**
		 * Removes the item from the fetched copy and rewrites the whole list with set, so later
		 * items shift down: removing index 1 of 3 moves the old index 2 to 1. An index past the
		 * end neither changes nor commits anything.
		 */
		private static void remove(List<HashMap<String, Object>> pProfiles, int pIndex) {
			if (pIndex < pProfiles.size()) {
				pProfiles.remove(pIndex);
				set(pProfiles);
			}
		}
		
		public static void remove(int pIndex) {
			remove(get(), pIndex);
		}
		
		public static void remove(long pImmutableName) {
			List<HashMap<String, Object>> profiles = get();
			int index = getIndex(profiles, pImmutableName);
			if (index != -1) remove(profiles, index);
		}
		
		/**
		 * Reads the list afresh and scans it; true when some item's immutable-name matches.
		 */
		public static boolean exists(long pImmutableName) {
			return get(pImmutableName) != null;
		}		

		public static boolean exists(HashMap<String, Object> pProfile) {
			return exists(((Long) pProfile.get(iImmutableName)).longValue());
		}
		
		public static boolean isEmpty() {
			return get().isEmpty();
		}

		private static void commit() {
			UserDataPreferences.commit(iType);
		}
		
		
		/**
		 * Key names used inside a single profile map.
		 */
		public static final String PROFILE_NAME_KEY = "name";
		public static final String IS_DEFAULT_PROFILE_KEY = "is-default-profile";
		public static final String MASTER_SYNC_STATE_KEY = "master-sync";
		public static final String DISABLE_ACCOUNTS_UPDATE_KEY = "disable-accounts-update";
		public static final String DISABLE_APPLICATIONS_UPDATE_KEY = "disable-applications-update";
		
		public static class AccountPreferences {
			/**
			 * Accounts are a nested list inside a profile map. set edits only the given map, so
			 * the profile must still be saved through add or replace before the change reaches the
			 * file.
			 */
			private static final String ACCOUNTS_PREFIX = "account";
			
			public static final String ACCOUNT_NAME_KEY = "name";
			public static final String ACCOUNT_TYPE_KEY = "type";
			public static final String ACCOUNT_AUTHORITIES_KEY = "authorities";

			public static List<HashMap<String, Object>> get(HashMap<String, Object> pProfile) {
				return ManipulationTypes.ArrayOfHash.get(ACCOUNTS_PREFIX, pProfile);
			}
			
			public static void set(HashMap<String, Object> pProfile, List<HashMap<String, Object>> pAccount) {
				ManipulationTypes.ArrayOfHash.set(ACCOUNTS_PREFIX, pProfile, pAccount);
			}
		}
		
		public static class ApplicationPreferences {
			/**
			 * Works like AccountPreferences, but stores the nested list under application, giving
			 * application-count and application-0-package inside the profile map.
			 */
			private static final String APPLICATIONS_PREFIX = "application";
			
			public static final String PACKAGE_KEY = "package";
			public static final String STATE_KEY = "state";
			
			public static List<HashMap<String, Object>> get(HashMap<String, Object> pProfile) {
				return ManipulationTypes.ArrayOfHash.get(APPLICATIONS_PREFIX, pProfile);
			}
			
			public static void set(HashMap<String, Object> pProfile, List<HashMap<String, Object>> pApplication) {
				ManipulationTypes.ArrayOfHash.set(APPLICATIONS_PREFIX, pProfile, pApplication);
			}
		}
	}
	
	/*
	 * Rule preferences
	 */
	
	public static class RulePreferences {
		/**
		 * Same list operations as ProfilePreferences, over the list named rule (stored as
		 * rules-count, rule-0-keys and so on) and committing with RULES_CHANGED.
		 */
		private static final String PREFIX = "rule";
		public static final String IMMUTABLE_NAME_KEY = "immutable-name";	
		private static int iType = Observers.RULES_CHANGED;

		private static String iPrefix = PREFIX;
		private static String iImmutableName = IMMUTABLE_NAME_KEY;
		
		public static void lock() { iSemaphore.acquire(); }
		public static void unlock() { iSemaphore.release(); }
		
		private static EnhancedSemaphore iSemaphore = new EnhancedSemaphore(1);

		private static long iLastUsedKey = 0;
		/**
		 * Its last key is kept apart from those of profiles and conditions, so the one-step raise
		 * keeps apart only the keys that this class hands out.
		 */
		public synchronized static long getNewKey() {
			long retVal = System.currentTimeMillis();
			if (retVal == iLastUsedKey) retVal++;
			return (iLastUsedKey = retVal); 
		}

		private static int getIndex(List<HashMap<String, Object>> pItems, long pImmutableName) {
			int retVal = -1;
			for (int i = 0; i < pItems.size(); i++) {
				HashMap<String, Object> item = pItems.get(i);
				if (((Long) item.get(iImmutableName)).longValue() == pImmutableName) {
					retVal = i;
					break;
				}
			}
			return retVal;
		}
		
		private static int getIndex(long pImmutableName) {
			return getIndex(get(), pImmutableName);
		}
		
		public static List<HashMap<String, Object>> get() {
			return StorageTypes.ArrayOfHash.get(iPrefix);
		}

		public static HashMap<String, Object> get(int pIndex) {
			HashMap<String, Object> retVal = null;
			List<HashMap<String, Object>> items = get();
			if (pIndex < items.size()) retVal = items.get(pIndex);
			return retVal;
		}
		
		public static HashMap<String, Object> get(long pImmutableName) {
			HashMap<String, Object> retVal = null;
			List<HashMap<String, Object>> items = get();
			int index = getIndex(items, pImmutableName);
			if (index != -1) retVal = items.get(index);
			return retVal;
		}
		
		
		public static void set(List<HashMap<String, Object>> pItems) {
			StorageTypes.ArrayOfHash.set(iPrefix, pItems);
			commit();
		}
		
		public static void add(HashMap<String, Object> pItem) {
			StorageTypes.ArrayOfHash.add(iPrefix, pItem);
			commit();
		}
		
		public static void replace(int pPosition, HashMap<String, Object> pItem) {
			StorageTypes.ArrayOfHash.replace(iPrefix, pPosition, pItem);
			commit();
		}
		
		public static void replace(long pImmutableName, HashMap<String, Object> pItem) {
			int index = getIndex(pImmutableName);
			if (index != -1) replace(index, pItem);
			else add(pItem);
		}

		public static void replace(HashMap<String, Object> pItem) {
			replace(((Long) pItem.get(iImmutableName)).longValue(), pItem);
		}				
		
		public static void remove() {
			StorageTypes.ArrayOfHash.remove(iPrefix);
			commit();
		}
		
		/**
		 * As with profiles, removal rewrites the whole rule list, so the indices of later rules
		 * drop by one.
		 */
		private static void remove(List<HashMap<String, Object>> pItems, int pIndex) {
			if (pIndex < pItems.size()) {
				pItems.remove(pIndex);
				set(pItems);
			}
		}
		
		public static void remove(int pIndex) {
			remove(get(), pIndex);
		}
		
		public static void remove(long pImmutableName) {
			List<HashMap<String, Object>> items = get();
			int index = getIndex(items, pImmutableName);
			if (index != -1) remove(items, index);
		}
		
		public static boolean exists(long pImmutableName) {
			return get(pImmutableName) != null;
		}		

		public static boolean exists(HashMap<String, Object> pItem) {
			return exists(((Long) pItem.get(iImmutableName)).longValue());
		}
		
		public static boolean isEmpty() {
			return get().isEmpty();
		}

		private static void commit() {
			UserDataPreferences.commit(iType);
		}
		
		/**
		 * Key names and values used inside a single rule map.
		 */
		public static final String RULE_NAME_KEY = "name";
		public static final String RULE_PRIORITY = "priority";
		public static final String RULE_TYPE_KEY = "type";
		public static final String RULE_NEEDS_TO_VALIDATE_ALL_CONDITIONS = "all";
		public static final String RULE_NEEDS_ONLY_A_VALID_CONDITION = "or";
		public static final String RULE_NEEDS_ONLY_A_INVALID_CONDITION = "nor";
		public static final String RULE_NEEDS_TO_VALIDATE_NONE_CONDITION = "none";
		public static final String RULE_CONDITIONS_KEY = "conditions";
		public static final String ACTION_NAME_KEY = "action";
	}

	
	
	/*
	 * Condition preferences
	 */
	
	public static class ConditionPreferences {
		/**
		 * Same list operations over the list named condition, stored as conditions-count and
		 * condition-0-keys, committing with CONDITIONS_CHANGED.
		 */
		private static final String PREFIX = "condition";
		public static String IMMUTABLE_NAME_KEY = "immutable-name";
		private static int iType = Observers.CONDITIONS_CHANGED;
		
		private static String iPrefix = PREFIX;
		private static String iImmutableName = IMMUTABLE_NAME_KEY;
		
		public static void lock() { iSemaphore.acquire(); }
		public static void unlock() { iSemaphore.release(); }
		
		private static EnhancedSemaphore iSemaphore = new EnhancedSemaphore(1);

		private static long iLastUsedKey = 0;
		public synchronized static long getNewKey() {
			long retVal = System.currentTimeMillis();
			if (retVal == iLastUsedKey) retVal++;
			return (iLastUsedKey = retVal); 
		}
		
		private static int getIndex(List<HashMap<String, Object>> pConditions, long pImmutableName) {
			int retVal = -1;
			for (int i = 0; i < pConditions.size(); i++) {
				HashMap<String, Object> condition = pConditions.get(i);
				if (((Long) condition.get(iImmutableName)).longValue() == pImmutableName) {
					retVal = i;
					break;
				}
			}
			return retVal;
		}
		
		private static int getIndex(long pImmutableName) {
			return getIndex(get(), pImmutableName);
		}
		
		public static List<HashMap<String, Object>> get() {
			return StorageTypes.ArrayOfHash.get(iPrefix);
		}

		public static HashMap<String, Object> get(int pIndex) {
			HashMap<String, Object> retVal = null;
			List<HashMap<String, Object>> conditions = get();
			if (pIndex < conditions.size()) retVal = conditions.get(pIndex);
			return retVal;
		}
		
		public static HashMap<String, Object> get(long pImmutableName) {
			HashMap<String, Object> retVal = null;
			List<HashMap<String, Object>> conditions = get();
			int index = getIndex(conditions, pImmutableName);
			if (index != -1) retVal = conditions.get(index);
			return retVal;
		}
		
		
		public static void set(List<HashMap<String, Object>> pCondition) {
			StorageTypes.ArrayOfHash.set(iPrefix, pCondition);
			commit();
		}
		
		public static void add(HashMap<String, Object> pCondition) {
			StorageTypes.ArrayOfHash.add(iPrefix, pCondition);
			commit();
		}
		
		public static void replace(int pPosition, HashMap<String, Object> pCondition) {
			StorageTypes.ArrayOfHash.replace(iPrefix, pPosition, pCondition);
			commit();
		}
		
		public static void replace(long pImmutableName, HashMap<String, Object> pCondition) {
			int index = getIndex(pImmutableName);
			if (index != -1) replace(index, pCondition);
			else add(pCondition);
		}

		public static void replace(HashMap<String, Object> pCondition) {
			replace(((Long) pCondition.get(iImmutableName)).longValue(), pCondition);
		}				
		
		public static void remove() {
			StorageTypes.ArrayOfHash.remove(iPrefix);
			commit();
		}
		
		private static void remove(List<HashMap<String, Object>> pConditions, int pIndex) {
			if (pIndex < pConditions.size()) {
				pConditions.remove(pIndex);
				set(pConditions);
			}
		}
		
		public static void remove(int pIndex) {
			remove(get(), pIndex);
		}
		
		public static void remove(long pImmutableName) {
			List<HashMap<String, Object>> conditions = get();
			int index = getIndex(conditions, pImmutableName);
			if (index != -1) remove(conditions, index);
		}
		
		public static boolean exists(long pImmutableName) {
			return get(pImmutableName) != null;
		}		

		public static boolean exists(HashMap<String, Object> pCondition) {
			return exists(((Long) pCondition.get(iImmutableName)).longValue());
		}
		
		public static boolean isEmpty() {
			return get().isEmpty();
		}

		private static void commit() {
			UserDataPreferences.commit(iType);
		}
		
		public static String CONDITION_NAME_KEY = "name";
		public static final String CONDITION_TYPE_KEY = "type";
		
		public static final String CONDITION_TYPE_BATTERY = "battery";
		public static final String CONDITION_TYPE_NEAR_TO_BLUETOOTH_DEVICE = "bluetooth";
		public static final String CONDITION_TYPE_IN_PHONE_CELL_RANGE = "phone";
		public static final String CONDITION_TYPE_IN_WIFI_LOCATION_RANGE = "wifi";
		public static final String CONDITION_TYPE_IS_DATE_TIME = "time";

		public static final String CONDITION_VALUES_KEY = "values";

		/**
		 * Collects the five type values above in one array.
		 */
		public static final String[] ALL_CONDITION_TYPES = new String[] { CONDITION_TYPE_BATTERY , CONDITION_TYPE_NEAR_TO_BLUETOOTH_DEVICE, CONDITION_TYPE_IN_PHONE_CELL_RANGE, CONDITION_TYPE_IN_WIFI_LOCATION_RANGE, CONDITION_TYPE_IS_DATE_TIME };
		
		public static final String CONDITION_BATTERY_HIGHER = "+";
		public static final String CONDITION_BATTERY_LESS = "-";
		
		/**
		 * These separators matter only where callers split or join values with them; nothing in
		 * this class uses them.
		 */
		public static final String BATTERY_CONDITION_VALUES_SEPARATOR = ",";
		
		public static final String DAYS_SEPARATOR = ",";
	}
	
	
	/*
	 * Other preferences
	 */
	
	public static class OtherPreferences {
		/**
		 * The device state is a single Hash under device-state plus a boolean under
		 * device-state--exists; the flag, not the Hash, decides whether getDeviceState returns a
		 * map.
		 */
		private static final String DEVICE_STATE_PREFIX = "device-state";
		private static final String DEVICE_STATE_EXISTS_KEY = "device-state--exists";
		
		public static HashMap<String, Object> getDeviceState() {
			// Returns null whenever the flag is absent, even if device-state entries remain in the
			// map.
			return (deviceStateExists() ? StorageTypes.Hash.get(DEVICE_STATE_PREFIX) : null);
		}
		
		public static void setDeviceState(HashMap<String, Object> pDeviceState) {
			// A null state is ignored: nothing is written and no observer is notified.
			if (pDeviceState != null) {
				StorageTypes.Hash.remove(DEVICE_STATE_PREFIX);
				StorageTypes.Hash.set(DEVICE_STATE_PREFIX, pDeviceState);
				Primitives.putBoolean(DEVICE_STATE_EXISTS_KEY, true);
				UserDataPreferences.commit(Observers.OTHERS_CHANGED);
			}
		}
		
		public static boolean deviceStateExists() {
			return Primitives.exists(DEVICE_STATE_EXISTS_KEY);
		}
		
		public static void removeDeviceState() {
			// Clears the flag and the stored Hash, then commits with OTHERS_CHANGED even if
			// nothing was stored.
			Primitives.remove(DEVICE_STATE_EXISTS_KEY);
			StorageTypes.Hash.remove(DEVICE_STATE_PREFIX);
			UserDataPreferences.commit(Observers.OTHERS_CHANGED);
		}
	}
	
	
	/*
	 * Change observers
	 */
	
	public interface UserDataChangedObserver {
		/**
		 * Receives the type of change that fired, such as PROFILES_CHANGED or ANY_CHANGED, on a
		 * background thread.
		 */
		void onUserDataChanged(int pType);
	}
	
	public static class Observers {
		/**
		 * Bit flags: an observer's flags are ANDed with the change type. An observer registered
		 * with 3 hears PROFILES_CHANGED, RULES_CHANGED and ANY_CHANGED (15, all four bits), but
		 * not CONDITIONS_CHANGED.
		 */
		public static final int PROFILES_CHANGED = 1;
		public static final int RULES_CHANGED = 2;
		public static final int CONDITIONS_CHANGED = 4;
		public static final int OTHERS_CHANGED = 8;
		public static final int ANY_CHANGED = 15;
		
		/**
		 * Registration record holding the observer, the flags it listens to and its ordering
		 * priority.
		 */
		private static class UserDataChangedObserverData {
			private final UserDataChangedObserver observer;
			private final int typeFlags;
			private final int priority;
			
			UserDataChangedObserverData(UserDataChangedObserver pObserver, int pTypeFlags, int pPriority) {
				observer = pObserver;
				typeFlags = pTypeFlags;
				priority = pPriority;
			}
		}
		
		/**
		 * Every add, remove and notification synchronizes on this list itself.
		 */
		private static List<UserDataChangedObserverData> iObservers = new ArrayList<UserDataChangedObserverData>();
		
		public static void addObserver(UserDataChangedObserver pObserver, int pTypeFlags) {
			synchronized (iObservers) {
				// No priority is lower than Integer.MIN_VALUE, so the comparison never picks an
				// earlier slot and the observer goes after every existing one.
				addObserver(pObserver, pTypeFlags, Integer.MIN_VALUE);
			}
		}
		
		// Observers are kept ordered by descending priority; an already registered observer is not added twice
		public static void addObserver(UserDataChangedObserver pObserver, int pTypeFlags, int pPriority) {
			if (pObserver != null) {
				synchronized (iObservers) {
					int position = iObservers.size();
					int count = iObservers.size();
					for (int i = 0; i < count; i++) {
						UserDataChangedObserverData observerData = iObservers.get(i);
						// Returning here keeps the earlier flags and priority of an observer that
						// is already registered.
						if (observerData.observer == pObserver) return;
						// position stays at the end until the first entry with a lower priority is
						// met, so equal priorities keep registration order; priorities [5, 3] plus
						// a new 4 give position 1.
						if (position == iObservers.size() && pPriority > observerData.priority) position = i;
					}
					iObservers.add(position, new UserDataChangedObserverData(pObserver, pTypeFlags, pPriority));
				}
			}
		}
		
		public synchronized static void removeObserver(UserDataChangedObserver pObserver) {
			synchronized (iObservers) {
				// addObserver keeps at most one entry per observer, so removing the first match is
				// enough.
				for (int i = iObservers.size() - 1; i >= 0; i--) {
					if (iObservers.get(i).observer == pObserver) {
						iObservers.remove(i);
						break;
					}
				}
			}
		}
		
		/**
		 * Called only from load and store, after the map or the file has been brought up to date.
		 */
		private synchronized static void onChange(int pType) {
			// Each change starts its own thread, so listeners run off the caller's thread, and
			// notifications for consecutive changes may overlap.
			// The copy is taken under the same lock that addObserver and removeObserver use.
			synchronized (iObservers) { new ObserversNotifierThread(iObservers, pType).start(); }
		}
		
		// Notifies a snapshot of the registered observers from a background thread
		private static class ObserversNotifierThread extends Thread {
			/**
			 * Copied in the constructor, so registrations that change while this thread runs do
			 * not affect this pass.
			 */
			private final List<UserDataChangedObserverData> iObservers = new ArrayList<UserDataChangedObserverData>();
			private final int iType;
			
			ObserversNotifierThread(List<UserDataChangedObserverData> pObservers, int pType) {
				for (UserDataChangedObserverData observer : pObservers) iObservers.add(observer);
				iType = pType;
			}
			
			@Override
			public void run() {
				int count = 0;
				// %x prints the type in hexadecimal, for example 0xf for ANY_CHANGED.
				LogUtilities.show(ObserversNotifierThread.class, String.format("UserDataPreferences changed detected: 0x%x", Integer.valueOf(iType)));
				synchronized (iObservers) {
					for (UserDataChangedObserverData observer : iObservers) {
						// Observers are called one after another, in priority order, on this
						// thread, so a slow observer delays the ones after it.
						if ((observer.typeFlags & iType) != 0) {
							observer.observer.onUserDataChanged(iType);
							count++;
						}
					}
				}
				LogUtilities.show(ObserversNotifierThread.class, "Number of notified observers: " + count);
			}
		}
	}
}

/*
 * Compares words per dictionary type with rule-based collators that are built from rules files
 * stored beside the dictionary databases. The static map keeps one RuleBasedCollator per DBType,
 * so all callers share it. initialize must run for a type before compareTo uses its rules. Until
 * then, or when building fails, compareTo falls back to plain String ordering. The file is located
 * through DictDBManager's file name and DictSettings' database path.
 */
package com.rallelix.diodict.engine.utils;

import com.rallelix.diodict.common.define.powersearch.DBType;
import com.rallelix.diodict.common.setting.DictSettings;
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.CollationKey;
import java.text.RuleBasedCollator;
import java.util.HashMap;

public class ICUCollator {
	private static ICUCollator instance;
	private final static HashMap<DBType, RuleBasedCollator> collators = new HashMap<>();

	/**
	 * Returns null when no file name is configured, when the file does not exist, or when building
	 * the path throws. The name is appended to the database path with no separator added.
	 */
	private static String findICUFilePath(DBType dbType) {
		String fileName = DictDBManager.INSTANCE.getICUFileName(dbType);
		if(fileName != null && !fileName.isEmpty()) {
			try {
				String path = DictSettings.INSTANCE.getDictDBPath() + fileName;
				File file = new File(path);
				if(file.exists())
					return path;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Lines are joined with no newline between them, so the rules text loses its line breaks.
	 * After a read error it returns whatever was read so far. It returns null only when no file is
	 * found.
	 */
	private String readICUContent(DBType dbType) {
		StringBuilder sb = new StringBuilder();
		String filePath = findICUFilePath(dbType);
		if(filePath == null) return null;
		BufferedReader br = null;
		try {
			String sCurrentLine;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(br != null) {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}


	/**
	 * Creates the single instance lazily while holding the class lock, so concurrent first calls
	 * share one object.
	 */
	public static ICUCollator getInstance() {
		synchronized (ICUCollator.class) {
			if(instance == null){
				instance = new ICUCollator();
			}
			return instance;
		}
	}

	/**
	 * Checks only that the rules file exists now. It does not check that the rules parse.
	 */
	public static boolean isUsableICU(DBType dbType) {
		return findICUFilePath(dbType) != null;
	}


	/**
	 * Without a collator for the type, this is String.compareTo, for example "b" against "a" gives
	 * 1.
	 */
	public int compareTo(DBType dbType, String key1, String key2) {
		if(collators == null) {
			return key1.compareTo(key2);
		}
		RuleBasedCollator collator = collators.get(dbType);
		if (collator == null) {
			return key1.compareTo(key2);
		}
		// New keys are made on every call. A caller comparing many strings pays this cost each
		// time.
		CollationKey collationKey1 = collator.getCollationKey(key1);
		CollationKey collationKey2 = collator.getCollationKey(key2);
		CollatorKey key1CollatorKey = new CollatorKey(key1, collationKey1);
		CollatorKey key2CollatorKey = new CollatorKey(key2, collationKey2);
		return key1CollatorKey.compareTo(key2CollatorKey);
	}

	public void initialize(DBType dbType) {
		if(collators == null) {
			return;
		} else if (collators.get(dbType) != null) {
			return;
		} else {
			try {
				// If building the collator throws, for example with a ParseException on bad rules,
				// nothing is cached. compareTo then keeps plain ordering, and a later initialize
				// tries again.
				RuleBasedCollator collator = new RuleBasedCollator(readICUContent(dbType));
				collators.put(dbType, collator);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

package com.garletro.dbcommon;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads db.properties from the working directory: the source and target JDBC URLs and schema
 * names. A key that is absent or empty reads as "".
 */
public class DBPropertiesLoader {

	private Properties dbprops = new Properties();

	public DBPropertiesLoader() {
		try (InputStream in = new FileInputStream("db.properties")) {
			dbprops.load(in);
		} catch (IOException e) {
			// A missing or unreadable file does not stop the run: the properties stay empty and
			// every key below reads as "".
			System.err.println(new StringBuilder("Cannot read db.properties: ").append(e.getMessage()).toString());
		}
	}

	public Map<String, String> getDbUrl() {
		Map<String, String> dburlmap = new HashMap<String, String>();
		// The map always holds exactly these four keys, whatever the file contains.
		for (String key : new String[] { "srcdburl", "trgdburl", "srcschema", "trgschema" }) {
			dburlmap.put(key, dbprops.getProperty(key, ""));
		}
		return dburlmap;
	}

}

/*
 * Reads and writes the saved account list as text, one Account.toString line per account. read
 * parses each line with Account.fromData, closes both the reader and the stream, and returns the
 * accounts sorted by their text form. write flushes and then closes the stream it is given.
 */
package com.bravazo.flickfolio.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AccountFile {

	public static String FILENAME = "ACCOUNTS";

    public static final List<Account> read(FileInputStream stream) throws Throwable {
    	List<Account> accountList = new ArrayList<Account>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
		// The loop ends when ready() reports no more buffered or immediately available input, not
		// when readLine returns null.
		while (reader.ready()) {
			String s = reader.readLine();
			if (s != null) {
				accountList.add(Account.fromData(s));
			}
		}
		reader.close();
		stream.close();
		// Sorting relies on Account.compareTo, so accounts come back in the alphabetical order of
		// their serialized lines.
		Collections.sort(accountList);
		return accountList;
    }

    public static final void write(FileOutputStream stream, List<Account> accountList) throws Throwable {
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(stream));
		Iterator<Account> it = accountList.iterator();
		while (it.hasNext()) {
			Account cib = it.next();
			out.write(cib + "\n");
		}
		out.flush();
		out.close();
    }
    
}

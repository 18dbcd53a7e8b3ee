/*
 * Writes two accounts to the app's private accounts file with AccountFile.write, one built from a
 * token and a secret and one from a name plus a session token, then reads the file back with
 * AccountFile.read. It checks the number of accounts, their order and the token fields each one
 * keeps.
 */
package com.bravazo.flickfolio.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The accounts file that login writes and every start reads back. */
@RunWith(RobolectricTestRunner.class)
public class AccountFileTest {

    @Test
    public void accountsWrittenAreReadBackSortedWithTheirTokens() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        Account oauth = new Account("token-b", "secret-b");
        Account session = new Account("mini-a");
        session.setSessionToken("session-a");

        // The write goes through openFileOutput under FILENAME and the read through a File under
        // getFilesDir with the same name, so both must resolve to the same private file.
        AccountFile.write(context.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE), Arrays.asList(oauth, session));
        File file = new File(context.getFilesDir(), AccountFile.FILENAME);
        List<Account> read = AccountFile.read(new FileInputStream(file));

        assertEquals(2, read.size());
        // The session account was written second but comes back first, so read reorders its
        // entries rather than keeping write order.
        assertEquals("::M::mini-a::ST::session-a", read.get(0).toString());
        assertEquals("session-a", read.get(0).getSessionToken());
        assertEquals("token-b", read.get(1).getOToken());
        assertEquals("secret-b", read.get(1).getOSecret());
    }
}

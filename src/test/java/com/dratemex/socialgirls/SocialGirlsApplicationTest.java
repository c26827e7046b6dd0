/*
 * Checks under Robolectric that the application singleton opens its database only once: the handle
 * is open, it sits at the private path Android gives socialgirls.db, and a second getDatabase call
 * returns that same object.
 */
package com.dratemex.socialgirls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialGirlsApplicationTest {

    @Test
    public void databaseOpensInPrivateStorageOnceAndIsKept() {
        SocialGirlsApplication app = SocialGirlsApplication.currentInstance();
        SQLiteDatabase database = app.getDatabase();

        assertTrue(database.isOpen());
        assertEquals(app.getDatabasePath("socialgirls.db").getPath(), database.getPath());
        assertSame(database, app.getDatabase());
    }
}

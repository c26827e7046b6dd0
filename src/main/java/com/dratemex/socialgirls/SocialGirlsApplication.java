package com.dratemex.socialgirls;

import android.database.sqlite.SQLiteDatabase;

public class SocialGirlsApplication extends GoreApplication {

    /**
     * @return the running application instance
     */
    public static GoreApplication current() {
	return currentInstance();
    }

    /**
     * @return the running application instance as SocialGirlsApplication
     */
    public static SocialGirlsApplication currentInstance() {
	// Calls the parent's static current(), not the one declared here. Throws ClassCastException if
	// the running application is another class.
	return (SocialGirlsApplication) GoreApplication.current();
    }

    private SQLiteDatabase mDatabase;

    @Override
    public void onCreate() {
	super.onCreate();
    }

    /**
     * @return the app's own database in its private storage, opened on the first call and kept
     */
    public synchronized SQLiteDatabase getDatabase() {
	if (mDatabase == null)
	    mDatabase = openOrCreateDatabase("socialgirls.db", MODE_PRIVATE, null);
	return mDatabase;
    }
}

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

    @Override
    public void onCreate() {
	super.onCreate();
    }

    public SQLiteDatabase getDatabase() {
	throw new RuntimeException("Not implemented");
    }
}

/*
 * Application subclass whose startup only defers to the ActiveAndroid base class.
 */
package com.sytelix.moment;

public class Application extends com.activeandroid.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}

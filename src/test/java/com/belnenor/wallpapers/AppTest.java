package com.belnenor.wallpapers;

import org.junit.After;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: Robolectric makes a new App for each test; App starts Koin and sets its crash
 * handler (which ends the process), both undone after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void stopKoin() {
        GlobalContext.INSTANCE.stopKoin();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}

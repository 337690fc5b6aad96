/*
 * Shared setup for every Robolectric test class: a fresh local HTTP server before each test, then
 * Koin, the default crash handler and that server torn down after it.
 */
package com.belnenor.wallpapers;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: Robolectric makes a new App for each test; App starts Koin and sets its crash
 * handler (which ends the process), both undone after each test. api_url points at the wallpaper
 * API stand-in (stubs/apistub), so no test calls the code's fixed URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected HttpServer api;

    @Before
    public void startApiStub() throws Exception {
        api = TestSupport.apiStub(TestSupport.TRENDING);
    }

    @After
    public void stopKoin() {
        // The next test's App starts Koin again, and Koin refuses a second start while one is
        // still running.
        GlobalContext.INSTANCE.stopKoin();
        Thread.setDefaultUncaughtExceptionHandler(null);
        api.stop(0);
    }
}

package com.belnenor.wallpapers;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: Robolectric makes a new App for each test, and App starts Koin, stopped after each.
 * api_url points at the wallpaper API stand-in (stubs/apistub), so no test calls the code's fixed URL.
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
        GlobalContext.INSTANCE.stopKoin();
        api.stop(0);
    }
}

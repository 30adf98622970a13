package com.elberix;

import com.elberix.host.JsHost;
import com.elberix.host.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app with the JS host before each test, beside a file server on 127.0.0.1 serving a new folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    protected JsHost host;
    protected LocalServer server;

    @Before
    public void startHost() throws Exception {
        host = new JsHost();
        server = new LocalServer(served.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
        host.close();
    }
}

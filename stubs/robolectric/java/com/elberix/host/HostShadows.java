package com.elberix.host;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Hands Robolectric the host's resetters, which it runs after each test as it runs those of its own
 * shadows (robolectric.properties names the shadows themselves).
 */
public class HostShadows implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowEtMediaDecoder.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}

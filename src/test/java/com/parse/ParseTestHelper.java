package com.parse;

/** Clears Parse's static state between tests; Parse.destroy is package-private. */
public final class ParseTestHelper {
    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // destroy() fails where the network-state permission was not granted
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}

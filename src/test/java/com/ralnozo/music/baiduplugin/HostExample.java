/*
 * Runs script lines rather than checking anything: under Robolectric with native graphics, each
 * line goes in order to one shared PluginHost, which writes its answers to standard output. Later
 * lines therefore see the state that earlier ones left. Reading stops at end of input, and an
 * empty script property also falls back to standard input.
 */
package com.ralnozo.music.baiduplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The host example: reads script lines (from the file named by -Dscript, else standard input) and
 * runs each through one PluginHost. See the README for the line format.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        InputStream in = script == null || script.isEmpty() ? System.in : new FileInputStream(script);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        PluginHost host = new PluginHost(System.out);
        String line;
        while ((line = reader.readLine()) != null) {
            host.run(line);
        }
    }
}

/*
 * Each test gets a fresh TemporaryFolder as the server root. start builds a StandInServer there,
 * loads the plugin from target/classes and returns the output of its startup run. Only start sets
 * server and plugin, so it must come before run, and calling it again replaces both over the same
 * folder.
 */
package com.valletia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** Runs this module's EnderCoin on the stand-in server in a fresh server folder. */
public abstract class EnderCoinHarness {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInServer server;
    EnderCoin plugin;

    /** Starts a server; with settings ("key: value"), config.yml is first the shipped one with those lines. */
    String start(boolean vault, String... settings) throws Exception {
        if (settings.length > 0) {
            String config = new String(Files.readAllBytes(Paths.get("target/classes/config.yml")), StandardCharsets.UTF_8);
            for (String setting : settings) {
                // With (?m), ^ and $ match at each line, so the whole shipped line for the key
                // before the first colon is replaced: "total-limit: 3" overwrites the
                // "total-limit:" line, and a key the file lacks changes nothing.
                config = config.replaceAll("(?m)^" + setting.split(":")[0] + ":.*$", setting);
            }
            // The folder does not exist yet in a fresh root, and the file is written before the
            // server is built so the plugin reads it at load.
            file("config.yml").getParentFile().mkdirs();
            Files.write(file("config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        server = new StandInServer(folder.getRoot(), vault);
        plugin = (EnderCoin) server.load(new File("target/classes"));
        return server.run();
    }

    File file(String name) {
        return new File(folder.getRoot(), "plugins/EnderCoin/" + name);
    }

    String run(String... lines) throws Exception {
        return server.run(lines);
    }

    static void assertShows(String output, String... texts) {
        for (String text : texts) {
            assertTrue("expected \"" + text + "\" in:\n" + output, output.contains(text));
        }
    }
}

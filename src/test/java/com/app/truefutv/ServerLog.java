package com.app.truefutv;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: keeps a copy of what the backend stand-in prints, so a test reads a delivered code
 * from the stand-in's log the way a tester does.
 */
final class ServerLog {

    private static final StringBuffer LOG = new StringBuffer();
    private static final Pattern CODE = Pattern.compile(": (\\d{6})");
    private static boolean capturing;

    private ServerLog() {
    }

    static synchronized void capture() {
        if (capturing) {
            return;
        }
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                LOG.append((char) b);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                console.write(bytes, offset, length);
                LOG.append(new String(bytes, offset, length, StandardCharsets.UTF_8));
            }
        }, true));
        capturing = true;
    }

    /** The last code on a "[code]" line of the log that contains the given text, or null. */
    static String lastCode(String lineContains) {
        String code = null;
        for (String line : LOG.toString().split("\n")) {
            if (line.startsWith("[code]") && line.contains(lineContains)) {
                Matcher matcher = CODE.matcher(line);
                if (matcher.find()) {
                    code = matcher.group(1);
                }
            }
        }
        return code;
    }
}

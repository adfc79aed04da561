package org.bramebex.util;

import java.io.IOException;

/**
 * Opens pages in the desktop's default web browser
 * 
 */
public class WebBrowser
{
    /**
     * Hands the URL to the opener of the operating system: open on macOS, url.dll on Windows and
     * xdg-open elsewhere.
     */
    public static void openURL(String url) {
        // The match is on the start of os.name, so for example "Mac OS X" and "Windows 11" each
        // take their own branch.
        String os = System.getProperty("os.name");
        String[] command;
        if (os.startsWith("Mac"))
            command = new String[] { "open", url };
        else if (os.startsWith("Windows"))
            command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
        else
            command = new String[] { "xdg-open", url };
        try {
            // The URL goes in as one array element, so it is never split at spaces; the opener is
            // not waited for.
            Runtime.getRuntime().exec(command);
        }
        catch (IOException e) {
            // A failure to launch only prints a stack trace and the caller never learns of it.
            e.printStackTrace();
        }
    }
}

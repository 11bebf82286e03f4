package com.cynelor.laguunguband;

import java.io.File;
import mediahost.MediaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): the media host stand-in, then the app as the launcher opens it; prints
 * the texts on the screen and writes the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class Start {
    @Test
    public void start() {
        MediaHost.start(Integer.getInteger("mediahost.port", 8765));
        AppHost host = AppHost.launch();
        System.out.println("--- screen ---\n" + host.screenText() + "--------------");
        File png = new File("target/screenshot.png");
        host.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}

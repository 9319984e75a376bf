import java.net.URL;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts MainMIDlet once in MicroEmulator without a window, then loads each test class through
 * the MIDlet's own class loader, so the tests reach the same game classes, statics and
 * resources as the running MIDlet.
 */
public final class MidletRunner extends BlockJUnit4ClassRunner {
    /**
     * Classes the MIDlet's loader takes from its parent: JUnit's, and the JDK's reflection bases,
     * since after some calls reflection defines accessor classes under the test class's loader.
     */
    private static final String[] FROM_PARENT = {"org.junit.Test", "org.junit.Before", "org.junit.After",
        "org.junit.runner.RunWith", "org.junit.Assert", "jdk.internal.reflect.ConstructorAccessorImpl",
        "jdk.internal.reflect.MethodAccessorImpl"};
    private static ClassLoader loader = null;

    public MidletRunner(Class testClass) throws Exception {
        super(midletLoader().loadClass(testClass.getName()));
    }

    private static synchronized ClassLoader midletLoader() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--quiet", "--appclassloader", "delegating", "MainMIDlet"});
            MIDletClassLoader midletLoader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            URL tests = MidletRunner.class.getProtectionDomain().getCodeSource().getLocation();
            midletLoader.addURL(tests);
            // JUnit itself stays with the runner's loader, so the annotations are the ones it reads.
            for (int i = 0; i < FROM_PARENT.length; i++) {
                midletLoader.disableClassPreporcessing(FROM_PARENT[i]);
            }
            // The tests run the frames themselves: the canvas loop is stopped as soon as it starts.
            Class canvas = midletLoader.loadClass("GameCanvas");
            while (canvas.getField("instance").get(null) == null) {
                Thread.sleep(10);
            }
            canvas.getField("running").setBoolean(null, false);
            Thread.sleep(300);
            loader = midletLoader;
        }
        return loader;
    }
}

// JUnit 4 runner that runs a test class inside an in-process MicroEmulator, loaded as the emulator loads a MIDlet.
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Loads each test class through a MIDletClassLoader of its own that also holds the main classes,
 * so the game under test runs as the emulator would run a MIDlet's classes.
 */
@SuppressWarnings("deprecation") // MIDletResourceLoader.classLoader
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    // Loaded by the parent so that JUnit, the emulator and this runner are the same classes on both sides.
    // "sun." and "jdk." cover the accessor classes Java reflection generates (jdk.internal.reflect on Java 17).
    private static final String[] PARENT_PACKAGES = {
        "org.junit.", "junit.", "org.hamcrest.", "org.microemu.", "com.intel.bluetooth.", "sun.", "jdk."
    };
    /**
     * The runner and its inner classes must come from the parent loader, the one JUnit itself
     * used.
     */
    private static final String RUNNER = EmulatorRunner.class.getName();

    /**
     * Made once by startEmulator and shared by every test class in this JVM.
     */
    private static MIDletContext midletContext;

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        // The class is loaded before JUnit sees it, so JUnit builds tests from the loader's copy,
        // and the game classes those tests touch come from the same loader.
        super(load(testClass));
    }

    @Override
    public void run(RunNotifier notifier) {
        // Sets the emulator's MIDlet context for the thread that runs the tests, which need not be
        // the thread that built the runner.
        MIDletBridge.setThreadMIDletContext(midletContext);
        super.run(notifier);
    }

    // A fresh loader per test class, so each test class also starts with fresh static fields in the game.
    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            startEmulator();
            // The directory of the compiled tests; the main classes are taken from the sibling
            // directory named classes.
            File testClasses = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
                @Override
                public boolean classLoadByParent(String name) {
                    // Anything not listed here falls to MIDletClassLoader's own choice, so the
                    // game and test classes are loaded again by this loader.
                    if (name.equals(RUNNER) || name.startsWith(RUNNER + "$")) {
                        return true;
                    }
                    for (String prefix : PARENT_PACKAGES) {
                        if (name.startsWith(prefix)) {
                            return true;
                        }
                    }
                    return super.classLoadByParent(name);
                }
            };
            loader.addURL(new File(testClasses.getParentFile(), "classes").toURI().toURL());
            loader.addURL(testClasses.toURI().toURL());
            // Static and shared, so resources are read through the loader of the test class loaded
            // last.
            MIDletResourceLoader.classLoader = loader;
            // Loading by name through the new loader gives a Class distinct from testClass, with
            // static fields of its own.
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    // What org.microemu.app.Headless does, minus starting a MIDlet.
    private static void startEmulator() {
        // A second test class reuses the emulator started by the first.
        if (midletContext != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // ClassLoader resource names take no leading slash, while MIDP paths such as
                // "/fuente.fnt" have one.
                String path = name.startsWith("/") ? name.substring(1) : name;
                return MIDletResourceLoader.classLoader.getResourceAsStream(path);
            }

            public boolean platformRequest(String url) {
                // Returning false tells the caller that no URL was opened.
                return false;
            }
        };
        // "--rms memory" keeps record stores in memory, so tests leave no files; the device is the
        // default J2SE one.
        new Common(context).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        midletContext = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(midletContext);
        // Registers the stub for this thread's context.
        MIDletBridge.setCurrentMIDlet(new StubMIDlet());
    }

    // The current MIDlet: Image.createImage(String) and RecordStore want one.
    public static class StubMIDlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}

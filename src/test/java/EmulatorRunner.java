import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.IntBinaryOperator;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs each test in MicroEmulator: the emulator of org.microemu.app.Headless, set up as Headless sets
 * it up, starts CMidlet with a fresh MIDlet class loader (so each test starts a fresh game), and the
 * test method runs in that class loader, where it reaches the game's classes and resources as
 * the emulator loads them. After the test the MIDlet's display and its frame loop are stopped.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
   /**
    * Reassigned on each restart, so the cleanup after a test always stops the display of the run
    * started last.
    */
   private MIDletAccess midlet;

   public EmulatorRunner(Class<?> type) throws InitializationError {
      super(type);
   }

   @Override
   protected Object createTest() throws Exception {
      // Headless's own emulator, with the device and the display it sets up
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      final Common emulator = (Common) field.get(new Headless());
      // The directory or jar that the test classes come from. It becomes the MIDlet's class path,
      // so the MIDlet loader finds CMidlet and these tests.
      String tests = new File(EmulatorRunner.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
      List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "delegating", "--appclasspath", tests));
      // The MIDlet class goes last, after the options.
      params.add("CMidlet");
      emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
      emulator.initMIDlet(true);
      // Read after the MIDlet starts, so it refers to this run.
      midlet = MIDletBridge.getMIDletAccess();
      // For the tests, as types both class loaders share: the MIDlet the emulator runs, and a
      // second run of the game with the same record store, which returns the new run's class loader.
      System.getProperties().put("midlet", new Callable<Object>() {
         public Object call() {
            return MIDletBridge.getCurrentMIDlet();
         }
      });
      System.getProperties().put("restart", new Callable<ClassLoader>() {
         public ClassLoader call() {
            emulator.initMIDlet(true);
            // Keeps the runner's cleanup pointed at the new run rather than the first one.
            midlet = MIDletBridge.getMIDletAccess();
            // The static field now holds the loader of the run just started.
            return MIDletResourceLoader.classLoader;
         }
      });
      // The screen, for the tests in the MIDlet's class loader, as a type both loaders share.
      System.getProperties().put("screen", new IntBinaryOperator() {
         public int applyAsInt(int x, int y) {
            // The game's canvas fills the display, which the emulator draws at its origin.
            J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
            // Masking drops the alpha byte, so results compare with 0xRRGGBB constants. For
            // example, 0xff44bb44 becomes 0x44bb44.
            return ((BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
         }
      });
      // The test object comes from the MIDlet's loader, so its CMidlet and Game are the running
      // game's own classes and not copies from the runner's loader.
      return MIDletResourceLoader.classLoader.loadClass(getTestClass().getName()).newInstance();
   }

   @Override
   protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
      return new Statement() {
         public void evaluate() throws Throwable {
            try {
               // The method is looked up again by name. The FrameworkMethod belongs to the class
               // in the runner's loader, and invoking it on this instance would be rejected as the
               // wrong class.
               test.getClass().getMethod(method.getName()).invoke(test);
            } catch (InvocationTargetException e) {
               // Unwrapped so JUnit reports the test's own assertion error or exception.
               throw e.getCause();
            } finally {
               // There may be no display access, so the cleanup runs only when one exists.
               if (midlet.getDisplayAccess() != null) {
                  midlet.getDisplayAccess().clean();
               }
            }
         }
      };
   }
}

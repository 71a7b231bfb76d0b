package evnelia.com.evnelia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric as the app's host: one backend stand-in for the whole JVM (its classes and Jackson are shared
 * with every sandbox), and each test starts like a new process, where Cloudinary's MediaManager and CleverTap are not yet set
 * and Facebook's SDK not yet initialized.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Packages kept out of the sandbox load once from the parent loader, so every sandbox sees
        // the same backend. Jackson is shared too, so the JSON nodes the backend hands to tests
        // are the classes the tests compile against. A sandbox copy would make casts between them
        // fail.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.")
                .doNotAcquirePackage("com.fasterxml.jackson.")
                // the app's HttpClient 4.5, not the framework's old org.apache.http classes that android-all carries
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The sandbox loader's classes carry their statics from one test to the next, so these are
        // reset by reflection. If a library no longer has the named field, every test fails here
        // before it starts.
        Field instance = sandbox.getRobolectricClassLoader().loadClass("com.cloudinary.android.MediaManager")
                .getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // nor are CleverTap's lifecycle callbacks registered, nor its instances made
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        loader.loadClass("com.clevertap.android.sdk.ActivityLifecycleCallback").getField("registered").setBoolean(null, false);
        Field instances = loader.loadClass("com.clevertap.android.sdk.CleverTapAPI").getDeclaredField("instances");
        instances.setAccessible(true);
        instances.set(null, null);
        // and the Facebook SDK initializes again, on this test's application
        Field facebook = sandbox.getRobolectricClassLoader().loadClass("com.facebook.FacebookSdk")
                .getDeclaredField("sdkInitialized");
        facebook.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) facebook.get(null)).set(false);
        // and no screen of an earlier test is still listed in its class's static instances
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(java.nio.file.Paths.get("target/classes/evnelia"))) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                String name = file.toString();
                // Only top-level classes are scanned; nested classes (with $ in the name) are
                // skipped.
                if (name.endsWith(".class") && !name.contains("$")) {
                    // For example, target/classes/evnelia/com/evnelia/activity/MainActivity.class
                    // becomes evnelia.com.evnelia.activity.MainActivity. The 6 stripped characters
                    // are ".class".
                    for (Field field : loader.loadClass(name.substring("target/classes/".length(), name.length() - 6).replace('/', '.')).getDeclaredFields()) {
                        // Any static field named instances must hold a non-null List.
                        if (field.getName().equals("instances") && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            ((java.util.List<?>) field.get(null)).clear();
                        }
                    }
                }
            }
        }
        // Runs after the resets, so the application Robolectric sets up for this test finds them
        // cleared.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}

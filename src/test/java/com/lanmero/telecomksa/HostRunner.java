/*
 * Runs each test class in Robolectric and makes Retrofit load its Android platform by briefly
 * reporting the VM name "Dalvik".
 */
package com.lanmero.telecomksa;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as the Android host. On a device Retrofit finds its Android platform (answers on
 * the main thread) by the VM's name; this host's VM has another, so the name is given while
 * Retrofit looks, before the application starts.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Loading through the sandbox's class loader with initialize true runs Platform's
            // static setup in the copy the app uses, while the name is set.
            Class.forName("retrofit2.Platform", true, sandbox.getRobolectricClassLoader());
        } finally {
            // Restored in finally, so the real name comes back even if loading throws.
            System.setProperty("java.vm.name", vmName);
        }
        // The application is started only here, after Platform has been set up.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}

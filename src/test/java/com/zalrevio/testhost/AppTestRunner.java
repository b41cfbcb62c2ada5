package com.zalrevio.testhost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

import backend.BackendServer;

/** Runs a test in the app's host: starts the backend stand-in once per JVM and points the app's server setting at it. */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        System.setProperty("wzs.server.address", BackendServer.start().baseUrl());
    }

    /** The backend lives outside the sandbox, so the app and the tests talk to the one running server. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.").build();
    }

    /** Test classes in another graphics mode run in another sandbox with its own IM stand-in: point the backend at this test's. */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        System.getProperties().put("im.server.class", Class.forName("com.hyphenate.chat.EMServer", true, sandbox.getRobolectricClassLoader()));
    }
}

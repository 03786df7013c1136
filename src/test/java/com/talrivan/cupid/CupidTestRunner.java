/*
 * Runs JUnit tests under Robolectric, with each test method's class loader configuration taken
 * from the default one and two named classes added as left uninstrumented.
 */
package com.talrivan.cupid;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, except that the classes that load native libraries are left as written, so that
 * their System.loadLibrary really loads the stand-in libraries from java.library.path and their
 * native methods bind to them.
 */
public class CupidTestRunner extends RobolectricTestRunner {
    public CupidTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Building on the configuration Robolectric makes for this method keeps every default
        // rule; any other class that loads native code would still be instrumented.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("com.talrivan.oaid.LXIdentifierImpl")
                .doNotInstrumentClass("com.wellara.inkenetinspector.InkeNetInspector")
                .build();
    }
}

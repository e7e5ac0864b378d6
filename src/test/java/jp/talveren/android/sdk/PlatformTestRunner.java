package jp.talveren.android.sdk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but org.apache.http comes from Apache HttpClient 4 (as signpost needs it)
 * instead of the few classes of that package inside android-all, and the platform server stand-in
 * is one server for the whole run, whichever sandbox starts it.
 */
public class PlatformTestRunner extends RobolectricTestRunner {

	public PlatformTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("platformserver")
				.build();
	}
}

/*
 * Declares a JCA provider under its own name whose service entries are copied from a freshly built
 * BouncyCastleProvider, and exposes one lazily created shared instance.
 */
package cfca.sadk.jcajce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;

/**
 * CFCA SADK JDK Provider
 *
 */
public final class SADKProvider extends Provider {

	private static final long serialVersionUID = -8925199306800837527L;

	public static final String PROVIDER_NAME = "CFCASADKProvider32";
	public static final double PROVIDER_VERSION = 3.2;
	private static final String PROVIDER_INFO = "CFCASADKProvider v3.2";
	
	/**
	 * 构造函数
	 */
	public SADKProvider() {
		super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);
		// Copies every algorithm mapping, so lookups through this provider resolve to the Bouncy
		// Castle implementation classes.
		putAll(new BouncyCastleProvider());
	}
	
	/**
	 * 单子
	 */
	private static class Dummy {
		/**
		 * The holder class is initialised on the first INSTANCE() call, and JVM class
		 * initialisation guarantees this provider is created only once.
		 */
		private final static SADKProvider SADK_PROVIDER = new SADKProvider();
	}
	
	/**
	 * 获得单子
	 * @return SADK Provider
	 */
	public final static Provider INSTANCE() {
		return Dummy.SADK_PROVIDER;		
	}
}

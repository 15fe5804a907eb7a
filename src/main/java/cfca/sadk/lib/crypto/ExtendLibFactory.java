/*
 * Builds a Session from a properties file: it reads the class name under
 * ExtendLib.sessionExtendClassPath, loads that class by reflection and calls its static
 * getSingleton(String) with the same file path. A blank path, a missing file, or an absent or
 * blank property yields null. Any failure while loading or invoking the class is logged and
 * rethrown as a checked Exception.
 */
package cfca.sadk.lib.crypto;

import cfca.sadk.system.FileHelper;
import cfca.sadk.system.PropertiesReader;
import cfca.sadk.system.logging.LoggerManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 扩展类创建工厂
 */
public final class ExtendLibFactory {

	/**
	 * 构造函数
	 */
	private ExtendLibFactory() {
		
	}

	/**
	 * 创建SessionExtend扩展类
	 * 
	 * @param cardIniPath 初始化配置文件
	 * @return SessionExtend扩展类
	 * @throws Exception
	 */
	public final static Session buildExtendLib(String cardIniPath) throws Exception {
		Session session = null;
		// Trimming makes a whitespace-only path count as absent.
		if (cardIniPath != null && cardIniPath.trim().length() != 0) {
			// 获得配置项：extend扩展类所在包路径
			String sessionExtendClassPath = getSessionExtendClassPath(cardIniPath);
			if (sessionExtendClassPath != null && sessionExtendClassPath.trim().length() != 0) {
				session = buildExtendLib(sessionExtendClassPath, cardIniPath);
			}
		}

		return session;
	}

	/**
	 * 读取初始化配置文件，获得配置项：extend扩展类所在包路径
	 * 
	 * @return extend扩展类所在包路径
	 */
	private static String getSessionExtendClassPath(String configFilePath) throws Exception {
		// Session Extend类所在包路径
		String sessionExtendClassPath = null;
		// A missing file returns null instead of failing, but errors from loading an existing file
		// propagate to the caller.
		if (FileHelper.isFileExist(configFilePath)) {
			Properties properties = PropertiesReader.loadPropertiesFile(new File(configFilePath));
			// 获取表示Extend扩展包名字段
			sessionExtendClassPath = properties.getProperty("ExtendLib.sessionExtendClassPath");
		}

		return sessionExtendClassPath;
	}

	/**
	 * 创建 sessionExtend 扩展类
	 * 
	 * @param sessionExtendClassPath extend扩展类所在包路径
	 * @return Session extend扩展类
	 */
	private static Session buildExtendLib(String sessionExtendClassPath, String cryptoInfoFilePath) throws Exception {
		Session session = null;
		try {
			LoggerManager.systemLogger.info("buildExtendLib beginning ImplClass=" + sessionExtendClassPath);   
			Class clazz = Class.forName(sessionExtendClassPath);
			// The named class must declare a public method getSingleton taking one String;
			// invoking with a null target works only if that method is static.
			Method singletonMethod = clazz.getMethod("getSingleton", String.class);
			// A result that is not a Session throws ClassCastException, and an exception thrown
			// inside getSingleton arrives wrapped in InvocationTargetException; both are caught
			// below.
			session = (Session) singletonMethod.invoke(null, cryptoInfoFilePath);
			LoggerManager.systemLogger.info("buildExtendLib finished ImplClass=" + sessionExtendClassPath);			
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("buildExtendLib failure with " + sessionExtendClassPath, e);
			throw new Exception("buildExtendLib failure with " + sessionExtendClassPath, e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("buildExtendLib failure with " + sessionExtendClassPath, e);
			throw new Exception("buildExtendLib failure with " + sessionExtendClassPath, e);
		}
		return session;
	}

}

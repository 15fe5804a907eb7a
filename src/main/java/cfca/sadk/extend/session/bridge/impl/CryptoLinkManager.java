/*
 * Loads the SDF device library through JNI, opens one device and keeps a pool of session handles
 * in a blocking queue that callers borrow and give back. The constructor initialises OpenSSL,
 * loads the library, opens the device and opens one session to read the device info. It then opens
 * the rest of the pool and adds that first session to it. Callers take a handle with
 * pollSessionHandle, which waits up to the configured timeout, and must hand it back with
 * releaseSessionHandle; idleTest does the same borrow-and-return around a connectivity call.
 * getSingleton shares one instance across the JVM, and each timed step logs a warning when it runs
 * longer than the warning threshold.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.bridge.CryptoConstant;
import cfca.sadk.extend.session.link.ICryptoLink;
import cfca.sadk.extend.session.link.jni.CryptoLinkImp;
import cfca.sadk.extend.session.util.NumberHelper;
import org.bouncycastle.util.Strings;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNIInit;
import cryptokit.jni.JNISDF;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Instances are normally shared through getSingleton, but the public constructor also allows
 * separate managers, each opening its own device handle and session pool.
 */
public final class CryptoLinkManager {

    /**
     * 告警时长阈值
     */
    private final long warningTimeThreshold;
    /**
     * sessionHandle获取超时控制，<b>单位：毫秒</b>
     */
    private final long sessionHandleTimeout;
    /**
     * SDF原语
     */
    private final ICryptoLink cryptoAPI;
    /**
     * sessionHandle队列
     */
    private final LinkedBlockingQueue<Long> sessionHandles;
    /**
     * 设备信息
     */
    private final byte[] deviceInfo;

    /**
     * 单例模式支持：存放SINGLETON，确保JVM中仅存在一份本对象<br/>
     * 该操作会影响session连接池的数量
     */
    private static volatile CryptoLinkManager SINGLETON = null;

    /*
     * 单例模式支持：JVM级别单例instance
     */
    public static CryptoLinkManager getSingleton(CryptoInfo cryptoInfo) throws CryptoException {
        // Double-checked locking: the volatile field makes the fully built manager visible to
        // other threads, and the lock lets only one thread construct it. cryptoInfo matters only
        // on the call that builds the instance; arguments on later calls are ignored.
        if (SINGLETON == null) {
            synchronized (CryptoLinkManager.class) {
                if (SINGLETON == null) {
                    CryptoLinkManager manager = new CryptoLinkManager(cryptoInfo);
                    LoggerManager.systemLogger.info("CryptoManager build instance {}", manager);
                    // Assigned only after construction succeeds, so if the constructor throws,
                    // SINGLETON stays null and the next call tries again.
                    SINGLETON = manager;
                }
            }
        }
        return SINGLETON;
    }


    /**
     * 构造方法：加载SDF动态库，打开设备并初始化会话连接池
     */
    public CryptoLinkManager(CryptoInfo cryptoInfo) throws CryptoException {
        // Start time for the whole construction, including OpenSSL init, library load and opening
        // every session; it is compared with the warning threshold at the end.
        final long strTime = System.currentTimeMillis();
        if (cryptoInfo == null) {
            throw new CryptoException("CryptoLinkManager construct failed: cryptoInfo is NULL");
        }
        // 加密机驱动库的绝对路径
        final String sdfLibPath = cryptoInfo.getSdfLibPath();
        // 告警时长阈值
        final long warningTimeThreshold = cryptoInfo.getWarningTimeThreshold();
        // 加密机-会话连接池-初始化数量
        final int sessionNumber = cryptoInfo.getSessionNumber();
        /*
         * sessionHandle获取超时，单位毫秒：
         * 0表示没有可用的sessionHandle就立刻返回，负数按默认5000毫秒处理
         */
        final long sessionHandleTimeout = cryptoInfo.getSessionTimeout();
        final boolean supportIdleTest = cryptoInfo.isSupportIdleTest();
        
        LoggerManager.systemLogger.info("CryptoSessionManager construct(sdfLibPath={},warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={},supportIdleTest={})", sdfLibPath, warningTimeThreshold, sessionNumber, sessionHandleTimeout, supportIdleTest);
        
        // 初始化OpenSSL
        try {
            // OpenSSL is initialised before the JNI SDF object is created; any Throwable here,
            // errors included, is logged and rethrown as CryptoException.
            JNIInit.initOpenSSL();
        } catch (final Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoSessionManager construct initOpenSSL failed", e);
            throw new CryptoException("CryptoSessionManager construct initOpenSSL failed", e);
        }
        try {
            final ICryptoLink cryptoAPI = new CryptoLinkImp(new JNISDF(), warningTimeThreshold, supportIdleTest);

            // Assigned before openCryptoSession runs, because that method reads this field to
            // decide whether to log its timing as a warning.
            this.warningTimeThreshold = warningTimeThreshold;
            // A negative timeout becomes 5000 ms, so -1 waits five seconds; zero is kept and makes
            // pollSessionHandle fail at once when the pool is empty.
            this.sessionHandleTimeout = (sessionHandleTimeout < 0L ? 5000L : sessionHandleTimeout); // 负数超时控制默认5s
            // 加载SDF动态库
            cryptoAPI.loadSDFLib(sdfLibPath);
            
            final long deviceHandle = cryptoAPI.openDevice();
            // 获取deviceInfo所用的sessionHandle
            final long sessionHandle = cryptoAPI.openSession(deviceHandle);

            // The device info is read into a buffer of DEVICEINFO_LENGTH bytes, using the first
            // session opened on the device.
            final byte[] deviceInfo = new byte[CryptoConstant.DEVICEINFO_LENGTH];
            final int returnResult = cryptoAPI.getDeviceInfo(sessionHandle, deviceInfo);
            /*
             * ************************
             * 最后处理对象变量赋值
             * ************************
             */
            this.cryptoAPI = cryptoAPI;
            // Set before the pool is built so getDeviceInfo, called from openCryptoSession's
            // timing log, already has the bytes to print.
            this.deviceInfo = deviceInfo;
            
            // A non-zero SDF return code aborts construction, so no manager is returned and the
            // singleton is not set.
            if (0 != returnResult) {
                LoggerManager.exceptionLogger.error("CryptoSessionManager getDeviceInfo failed: returnResult={}", NumberHelper.hex(returnResult));
                throw new CryptoException("CryptoSessionManager getDeviceInfo failed: returnResult=" + NumberHelper.hex(returnResult));
            }
            // 创建会话连接池：获取deviceInfo所用的sessionHandle也放入连接池
            final LinkedBlockingQueue<Long> sessionHandles = openCryptoSession(cryptoAPI, deviceHandle, sessionNumber - 1);
            // The pool is opened with sessionNumber - 1 extra sessions and the info session is
            // added last, so the queue holds sessionNumber handles in total: with sessionNumber 4,
            // three are opened and the first makes four. A sessionNumber of 1 or less opens none
            // and leaves only the info session.
            sessionHandles.add(sessionHandle);
            this.sessionHandles = sessionHandles;
            
        } catch (final CryptoException e) {
            // Only CryptoException is logged and rethrown here; exceptions of other types leave
            // the constructor without this log line.
            LoggerManager.exceptionLogger.error("CryptoSessionManager construct failed", e);
            throw e;
        }
        
        // Warns on the timeout logger when setup took longer than the threshold, otherwise logs at
        // info.
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoSessionManager construct(sdfLibPath={},warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={},deviceInfo={})", sdfLibPath, warningTimeThreshold, sessionNumber, sessionHandleTimeout, getDeviceInfo());
        } else {
            LoggerManager.systemLogger.info("CryptoSessionManager construct(sdfLibPath={},warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={},deviceInfo={})", sdfLibPath, warningTimeThreshold, sessionNumber, sessionHandleTimeout, getDeviceInfo());
        }
    }

    /**
     * 已经成功初始化S/D/F原语的前提下调用<br/>
     * Session连接池初始化
     * 
     * @throws CryptoException 异常情况
     */
    private final LinkedBlockingQueue<Long> openCryptoSession(ICryptoLink cryptoAPI, long deviceHandle, int sessionNumber) throws CryptoException {
        // Opens sessionNumber sessions on the already opened device one after another and queues
        // them in opening order; a count of zero or less yields an empty queue.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("OpenCryptoSession...");
        LinkedBlockingQueue<Long> sessionHandles = new LinkedBlockingQueue<Long>();
        try {
            for (int i = 0; i < sessionNumber; i++) {
                long session = cryptoAPI.openSession(deviceHandle);
                LoggerManager.systemLogger.info("OpenCryptoSession sessionHandle#{}={}", i + 1, session);
                sessionHandles.add(session);
            }
        } catch (final Exception e) {
            // Both catch clauses log the failure and wrap it in CryptoException; the Throwable
            // clause also covers errors raised by the native calls.
            LoggerManager.exceptionLogger.error("OpenCryptoSession failed", e);
            throw new CryptoException("OpenCryptoSession failed", e);
        } catch (final Throwable e) {
            LoggerManager.exceptionLogger.error("OpenCryptoSession failed", e);
            throw new CryptoException("OpenCryptoSession failed", e);
        }

        LoggerManager.systemLogger.info("OpenCryptoSession Successfully!");
        // Reads the instance warning threshold and device info, so the constructor must assign
        // both before calling this method.
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("OpenCryptoSession costTime={}, deviceInfo={}", costTime, getDeviceInfo());
        } else {
            LoggerManager.systemLogger.info("OpenCryptoSession costTime={}, deviceInfo={}", costTime, getDeviceInfo());
        }
        return sessionHandles;
    }

    /**
     * 从sessionHandle连接池里获取第一个sessionHandle对象
     */
    protected final Long pollSessionHandle() throws CryptoException {
        // Borrows the head handle, waiting up to sessionHandleTimeout ms for one to come back. The
        // caller owns it until it passes it to releaseSessionHandle, and a handle that is never
        // returned shrinks the pool for good.
        final long strTime = System.currentTimeMillis();
        Long sessionHandle;
        /*
         * 超时时间获取sessionHandle
         * - sessionHandles为空 ==> sessionHandle=null
         * 
         * - 等了这么久都没获得一个可用的sessionHandle，抛出异常
         */
        try {
            // poll returns null when the timeout passes with the queue still empty, e.g. all four
            // handles of a four-session pool held for longer than 5000 ms.
            sessionHandle = sessionHandles.poll(sessionHandleTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as CryptoException rather than
            // InterruptedException.
            LoggerManager.exceptionLogger.error("pollSessionHandle throw InterruptedException", e);
            throw new CryptoException("pollSessionHandle throw InterruptedException", e);
        }
        // null means no handle became free in time; the caller gets an exception instead of a null
        // handle.
        if (sessionHandle == null) {
            LoggerManager.exceptionLogger.error("pollSessionHandle timeout in {} milliseconds", sessionHandleTimeout);
            throw new CryptoException("pollSessionHandle timeout in " + sessionHandleTimeout + " milliseconds");
        }
        // SessionHandle获取耗时检测
        final long costTime = System.currentTimeMillis() - strTime;
        // Time spent waiting for a handle is compared with the warning threshold, so a warning
        // here points to an exhausted pool or long-held sessions.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("pollSessionHandle sessionHandle={},costTime={}, pollTimeout={}", NumberHelper.hex(sessionHandle), costTime, sessionHandleTimeout);
        } else {
            LoggerManager.systemLogger.info("pollSessionHandle sessionHandle={},costTime={}, pollTimeout={}", NumberHelper.hex(sessionHandle), costTime, sessionHandleTimeout);
        }
        return sessionHandle;
    }

    /**
     * 归还一个用完了的sessioHandle
     */
    protected final void releaseSessionHandle(Long sessionHandle) throws CryptoException {
        // A null argument is ignored, so callers can release in a finally block even when polling
        // failed. The unbounded queue accepts every returned handle, and returning the same handle
        // twice would put it in the pool twice.
        if (sessionHandle != null) {
            LoggerManager.systemLogger.info("releaseSessionHandle sessionHandle={}", NumberHelper.hex(sessionHandle));
            sessionHandles.add(sessionHandle);
        }
    }

    /**
     * 连通性检测：返回值为0视为<b>成功</b>，其余均抛出异常
     * 
     * @throws CryptoException
     */
    protected final boolean idleTest() throws CryptoException {
        LoggerManager.systemLogger.info("idleTest running: ");

        // Starts false, but the method only returns after a zero return code, so any normal return
        // is true and each failure is thrown.
        boolean idleTestResult = false;
        Long sessionHandle = null;
        try {
            // Borrows a pooled session, so the test can wait up to the poll timeout and fails with
            // a timeout exception when the pool stays empty.
            sessionHandle = pollSessionHandle();
            LoggerManager.systemLogger.info("idleTest sessionHandle: {}", NumberHelper.hex(sessionHandle));
            int returnValue = getCryptoAPI().idleTest(sessionHandle);
            LoggerManager.systemLogger.info("idleTest sessionHandle: {}, returnValue={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnValue));
            // Zero is the SDF success code; any other value is logged in hex and thrown.
            idleTestResult = (returnValue == 0);
            if (!idleTestResult) {
                LoggerManager.exceptionLogger.error("idleTest sessionHandle: {}, returnValue={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnValue));
                throw new CryptoException("idleTest failed: returnValue=" + NumberHelper.hex(returnValue));
            }
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("idleTest failed");
            throw e;
        } catch (Throwable e) {
            // Failures that are not CryptoException, such as errors from the native call, are
            // wrapped, so callers only deal with CryptoException.
            LoggerManager.exceptionLogger.error("idleTest failed");
            throw new CryptoException("idleTest failed", e);
        } finally {
            // Once borrowed, the handle goes back to the queue on every path, failed tests
            // included; it is added directly rather than through releaseSessionHandle.
            if (sessionHandle != null) {
                // 归还sessionHandle
                sessionHandles.add(sessionHandle);
            }
        }

        LoggerManager.systemLogger.info("idleTest passed");
        return idleTestResult;
    }

    /**
     * 获取当前设备的信息，未获取时返回"NONE"
     */
    String getDeviceInfo() {
        // Converts each byte of the info buffer to one character; NONE appears only if this is
        // called before the constructor assigns deviceInfo.
        return deviceInfo == null ? "NONE" : Strings.fromByteArray(deviceInfo);
    }

    /**
     * SDF规范实现类
     */
    ICryptoLink getCryptoAPI() {
        // The same link object that loaded the library and opened the device and every pooled
        // session.
        return cryptoAPI;
    }

}

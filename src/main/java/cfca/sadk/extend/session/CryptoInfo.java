/*
 * Immutable holder for the device connection settings that SessionExtend.loadCryptoInfo reads from
 * the ini file and passes to CryptoBridgeImpl. It only stores values and checks no ranges, so a
 * zero or negative session count or timeout reaches whatever consumes it unchanged.
 */
package cfca.sadk.extend.session;

/**
 * 密码设备(SDF)连接配置
 */
public final class CryptoInfo {

    /**
     * 加密机驱动库的绝对路径
     */
    private final String sdfLibPath;
    /**
     * 告警时长阈值，单位：毫秒
     */
    private final long warningTimeThreshold;
    /**
     * 会话连接池-初始化数量
     */
    private final int sessionNumber;
    /**
     * sessionHandle获取超时，单位：毫秒；0表示不等待，负数按默认5000毫秒处理
     */
    private final long sessionTimeout;
    /**
     * 是否对设备做连通性检测
     */
    private final boolean supportIdleTest;

    /**
     * Argument order matches the order in which loadCryptoInfo reads the keys.
     */
    public CryptoInfo(String sdfLibPath, long warningTimeThreshold, int sessionNumber, long sessionTimeout, boolean supportIdleTest) {
        this.sdfLibPath = sdfLibPath;
        this.warningTimeThreshold = warningTimeThreshold;
        this.sessionNumber = sessionNumber;
        this.sessionTimeout = sessionTimeout;
        this.supportIdleTest = supportIdleTest;
    }

    public String getSdfLibPath() {
        return sdfLibPath;
    }

    public long getWarningTimeThreshold() {
        return warningTimeThreshold;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean isSupportIdleTest() {
        return supportIdleTest;
    }
}

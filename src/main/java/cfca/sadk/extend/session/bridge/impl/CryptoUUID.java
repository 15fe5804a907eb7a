/*
 * Builds a 16-byte identifier from the current time, random bytes and a shared counter, and
 * returns it as a BigInteger.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.util.DataHelper;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

final class CryptoUUID {
    private CryptoUUID() {
    }

    private static class Holder {
        final static SecureRandom NUMBER_GENERATOR = new SecureRandom();
    }

    private static long autoIncrement = 1000000;
    private static AtomicLong autoIncrementCounter = new AtomicLong(0);

    /**
     * 
     * 生成一个类似UUID的整数<br/>
     * 16字节生成规则：<br/>
     * 1、yyyyMMddHHmmss 7字节<br/>
     * 2、随机数 6字节（首字节置0）<br/>
     * 3、自增数 3字节<br/>
     * 
     * @return 每调用一次就返回一个整数
     */
    public static final BigInteger randomUUID() {
        byte[] value = new byte[16];

        // A new formatter per call, as SimpleDateFormat is not thread-safe; the 14 timestamp
        // digits fill bytes 0 to 6.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        byte[] dateBytes = DataHelper.decodeHexString(dateFormat.format(new Date()));
        // The counter is taken modulo 1000000 and padded to six digits, which fill 3 bytes:
        // counter 1234567 gives 234567, bytes 23 45 67.
        byte[] numbBytes = DataHelper.decodeHexString(String.format("%06d", autoIncrementCounter.getAndIncrement() % autoIncrement));
        byte[] randBytes = new byte[6];
        Holder.NUMBER_GENERATOR.nextBytes(randBytes);
        // Zeroing the first random byte leaves five random bytes, at value[8] to value[12].
        randBytes[0] = 0;

        // 日期时间
        System.arraycopy(dateBytes, 0, value, 0, 7);
        // 随机数
        System.arraycopy(randBytes, 0, value, 7, 6);
        // 自增数
        System.arraycopy(numbBytes, 0, value, 13, 3);

        // The constructor reads the 16 bytes as a big-endian two's-complement number.
        return new BigInteger(value);
    }
}

package cfca.sadk.extend.session.util;

/**
 * 参数检查辅助类
 */
public final class Args {

    /**
     * 隐藏构造函数
     */
    private Args() {

    }

    /**
     * 检查参数非空
     * @param value 参数
     * @param name 参数名称
     * @return 参数本身
     * @throws IllegalArgumentException 参数为空
     */
    public static <T> T notNull(final T value, final String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return value;
    }
}

/*
 * Immutable holder for card initialisation settings: the SDF library path and the inclusive range
 * of internal key indices. The package-visible fields are read directly by other c200r code.
 */
package cfca.sadk.lib.crypto.card.c200r;

/**
 * <ul>
 * <li>C200R證書卡初始化信息</li>
 * <li>描述：SDF庫路徑，可用的内部密鑰索引範圍[minKeyIndex, maxKeyIndex]</li>
 * </ul>
 */
public final class C200RSACardInfo {

	/*
	 * SDF庫文件路徑
	 */
	final String sdfLibPath;

	/*
	 * 内部密鑰最小索引
	 */
	final int minKeyIndex;

	/*
	 * 内部密鑰最大索引
	 */
	final int maxKeyIndex;

	public C200RSACardInfo(String sdfLibPath, int minKeyIndex, int maxKeyIndex) {
		this.sdfLibPath = sdfLibPath;
		this.minKeyIndex = minKeyIndex;
		this.maxKeyIndex = maxKeyIndex;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("C200RSACardInfo [");
		builder.append("sdfLibPath=").append(sdfLibPath);
		builder.append(",minKeyIndex=").append(minKeyIndex);
		builder.append(",maxKeyIndex=").append(maxKeyIndex);
		builder.append("]");
		return builder.toString();
	}
}

package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;

/**
 * <ul>
 * <li>C200R RSA密鑰</li>
 * <li>描述：密碼卡所見的密鑰：硬件索引、模長、GM/T 0018 RSAref密鑰碼流</li>
 * </ul>
 */
public interface C200RSAKey {

	/**
	 * 是否硬件密鑰
	 */
	boolean isHardKey();

	/**
	 * 硬件索引
	 */
	int getKeyIndex();

	int modulusBitsLength();

	int modulusByteLength();

	/**
	 * RSAref密鑰碼流(公鑰1028字節/私鑰2820字節)
	 */
	byte[] keyData() throws CardException;

	String dumpPublicKey();
}

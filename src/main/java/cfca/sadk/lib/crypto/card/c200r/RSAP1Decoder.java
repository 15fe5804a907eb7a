package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * <ul>
 * <li>PKCS#1 v1.5 填充：EB = 00 || BT || PS || 00 || D，共k(模長字節數)字節</li>
 * <li>簽名 BT=01, PS=FF...FF；加密 BT=02, PS=非零隨機數；PS至少8字節</li>
 * </ul>
 */
public final class RSAP1Decoder {

	private static final SecureRandom RANDOM = new SecureRandom();

	private RSAP1Decoder() {
		// nop
	}

	/**
	 * 添加PKCS#1填充
	 *
	 * @param data 數據(簽名時為DigestInfo)
	 * @param modulusByteLength 模長字節數k
	 * @param forSign true: 類型1(簽名)；false: 類型2(加密)
	 * @return k字節的填充塊
	 * @throws CardException 數據超長
	 */
	public static byte[] addPKCS1Padding(byte[] data, int modulusByteLength, boolean forSign) throws CardException {
		if (data == null) {
			throw new CardParameterException("addPKCS1Padding failure with data is null");
		}
		final int paddingLength = modulusByteLength - 3 - data.length;
		if (paddingLength < 8) {
			throw new CardParameterException("addPKCS1Padding failure with dataLength=" + data.length
					+ ", modulusByteLength=" + modulusByteLength);
		}
		byte[] block = new byte[modulusByteLength];
		block[1] = (byte) (forSign ? 0x01 : 0x02);
		if (forSign) {
			Arrays.fill(block, 2, 2 + paddingLength, (byte) 0xFF);
		} else {
			byte[] random = new byte[1];
			for (int i = 2; i < 2 + paddingLength; i++) {
				do {
					RANDOM.nextBytes(random);
				} while (random[0] == 0);
				block[i] = random[0];
			}
		}
		System.arraycopy(data, 0, block, 3 + paddingLength, data.length);
		return block;
	}

	/**
	 * 去除PKCS#1填充
	 *
	 * @param block k字節的填充塊
	 * @param modulusByteLength 模長字節數k
	 * @param forSign true: 類型1(驗簽)；false: 類型2(解密)
	 * @return 數據；驗簽時填充塊無效返回null
	 * @throws CardException 解密時填充塊無效
	 */
	public static byte[] delPKCS1Padding(byte[] block, int modulusByteLength, boolean forSign) throws CardException {
		boolean valid = block != null && block.length == modulusByteLength && modulusByteLength >= 11
				&& block[0] == 0x00 && block[1] == (forSign ? 0x01 : 0x02);
		int separator = -1;
		for (int i = 2; valid && i < block.length; i++) {
			if (block[i] == 0x00) {
				separator = i;
				break;
			}
			valid = !forSign || block[i] == (byte) 0xFF;
		}
		// PS至少8字節
		if (!valid || separator < 10) {
			if (forSign) {
				return null;
			}
			throw new CardException("delPKCS1Padding failure with invalid block type 2");
		}
		return Arrays.copyOfRange(block, separator + 1, block.length);
	}
}

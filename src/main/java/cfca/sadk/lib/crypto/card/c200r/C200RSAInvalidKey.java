/*
 * Singleton C200RSAKey for private keys that the card cannot use. It reports a soft key with index
 * and lengths all zero. It has no blob, so keyData always throws CardException and dumpPublicKey
 * returns only the class name.
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;

/**
 * <ul>
 * <li>無效的C200R RSA密鑰</li>
 * <li>描述：密碼卡不能使用的私鑰(非CRT或參數超長)，由軟實現處理</li>
 * </ul>
 */
final class C200RSAInvalidKey implements C200RSAKey {

	static final C200RSAInvalidKey INSTANCE = new C200RSAInvalidKey();

	private C200RSAInvalidKey() {
	}

	@Override
	public boolean isHardKey() {
		return false;
	}

	@Override
	public int getKeyIndex() {
		return 0;
	}

	@Override
	public int modulusBitsLength() {
		return 0;
	}

	@Override
	public int modulusByteLength() {
		return 0;
	}

	@Override
	public byte[] keyData() throws CardException {
		throw new CardException("C200RSAInvalidKey not support keyData()");
	}

	@Override
	public String dumpPublicKey() {
		return "C200RSAInvalidKey";
	}
}

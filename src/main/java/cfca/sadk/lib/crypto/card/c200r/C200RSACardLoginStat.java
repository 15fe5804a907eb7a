/*
 * Maps a login role to its status byte. The only role, OPERATOR, is 0x01.
 */
package cfca.sadk.lib.crypto.card.c200r;

/**
 * <ul>
 * <li>C200R證書卡登錄狀態(getLoginStatus返回的狀態字節)</li>
 * <li>描述：業務操作要求以操作員身份登錄</li>
 * </ul>
 */
enum C200RSACardLoginStat {

	/*
	 * 操作員
	 */
	OPERATOR((byte) 0x01);

	final byte status;

	C200RSACardLoginStat(byte status) {
		this.status = status;
	}
}

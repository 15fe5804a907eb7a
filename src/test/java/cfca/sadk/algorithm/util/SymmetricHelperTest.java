/*
 * Checks SymmetricHelper's encryption and decryption of byte arrays, streams and ASN.1-node file
 * regions for every algorithm in ALGS. Each case runs on the software path (flag false) and the
 * library path (flag true), and in two call forms: Mechanism plus key, and SymmetricParams. Every
 * input comes from a seeded Random, so key(a) and mechanism(a) rebuild the same key and IV that
 * params(a) holds. Because of that, both forms must produce identical ciphertext. Streams go
 * through temporary files from the TemporaryFolder rule.
 */
package cfca.sadk.algorithm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymmetricHelperTest {

	/** 算法类型, 密钥长度, IV长度(0: 无IV), 分组长度(RC4: 1) */
	private static final Object[][] ALGS = {
		{"DESede/CBC/PKCS7Padding", 24, 8, 8}, {"DESede/ECB/PKCS7Padding", 24, 0, 8},
		{"SM4/CBC/PKCS7Padding", 16, 16, 16}, {"SM4/ECB/PKCS7Padding", 16, 0, 16},
		{"AES/CBC/PKCS7Padding", 32, 16, 16}, {"AES/ECB/PKCS7Padding", 16, 0, 16},
		{"RC4", 16, 0, 1},
	};
	/** 算法库(JNI)支持的算法: nid 5, 33, 44, 923 */
	private static final String[] NATIVE = {"RC4", "DESede/ECB/PKCS7Padding", "DESede/CBC/PKCS7Padding", "SM4/CBC/PKCS7Padding"};
	/**
	 * Each test loops over both values: false takes the software path and true takes the library
	 * path.
	 */
	private static final boolean[] PATHS = {false, true};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Equal length and seed give equal bytes. This is how key(a) and params(a) both get the
	 * bytes(len, 1) key and share the bytes(len, 2) IV.
	 */
	private static byte[] bytes(int len, long seed) {
		byte[] b = new byte[len];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * A linear search over ALGS; a type with no entry throws, so a misspelt name in NATIVE fails
	 * loudly.
	 */
	private static Object[] alg(String type) {
		for (Object[] a : ALGS) {
			if (a[0].equals(type)) return a;
		}
		throw new IllegalArgumentException(type);
	}

	/**
	 * An IV length of 0 passes a null IV, which leaves the SymmetricParams Mechanism without a
	 * CBCParam. For SM4/CBC this gives a 16-byte key from seed 1 and a 16-byte IV from seed 2.
	 */
	private static SymmetricParams params(Object[] alg) {
		int ivLen = (Integer) alg[2];
		return new SymmetricParams((String) alg[0], bytes((Integer) alg[1], 1), ivLen == 0 ? null : bytes(ivLen, 2));
	}

	private static Mechanism mechanism(Object[] alg) {
		int ivLen = (Integer) alg[2];
		return new Mechanism((String) alg[0], ivLen == 0 ? null : new CBCParam(bytes(ivLen, 2)));
	}

	private static byte[] key(Object[] alg) {
		return bytes((Integer) alg[1], 1);
	}

	private File write(byte[] data) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	private interface StreamJob {
		boolean run(InputStream in, OutputStream out) throws Exception;
	}

	/** 文件流加解密: 从临时文件读入, 写到临时文件, 返回结果 */
	private byte[] viaFiles(byte[] data, StreamJob job) throws Exception {
		// The job must report true. The output file is read only after both streams have been
		// closed by try-with-resources.
		File out = tmp.newFile();
		try (InputStream in = new FileInputStream(write(data)); OutputStream os = new FileOutputStream(out)) {
			assertTrue(job.run(in, os));
		}
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void dataEncryptDecryptBothFormsBothPaths() throws Exception {
		// 1037 bytes is not a multiple of 8 or 16, so the last block is partial and padding is
		// exercised.
		byte[] plain = bytes(1000 + 37, 3);
		for (Object[] a : ALGS) {
			int blockSize = (Integer) a[3];
			for (boolean jni : PATHS) {
				String msg = a[0] + " jni=" + jni;
				SymmetricParams p = params(a);
				byte[] c = SymmetricHelper.dataEncrypt(jni, mechanism(a), key(a), plain);
				// Both call forms carry the same key and IV, so they must return the same
				// ciphertext.
				assertArrayEquals(msg, c, SymmetricHelper.dataEncrypt(jni, p, plain));
				// PKCS7 always adds 1 to blockSize bytes. For 16-byte blocks: 1037 / 16 = 64, so
				// (64 + 1) * 16 = 1040. For 8-byte blocks: 1037 / 8 = 129, so 130 * 8 = 1040. RC4
				// adds nothing, leaving 1037.
				int expected = blockSize == 1 ? plain.length : (plain.length / blockSize + 1) * blockSize;
				assertEquals(msg, expected, c.length);
				// This confirms the data was actually transformed, including for RC4, whose output
				// length equals the input length.
				assertFalse(msg, Arrays.equals(Arrays.copyOf(c, plain.length), plain));
				assertArrayEquals(msg, plain, SymmetricHelper.dataDecrypt(jni, mechanism(a), key(a), c));
				assertArrayEquals(msg, plain, SymmetricHelper.dataDecrypt(jni, p, c));
			}
		}
	}

	@Test
	public void nativePathGivesSoftwareBytes() throws Exception {
		// For each library-supported algorithm, the library path must match the software path byte
		// for byte. This holds for arrays and files, in both directions.
		byte[] plain = bytes(200000, 4);
		for (String type : NATIVE) {
			final SymmetricParams p = params(alg(type));
			byte[] soft = SymmetricHelper.dataEncrypt(false, p, plain);
			assertArrayEquals(type, soft, SymmetricHelper.dataEncrypt(true, p, plain));
			assertArrayEquals(type, soft, viaFiles(plain, (in, out) -> SymmetricHelper.fileEncrypt(true, p, in, out)));
			assertArrayEquals(type, plain, SymmetricHelper.dataDecrypt(true, p, soft));
			assertArrayEquals(type, plain, viaFiles(soft, (in, out) -> SymmetricHelper.fileDecrypt(true, p, in, out)));
		}
	}

	@Test
	public void fileEncryptDecryptStreamsBothFormsBothPaths() throws Exception {
		// 大于缓冲(64K)且为分组长度整数倍: 多次 process, 最后一块在 final 中输出
		byte[] plain = bytes(150000, 5);
		for (Object[] a : ALGS) {
			for (boolean jni : PATHS) {
				String msg = a[0] + " jni=" + jni;
				SymmetricParams p = params(a);
				Mechanism m = mechanism(a);
				byte[] k = key(a);
				byte[] c = viaFiles(plain, (in, out) -> SymmetricHelper.fileEncrypt(jni, m, k, in, out));
				// Stream encryption must equal one-shot array encryption of the same plaintext.
				assertArrayEquals(msg, SymmetricHelper.dataEncrypt(jni, p, plain), c);
				assertArrayEquals(msg, c, viaFiles(plain, (in, out) -> SymmetricHelper.fileEncrypt(jni, p, in, out)));
				assertArrayEquals(msg, plain, viaFiles(c, (in, out) -> SymmetricHelper.fileDecrypt(jni, m, k, in, out)));
				assertArrayEquals(msg, plain, viaFiles(c, (in, out) -> SymmetricHelper.fileDecrypt(jni, p, in, out)));
				// 分段流: available() 只给出第一段的长度, 仍须读到流结束
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				assertTrue(msg, SymmetricHelper.fileEncrypt(jni, p, twoParts(plain), out));
				assertArrayEquals(msg, c, out.toByteArray());
				// The buffer is cleared so it can hold the decryption output of the same split
				// stream.
				out.reset();
				assertTrue(msg, SymmetricHelper.fileDecrypt(jni, m, k, twoParts(c), out));
				assertArrayEquals(msg, plain, out.toByteArray());
			}
		}
	}

	/**
	 * The split point is fixed at 1000, so the data must be at least that long; both the plaintext
	 * and ciphertext here are larger.
	 */
	private static InputStream twoParts(byte[] data) {
		return new SequenceInputStream(new ByteArrayInputStream(data, 0, 1000), new ByteArrayInputStream(data, 1000, data.length - 1000));
	}

	@Test
	public void fileDecryptFromASN1Node() throws Exception {
		byte[] plain = bytes(70000 + 5, 6);
		// 分段长度不与分组对齐, 有一段大于缓冲(64K); 每段之前有 3 字节"头", 最后有 2 字节结尾
		int[] chunks = {1001, 7, 65536 + 3, 0};
		for (Object[] a : ALGS) {
			for (boolean jni : PATHS) {
				String msg = a[0] + " jni=" + jni;
				SymmetricParams p = params(a);
				byte[] c = SymmetricHelper.dataEncrypt(jni, p, plain);

				// The 11 bytes before and 5 bytes after the ciphertext must be skipped. The node
				// alone gives the range: the start is 11 and the length is c.length.
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				file.write(bytes(11, 7));
				ASN1Node single = new ASN1Node();
				single.valueStartPos = file.size();
				single.valueLength = c.length;
				file.write(c);
				file.write(bytes(5, 8));
				single.f = write(file.toByteArray());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				assertTrue(msg, SymmetricHelper.fileDecrypt(jni, p, single, out));
				assertArrayEquals(msg, plain, out.toByteArray());

				file.reset();
				ASN1Node parent = new ASN1Node();
				parent.childNodes = new ArrayList<>();
				// The first three lengths come from chunks, and the fourth chunk takes the rest,
				// so the trailing 0 is never used. For SM4, 70005 bytes pad to 70016. The first
				// three chunks take 1001 + 7 + 65539 = 66547, leaving 3469 for the last.
				for (int off = 0, i = 0; off < c.length; i++) {
					int len = (i < chunks.length - 1) ? chunks[i] : c.length - off;
					// Each chunk gets a 3-byte header seeded by its index; the chunk's start
					// position is recorded after the header.
					file.write(bytes(3, i));
					ASN1Node chunk = new ASN1Node();
					chunk.valueStartPos = file.size();
					chunk.valueLength = len;
					file.write(c, off, len);
					parent.childNodes.add(chunk);
					off += len;
				}
				// Two trailing zero bytes lie beyond every chunk and must not reach the output.
				file.write(new byte[2]);
				out.reset();
				// The parent node's f is left null. The chunk positions refer to the file opened
				// here as raf.
				try (RandomAccessFile raf = new RandomAccessFile(write(file.toByteArray()), "r")) {
					assertTrue(msg, SymmetricHelper.fileDecrypt(jni, p, parent, out, raf));
				}
				assertArrayEquals(msg, plain, out.toByteArray());
			}
		}
	}

	@Test
	public void errorPaths() throws Exception {
		final byte[] data = bytes(40, 9);
		Object[] sm4 = alg("SM4/CBC/PKCS7Padding");
		for (boolean jni : PATHS) {
			// On both paths, a missing mechanism or key must surface as PKIException, for arrays
			// as well as streams.
			assertThrows(PKIException.class, () -> SymmetricHelper.dataEncrypt(jni, null, key(sm4), data));
			assertThrows(PKIException.class, () -> SymmetricHelper.dataEncrypt(jni, mechanism(sm4), null, data));
			assertThrows(PKIException.class, () -> viaFiles(data, (in, out) -> SymmetricHelper.fileEncrypt(jni, null, key(sm4), in, out)));
			assertThrows(PKIException.class, () -> viaFiles(data, (in, out) -> SymmetricHelper.fileDecrypt(jni, mechanism(sm4), null, in, out)));
			// 不支持的算法
			assertThrows(PKIException.class, () -> SymmetricHelper.dataEncrypt(jni, new Mechanism("DES/ECB/PKCS7Padding"), new byte[8], data));
		}
		// 算法库路径的密钥/IV长度检查 (软件路径接受 16 字节 DESede 密钥与 5 字节 RC4 密钥)
		Object[][] wrong = {
			{"RC4", new byte[5], null},
			{"DESede/ECB/PKCS7Padding", new byte[16], null},
			{"DESede/CBC/PKCS7Padding", new byte[16], new byte[8]},
			{"DESede/CBC/PKCS7Padding", new byte[24], new byte[16]},
			{"SM4/CBC/PKCS7Padding", new byte[24], new byte[16]},
			{"SM4/CBC/PKCS7Padding", new byte[16], new byte[8]},
		};
		// Each wrong key or IV length must be rejected on the library path. DESede, for example,
		// is given a 16-byte key where 24 bytes are needed.
		for (Object[] w : wrong) {
			SymmetricParams p = new SymmetricParams((String) w[0], (byte[]) w[1], (byte[]) w[2]);
			assertThrows((String) w[0], PKIException.class, () -> SymmetricHelper.dataEncrypt(true, p, data));
		}
		// The first two wrong entries are retried on the software path. Success here just means no
		// exception is thrown.
		for (int i = 0; i < 2; i++) {
			SymmetricParams p = new SymmetricParams((String) wrong[i][0], (byte[]) wrong[i][1], null);
			SymmetricHelper.dataEncrypt(false, p, data);
		}
	}
}

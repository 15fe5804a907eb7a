/*
 * Computes a 32-byte digest over a byte range of a file, optionally preceded by the public key's
 * default Z value, and can copy the hashed bytes to a second file as it reads. The source is
 * opened with RandomAccessFile and positioned at startPos. The digest is chosen from the session,
 * native JNIDigest when it asks for native operation and SM3Digest otherwise. The range is then
 * fed in 64 KB chunks and finalised, and both files are closed in the finally block, where close
 * failures are only logged.
 */
package cfca.sadk.signature.sm2;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNIDigest;
import org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.system.logging.LoggerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.PublicKey;

/**
 * sm2 hash 散列工具类
 *
 */
public class SM2HashUtil {

  /**
   * sm2 hashFile
   *
   * @param ifZValue 为true时，先以公钥的默认Z值更新hash，否则为false
   * @param userId 用户ID
   * @param sourceFilePath 基于文件计算hash时，源文件地址
   * @param startPos 基于文件计算hash时，计算hash的起始地址
   * @param dataLength 要计算hash的文件数据长度
   * @param pubKey 公钥
   * @param generate_sourceFilePath 在对文件进行hash操作时候，同时写出所读数据的文件路径
   * @param session Session
   * @return Hash值
   * @throws PKIException PKIException
   */
  public static byte[] hashFile(boolean ifZValue, byte[] userId, String sourceFilePath, long startPos,
                                long dataLength, PublicKey pubKey, String generate_sourceFilePath, Session session)
      throws PKIException {

    if (sourceFilePath == null) {
      throw new PKIException("SM2HashUtil@HashUtil failed: required sourceFilePath not null");
    }

    RandomAccessFile fileReader = null;
    FileOutputStream fileWriter = null;
    try {
      File sourceFile = new File(sourceFilePath);
      // Missing paths and directories are rejected before opening, so the caller gets a
      // PKIException naming the absolute path rather than a bare FileNotFoundException.
      if (!sourceFile.exists()) {
        throw new PKIException("SM2HashUtil@HashUtil failed: sourceFilePath not exists-->" + sourceFile.getAbsolutePath());
      }
      if (!sourceFile.isFile()) {
        throw new PKIException("SM2HashUtil@HashUtil failed: sourceFilePath not file-->" + sourceFile.getAbsolutePath());
      }
      try {
        fileReader = new RandomAccessFile(sourceFile, "r");
      } catch (FileNotFoundException e) {
        throw new PKIException("SM2HashUtil@HashUtil fileReader failed: " + sourceFile.getAbsolutePath(), e);
      }


      // The copy file is optional: a null or blank path skips writing, and an existing file at
      // that path is overwritten.
      if (generate_sourceFilePath != null && !generate_sourceFilePath.trim().equals("")) {
        try {
          File generateFile = new File(generate_sourceFilePath);
          fileWriter = new FileOutputStream(generateFile);
        } catch (FileNotFoundException e) {
          throw new PKIException("SM2HashUtil@HashUtil fileWriter failed: " + generate_sourceFilePath, e);
        }
      }

      try {
        fileReader.seek(startPos);
      } catch (IOException e) {
        throw new PKIException("SM2HashUtil@HashUtil fileReader seek failed: " + sourceFile.getAbsolutePath(), e);
      }


      // A null session means the Java SM3Digest is used.
      boolean jniFlag = session != null && session.useJniNativeOperation();
      Digest hash = null;
      if (jniFlag) {
        hash = new JNIDigest(922);
      } else {
        hash = new SM3Digest();
      }
      //是否计算Z
      if (ifZValue) {
        // The Z value is hashed before any file data, only the default Z of a GMTKey is used, and
        // it is not written to the copy file.
        if (pubKey == null) {
          throw new PKIException("SM2HashUtil@hashFile failed: required pubKey not null");
        }
        if (!(pubKey instanceof GMTKey)) {
          throw new PKIException("SM2HashUtil@hashFile failed: required SM2Key");
        }
        byte[] z = ((GMTKey) pubKey).getDefaultZ();
        hash.update(z, 0, z.length);
      }

      try {
        // 从文件中分段读取数据，分段更新hash值
        final int bufferSize = 1024 * 64;
        byte[] buffer = new byte[bufferSize];
        int readLength;
        long readTotalLength = 0;
        // Ranges larger than one buffer are read in a loop that stops exactly at dataLength: with
        // dataLength 100000, the first read adds 65536 bytes, and the second read fills the buffer
        // but only its first 34464 bytes are used.
        if (dataLength > bufferSize) {
          while ((readLength = fileReader.read(buffer)) > 0) {
            if (readTotalLength >= dataLength) {
              break;
            }
            if (readTotalLength + readLength <= dataLength) {
              hash.update(buffer, 0, readLength);

              if (fileWriter != null) {
                fileWriter.write(buffer, 0, readLength);
              }

              readTotalLength += readLength;
            } else {
              // 剩余数据不足一个缓冲区长度，则读取剩余的数据
              int leftLength = (int) (dataLength - readTotalLength);
              hash.update(buffer, 0, leftLength);

              if (fileWriter != null) {
                fileWriter.write(buffer, 0, leftLength);
              }

              readTotalLength += leftLength;
              break;
            }
          }
        } else {
          // Ranges of at most 64 KB are read with a single read call into a buffer of exactly
          // dataLength bytes.
          buffer = new byte[(int) dataLength];
          readLength = fileReader.read(buffer);
          hash.update(buffer, 0, readLength);

          if (fileWriter != null) {
            fileWriter.write(buffer, 0, readLength);
          }

          readTotalLength += readLength;
        }
        // A short read, such as a range running past the end of the file, leaves readTotalLength
        // below dataLength and fails here instead of returning a digest of partial data.
        if (readTotalLength != dataLength) {
          throw new PKIException(String.format("SM2HashUtil@hashFile failed: readTotalLength(%s)!=dataLength(%s)", readTotalLength, dataLength));
        }

      } catch (IOException e) {
        throw new PKIException("SM2HashUtil@HashUtil fileReader/fileWriter failed", e);
      } catch (Exception e) {
        throw new PKIException("SM2HashUtil@HashUtil fileReader/fileWriter failed", e);
      }

      try {
        // doFinal writes the finished digest into a 32-byte array, which is the value returned.
        byte[] hashData = new byte[32];
        hash.doFinal(hashData, 0);
        return hashData;
      } catch (Exception e) {
        throw new PKIException("SM2HashUtil@HashUtil hash failed", e);
      }

    } finally {
      if (fileReader != null) {
        try {
          fileReader.close();
        } catch (Exception e) {
          LoggerManager.exceptionLogger.error("SM2HashUtil@HashUtil failed when closed fileReader", e);
        }
      }

      if (fileWriter != null) {
        try {
          fileWriter.close();
        } catch (Exception e) {
          LoggerManager.exceptionLogger.error("SM2HashUtil@HashUtil failed when closed fileWriter", e);
        }
      }
    }
  }

}

package cfca.sadk.asn1.parser;

import java.io.File;
import java.util.List;

/**
 * 文件中的ASN.1节点: 记录值内容在文件中的位置与长度;
 * 构造类型的值由若干子节点(分段)依次组成
 */
public class ASN1Node {

    /** 节点所在文件 */
    public File f;
    /** 值内容在文件中的起始位置 */
    public long valueStartPos;
    /** 值内容的长度 */
    public long valueLength;
    /** 子节点(分段), 按顺序 */
    public List<ASN1Node> childNodes;
}

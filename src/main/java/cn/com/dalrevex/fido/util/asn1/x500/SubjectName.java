package cn.com.dalrevex.fido.util.asn1.x500;

/**
 * 证书主题名称，同 {@link DistinguishedName}
 */
public class SubjectName extends DistinguishedName {
    public SubjectName(String name) {
        super(name);
    }
}

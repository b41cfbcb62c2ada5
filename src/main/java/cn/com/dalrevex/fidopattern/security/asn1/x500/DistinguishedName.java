package cn.com.dalrevex.fidopattern.security.asn1.x500;

/**
 * X.500 名称，同 {@link cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName}
 */
public class DistinguishedName extends cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName {
    public DistinguishedName(String name) {
        super(name);
    }
}

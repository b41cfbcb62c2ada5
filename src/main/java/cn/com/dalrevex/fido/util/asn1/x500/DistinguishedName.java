package cn.com.dalrevex.fido.util.asn1.x500;

import javax.security.auth.x500.X500Principal;

/**
 * X.500 名称（如 "CN=张三,O=cfca,OU=cfca,C=CN"），DER 编码
 */
public class DistinguishedName {
    private final X500Principal principal;

    public DistinguishedName(String name) {
        principal = new X500Principal(name);
    }

    public byte[] getEncoded() {
        return principal.getEncoded();
    }

    @Override
    public String toString() {
        return principal.getName();
    }
}

// Stand-in for Play services' list of Google signing certificates (obfuscated name): no certificates are known here.
package common.availability;

public final class m_2 {
    public static final CertificateData[] a = new CertificateData[0];
}

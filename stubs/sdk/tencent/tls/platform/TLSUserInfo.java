// Stand-in for Tencent TLS login SDK (tencent.tls, not served): a registered account.
package tencent.tls.platform;

public class TLSUserInfo {
	public String identifier;

	public TLSUserInfo(String identifier) {
		this.identifier = identifier;
	}
}

// Stand-in for Tencent TLS login SDK (tencent.tls, not served): outcome of registering a string account, on the main thread.
package tencent.tls.platform;

public interface TLSStrAccRegListener {
	void OnStrAccRegSuccess(TLSUserInfo userInfo);

	void OnStrAccRegFail(TLSErrInfo errInfo);

	void OnStrAccRegTimeout(TLSErrInfo errInfo);
}

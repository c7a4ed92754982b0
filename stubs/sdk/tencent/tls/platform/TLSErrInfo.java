// Stand-in for Tencent TLS login SDK (tencent.tls, not served): an error of the login service.
package tencent.tls.platform;

public class TLSErrInfo {
	public int ErrCode;
	public String Title = "", Msg;

	public TLSErrInfo(int errCode, String msg) {
		ErrCode = errCode;
		Msg = msg;
	}
}

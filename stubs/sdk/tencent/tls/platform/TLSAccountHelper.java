// Stand-in for Tencent TLS login SDK (tencent.tls, not served): the login service's string accounts, kept in memory for the process.
package tencent.tls.platform;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TLSAccountHelper {
	private static final TLSAccountHelper INSTANCE = new TLSAccountHelper();
	private final Map<String, String> passwords = new HashMap<>();

	public static TLSAccountHelper getInstance() {
		return INSTANCE;
	}

	/** Registers account with password; 0 when the request was accepted. */
	public synchronized int TLSStrAccReg(final String account, String password, final TLSStrAccRegListener l) {
		final boolean ok = account != null && !account.isEmpty() && password != null && !passwords.containsKey(account);
		if (ok) {
			passwords.put(account, password);
		}
		// This stub never calls OnStrAccRegTimeout, which the TLS SDK uses when its server does
		// not answer.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					l.OnStrAccRegSuccess(new TLSUserInfo(account));
				} else {
					l.OnStrAccRegFail(new TLSErrInfo(1, "帐号已存在或无效"));
				}
			}
		});
		return 0;
	}
}

package net.taldatec.wet.zenitour.institution;

import static net.taldatec.wet.zenitour.TestSupport.newPhone;
import static net.taldatec.wet.zenitour.TestSupport.post;

import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import java.util.ArrayList;
import java.util.List;

/** Calls to the stand-in and reading the lists, for the institution tests. */
final class Institutions {

	private Institutions() {
	}

	/** Registers a new account (it follows nothing) and logs in with it, setting CommonData.user. */
	static User newUser() throws Exception {
		String phone = newPhone();
		post("/api/user/get/register/code", "mobile", phone);
		// Uses the code last sent to this phone, as the server records it, so registering needs no
		// message to be read.
		post("/api/user/register/code", "mobile", phone, "password", "123456", "code", TestSupport.SERVER.lastCode(phone));
		// Logs in with the password used at registration. The parsed user becomes the logged-in
		// user the app code sees.
		CommonData.user = HttpTool.getReponseBean(post("/api/login/user", "account", phone, "password", "123456"), User.class);
		return CommonData.user;
	}

	/** The names a list shows, between its empty-notice header and its footer. */
	static List<String> names(ListView lv) {
		List<String> names = new ArrayList<>();
		// Header and footer rows are skipped, so a list with only its empty-notice header gives an
		// empty result.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}
}

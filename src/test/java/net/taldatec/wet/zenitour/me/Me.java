package net.taldatec.wet.zenitour.me;

import static net.taldatec.wet.zenitour.TestSupport.post;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Accounts on the stand-in and small moves on the screens, for the Me tests. */
final class Me {

	/**
	 * Static helpers only.
	 */
	private Me() {
	}

	/** Registers a new account with the SMS code the stand-in sent. */
	static String register(String phone, String pwd) throws Exception {
		// The code must be requested first; lastCode has nothing for a phone before that.
		post("/api/user/get/register/code", "mobile", phone);
		post("/api/user/register/code", "mobile", phone, "password", pwd, "code", TestSupport.SERVER.lastCode(phone));
		// The phone is returned so the call can feed login directly.
		return phone;
	}

	/** Logs in as the app does and sets CommonData.user. */
	static User login(String phone, String pwd) throws Exception {
		// Replaces any earlier user; tests switch accounts by calling this again.
		CommonData.user = HttpTool.getReponseBean(post("/api/login/user", "account", phone, "password", pwd), User.class);
		return CommonData.user;
	}

	/** Orders a product with a deposit, paid by Alipay, with this contact phone; answers the stored order. */
	static JSONObject newOrder(String phone) throws Exception {
		// Only the first 100 activities are searched.
		JSONArray activities = post("/api/activity/front/select", "pageSize", 100, "pageNo", 1).getJSONObject("result").getJSONArray("list");
		for (int i = 0; i < activities.length(); i++) {
			JSONArray products = activities.getJSONObject(i).getJSONArray("product");
			for (int j = 0; j < products.length(); j++) {
				JSONObject p = products.getJSONObject(j);
				// On sale, in stock, and with a deposit. A missing status reads as 0 and a missing
				// earnestCost as "0", so the first counts and the second doesn't.
				if (p.optInt("status") == 0 && p.optInt("surplusNum") > 0 && Double.parseDouble(p.optString("earnestCost", "0")) > 0) {
					// productNum is never below 1: minBuyNum 3 gives "3", while 0 or missing gives
					// "1".
					return post("/api/order/front/save", "activityId", activities.getJSONObject(i).getString("_id"), "product", p.getString("_id"),
							"name", "小明妈妈", "mobile", phone, "remark", "", "payType", "1",
							"productNum", String.valueOf(Math.max(1, p.optInt("minBuyNum", 1)))).getJSONObject("result");
				}
			}
		}
		// Fails the test rather than returning null.
		throw new AssertionError("no product with a deposit on sale");
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs the activity through create, start and resume; a null intent gets a default
		// one.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity the given one asked for last (by startActivity or ForResult). */
	static <T extends Activity> T startNext(Activity from, Class<T> cls) throws Exception {
		// The start may come from an asynchronous callback, so this polls for it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// This takes the intent off the queue, so the next call sees the start after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A different activity means the flow went somewhere unexpected.
		if (!cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return start(cls, intent);
	}

	/** Hands the finished activity's result to the one that started it. */
	static void returnResult(Activity finished, Activity to, int requestCode) {
		// Robolectric matches this against the intent the activity was started for result with.
		// The request code comes from that match, so an intent naming the same class is enough.
		Intent asked = new Intent(to, finished.getClass());
		shadowOf(to).receiveResult(asked, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	/** Fills EditDialog's field and confirms. */
	static void edit(Dialog dialog, String text) {
		((TextView) dialog.findViewById(R.id.dialog_edit_et)).setText(text);
		// The dialog applies the text only on confirm.
		dialog.findViewById(R.id.dialog_edit_confirm).performClick();
	}

	/** Taps the row of SingleChoiceDialog and confirms. */
	static void choose(Dialog dialog, int index) {
		ListView list = (ListView) dialog.findViewById(R.id.dialog_singlechoice_lv);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Row positions in the adapter count the headers, so the index is shifted past them.
		adapter.getView(index + adapter.getHeadersCount(), null, list).performClick();
		dialog.findViewById(R.id.dialog_singlechoice_confirm).performClick();
	}
}

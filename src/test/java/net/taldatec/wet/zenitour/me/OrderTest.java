/*
 * Tests the order screens on an order placed fresh before each test. anOrder registers and logs in
 * a new phone and calls Me.newOrder, whose returned JSON, with activityId and product as nested
 * objects, is what the screens are compared against. MyOrderActivity is checked for its row, for
 * opening the detail, and for a search that empties it. OrderDetailActivity is started with only
 * the order's _id and still has to show the stored fields.
 */
package net.taldatec.wet.zenitour.me;

import static net.taldatec.wet.zenitour.TestSupport.newPhone;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static net.taldatec.wet.zenitour.me.Me.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.Order;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.me.MyOrderActivity;
import net.taldatec.wet.zenitour.ui.me.OrderDetailActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Backend;

/** Orders: the list in MyOrderActivity with its search, and OrderDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	private static final Backend SERVER = TestSupport.SERVER;

	/**
	 * Both are set in anOrder before each test; order is the saved order as the save call returned
	 * it.
	 */
	private String phone;
	private JSONObject order;

	@Before
	public void anOrder() throws Exception {
		phone = register(newPhone(), "abc123");
		login(phone, "abc123");
		order = newOrder(phone);
	}

	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void theOrderShowsInTheListOpensAndIsHiddenBySearchingAnotherPhone() throws Exception {
		MyOrderActivity orders = start(MyOrderActivity.class, null);
		ListView list = (ListView) orders.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);   // the empty-view header and the order
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(order.getJSONObject("activityId").getString("name"), text(row, R.id.name));
		assertEquals("待付款", text(row, R.id.status));

		row.performClick();
		OrderDetailActivity detail = startNext(orders, OrderDetailActivity.class);
		// The row click passes the whole Order bean as a Serializable extra; only its _id is
		// compared with the stored order.
		assertEquals(order.getString("_id"), ((Order) detail.getIntent().getSerializableExtra("order"))._id);

		EditText search = (EditText) orders.findViewById(R.id.search_et);
		// Searching a different number through the IME search action leaves only the header row,
		// and the empty view becomes visible.
		search.setText("13000000000");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, orders.findViewById(R.id.empty_content).getVisibility());
	}

	@Test
	public void theDetailShowsTheStoredOrder() throws Exception {
		// Only _id is set on the bean, so every other field the detail shows has to come from its
		// own request.
		Order bean = new Order();
		bean._id = order.getString("_id");
		OrderDetailActivity detail = start(OrderDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order", bean));
		// orderCode appearing marks the end of the detail request; the other fields are read only
		// after it.
		waitFor(() -> order.getString("orderCode").equals(text(detail, R.id.order_num)));
		assertEquals(order.getJSONObject("activityId").getString("name"), text(detail, R.id.name));
		assertEquals("待付款", text(detail, R.id.status));
		assertEquals(phone, text(detail, R.id.phone));
		// The amount is the product's earnestCost with a ¥ prefix, matching newOrder's choice of a
		// product with a deposit above zero.
		assertEquals("¥" + order.getJSONObject("product").getString("earnestCost"), text(detail, R.id.money));
		// With the payType that newOrder sends, pay_zfb is shown and pay_wx is hidden.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.pay_zfb).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.pay_wx).getVisibility());
	}
}

/*
 * Checks EnrollDialog's quantity stepper and confirm button against each product's minimum,
 * per-person limit and stock. The products are built in memory, so no server is involved. show
 * wraps the given products in an ActivityBean, opens the dialog, and stores what the confirm
 * listener receives in chosen and chosenNum.
 */
package net.taldatec.wet.zenitour.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.ui.explore.EnrollDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** 报名弹窗: 商品和数量, 数量受最少购买数、每人限购和库存限制 */
@RunWith(RobolectricTestRunner.class)
public class EnrollDialogTest {

	private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
	private ActivityBean.ProductBean chosen;
	private int chosenNum;

	/**
	 * Builds a product for these tests. They pass -1 for maxBuyer or surplusNum where they mean no
	 * limit. explain is set to the id so rows can be told apart.
	 */
	private static ActivityBean.ProductBean product(String id, int minBuyNum, int maxBuyer, int surplusNum) {
		ActivityBean.ProductBean p = new ActivityBean.ProductBean();
		p._id = id;
		p.explain = id;
		p.activityCost = "100";
		p.earnestCost = "50";
		p.minBuyNum = minBuyNum;
		p.maxBuyer = maxBuyer;
		p.surplusNum = surplusNum;
		return p;
	}

	private EnrollDialog show(ActivityBean.ProductBean... products) {
		ActivityBean bean = new ActivityBean();
		bean.name = "亲子农场";
		bean.product = new ArrayList<>();
		for (ActivityBean.ProductBean p : products) {
			bean.product.add(p);
		}
		EnrollDialog dialog = new EnrollDialog(activity, bean, new EnrollDialog.CheckListener() {
			@Override
			public void onConfirm(ActivityBean.ProductBean product, int num) {
				chosen = product;
				chosenNum = num;
			}
		});
		dialog.show();
		return dialog;
	}

	private static String num(EnrollDialog d) {
		return ((TextView) d.findViewById(R.id.num)).getText().toString();
	}

	@Test
	public void quantityStaysWithinMinimumLimitAndStockOfTheChosenProduct() {
		// 第一个: 至少2份, 每人限3份, 库存充足; 第二个: 不限购, 只剩4份
		EnrollDialog d = show(product("a", 2, 3, -1), product("b", 0, -1, 4));
		// The first product is preselected and starts at its minimum of 2. Minus cannot go below
		// it, and five taps on add stop at the per-person limit of 3.
		assertEquals("2", num(d));
		d.findViewById(R.id.num_minus).performClick();
		assertEquals("2", num(d));
		for (int i = 0; i < 5; i++) {
			d.findViewById(R.id.num_add).performClick();
		}
		assertEquals("3", num(d));

		ListView lv = (ListView) d.findViewById(R.id.dialog_lv);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.item_main).performClick();
		// Choosing product b restarts the count: b's minimum is 0, yet the count shows 1. Nine
		// taps on add then stop at its stock of 4, which is what confirm hands back.
		assertEquals("1", num(d));
		for (int i = 0; i < 9; i++) {
			d.findViewById(R.id.num_add).performClick();
		}
		assertEquals("4", num(d));
		d.findViewById(R.id.confirm).performClick();
		assertEquals("b", chosen._id);
		assertEquals(4, chosenNum);
	}

	@Test
	public void soldOutProductCannotBeConfirmed() {
		EnrollDialog d = show(product("a", 1, -1, 0));
		// With stock 0 the count shows 0 even though the minimum is 1, and confirm is disabled.
		assertEquals("0", num(d));
		assertFalse(d.findViewById(R.id.confirm).isEnabled());
	}

	@Test
	public void productWhoseMinimumIsAboveWhatMayBeBoughtCannotBeConfirmed() {
		// 至少3份但每人限2份; 至少2份但只剩1份
		EnrollDialog d = show(product("a", 3, 2, -1), product("b", 2, -1, 1));
		// Confirm stays disabled for both selections: product a needs 3 but allows only 2 per
		// person, and product b needs 2 with only 1 left.
		assertFalse(d.findViewById(R.id.confirm).isEnabled());
		ListView lv = (ListView) d.findViewById(R.id.dialog_lv);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.item_main).performClick();
		assertFalse(d.findViewById(R.id.confirm).isEnabled());
	}

	@Test
	public void activityWithoutProductsShowsAnEmptyList() {
		ActivityBean bean = new ActivityBean();
		bean.name = "亲子农场";
		// The listener is null and product is never set. The dialog must still open, showing an
		// empty list.
		EnrollDialog d = new EnrollDialog(activity, bean, null);
		d.show();
		assertEquals(0, ((ListView) d.findViewById(R.id.dialog_lv)).getAdapter().getCount());
	}
}

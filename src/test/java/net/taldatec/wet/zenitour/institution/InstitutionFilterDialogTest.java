/*
 * Robolectric test of InstitutionFilterDialog's address, type and sort grids. It sets the location
 * property, shows the dialog and waits for the address grid to hold three options. It then picks
 * "同城" and checks that some type options become disabled while others stay enabled. Finally it
 * picks the "离我最近" sort, confirms, and checks both the five selections passed to the
 * FilterListener and that the dialog closed.
 */
package net.taldatec.wet.zenitour.institution;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.GridView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.ui.explore.InstitutionFilterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Backend;

/** 机构筛选: 选项按定位城市来自服务器, 选了同城后当地没有的类型变灰, 确定交回所选 */
@RunWith(RobolectricTestRunner.class)
public class InstitutionFilterDialogTest {

	private static final Backend SERVER = TestSupport.SERVER;

	/**
	 * Holds the listener's arguments in its order: type, subject, age, address, sort. It stays
	 * null until confirm is tapped.
	 */
	private SimpleBean[] chosen;

	@After
	public void forgetLocation() {
		// Clearing in @After also runs when a test fails, so the city never carries over into
		// another test.
		System.clearProperty("zenitour.location");
	}

	/**
	 * Finds an option by its label by asking the grid's adapter for a new view of each position
	 * and reading its item_rb CheckBox, so the grid need not be laid out. It throws AssertionError
	 * naming the option when no label matches, and InstitutionListTest reuses it.
	 */
	static CheckBox cell(InstitutionFilterDialog d, int gridId, String name) {
		GridView grid = (GridView) d.findViewById(gridId);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			CheckBox cb = (CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_rb);
			if (name.equals(cb.getText().toString())) {
				return cb;
			}
		}
		throw new AssertionError("no option " + name);
	}

	@Test
	public void sameCityGreysTypesNotOfferedWhereTheUserIs() throws Exception {
		System.setProperty("zenitour.location", "深圳市,22.54,113.95");
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		final InstitutionFilterDialog d = new InstitutionFilterDialog(activity);
		d.setFilterListener(new InstitutionFilterDialog.FilterListener() {
			@Override
			public void onConfirm(SimpleBean type, SimpleBean subject, SimpleBean age, SimpleBean address, SimpleBean sort) {
				chosen = new SimpleBean[]{type, subject, age, address, sort};
			}
		});
		d.show();
		final GridView regions = (GridView) d.findViewById(R.id.filter_address_gv);
		// The address options fill in after show(), so the test polls before reading any grid.
		waitFor(() -> regions.getAdapter().getCount() == 3);
		assertTrue(cell(d, R.id.filter_type_gv, "语言").isEnabled());

		cell(d, R.id.filter_address_gv, "同城").performClick();
		// The cell is looked up again on each poll because every getView call builds a new view,
		// and the disabling comes after the click.
		waitFor(() -> !cell(d, R.id.filter_type_gv, "语言").isEnabled());
		assertTrue(cell(d, R.id.filter_type_gv, "体育").isEnabled());
		assertTrue(cell(d, R.id.filter_type_gv, "艺术").isEnabled());
		assertFalse(cell(d, R.id.filter_type_gv, "科学").isEnabled());
		cell(d, R.id.filter_sort_gv, "离我最近").performClick();

		d.findViewById(R.id.confirm).performClick();
		// A null type means no type was picked. Index 3 is the address and 4 the sort, whose ids
		// are "1" and "2".
		assertNull(chosen[0]);
		assertEquals("1", chosen[3].id);
		assertEquals("2", chosen[4].id);
		assertFalse(d.isShowing());
	}
}

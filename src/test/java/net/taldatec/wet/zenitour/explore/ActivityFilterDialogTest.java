/*
 * Drives the activity filter dialog against the stub backend. The test opens the dialog and waits
 * for the type grid to be filled from the server. It then checks one subject cell and the sort
 * grid size, picks a type, and checks what the confirm listener receives. The static cell helper
 * is also used by ExploreTest, which opens the same dialog from the explore page.
 */
package net.taldatec.wet.zenitour.explore;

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
import net.taldatec.wet.zenitour.ui.explore.ActivityFilterDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Backend;

/** 活动筛选: 选项来自服务器, 选了一项后不再有结果的选项变灰, 确定交回所选 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFilterDialogTest {

	private static final Backend SERVER = TestSupport.SERVER;

	private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
	private SimpleBean[] chosen;

	/**
	 * Returns the CheckBox whose label equals name. Each position gets a fresh view from the
	 * grid's adapter, not from the grid's children. If no label matches, the test fails with the
	 * missing option's name.
	 */
	static CheckBox cell(ActivityFilterDialog d, int gridId, String name) {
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
	public void choosingATypeGreysSubjectsWithoutActivitiesAndConfirmHandsItBack() throws Exception {
		// chosen is written only by the listener, so it stays null until confirm is tapped.
		final ActivityFilterDialog d = new ActivityFilterDialog(activity);
		d.setFilterListener(new ActivityFilterDialog.FilterListener() {
			@Override
			public void onConfirm(SimpleBean type, SimpleBean subject, SimpleBean age, SimpleBean address, SimpleBean sortType, SimpleBean actionTime) {
				chosen = new SimpleBean[]{type, subject, age, address, sortType, actionTime};
			}
		});
		d.show();
		final GridView types = (GridView) d.findViewById(R.id.filter_type_gv);
		// The type options arrive from the server asynchronously, so the test waits for all six
		// seeded types before looking up any cell.
		waitFor(() -> types.getAdapter().getCount() == 6);
		assertTrue(cell(d, R.id.filter_subject_gv, "绘画").isEnabled());
		assertEquals(3, ((GridView) d.findViewById(R.id.filter_sort_gv)).getAdapter().getCount());

		cell(d, R.id.filter_type_gv, "体育").performClick();
		// Picking a type refreshes which subjects are enabled after another asynchronous step, so
		// the greyed state is polled for, not asserted at once.
		waitFor(() -> !cell(d, R.id.filter_subject_gv, "绘画").isEnabled());
		assertTrue(cell(d, R.id.filter_subject_gv, "游泳").isEnabled());
		assertTrue(cell(d, R.id.filter_type_gv, "体育").isChecked());

		d.findViewById(R.id.confirm).performClick();
		// The listener gets the choices in parameter order. Only a type was picked, so index 0
		// holds the seeded type with id "3" and the subject stays null.
		assertEquals("3", chosen[0].id);
		assertNull(chosen[1]);
		assertFalse(d.isShowing());
	}
}

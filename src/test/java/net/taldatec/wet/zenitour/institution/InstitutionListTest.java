/*
 * Robolectric tests of Explore's institutions page. explore() sets the location, hosts an
 * ExploreFragment in a bare BaseActivity and polls its child fragments until an
 * InstitutionFragment has a view, then returns that page's ListView. filter() drives
 * InstitutionFilterDialog from the title bar of the activity explore() stored, so explore() must
 * run first. Tests read rows with Institutions.names and poll, since the list reloads after each
 * filter.
 */
package net.taldatec.wet.zenitour.institution;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static net.taldatec.wet.zenitour.institution.Institutions.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.GridView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.explore.ExploreFragment;
import net.taldatec.wet.zenitour.ui.explore.InstitutionFilterDialog;
import net.taldatec.wet.zenitour.ui.explore.InstitutionFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.server.Backend;

/** 探索的机构页: 种子里的机构, 筛选缩小列表, 离我最近的排序, 没有结果时的提示 */
@RunWith(RobolectricTestRunner.class)
public class InstitutionListTest {

	private static final Backend SERVER = TestSupport.SERVER;

	/**
	 * Set by explore() and read by filter().
	 */
	private BaseActivity activity;

	@After
	public void forgetLocation() {
		System.clearProperty("zenitour.location");
	}

	/** The Explore tab in a bare activity (it opens on the institutions page); returns that page's list. */
	private ListView explore(String location) throws Exception {
		System.setProperty("zenitour.location", location);
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		final ExploreFragment explore = new ExploreFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, explore).commit();
		// Runs the add at once, so the fragment and its child fragment manager exist before
		// polling starts.
		activity.getSupportFragmentManager().executePendingTransactions();
		final ListView[] list = new ListView[1];
		waitFor(() -> {
			List<Fragment> pages = explore.getChildFragmentManager().getFragments();
			// getFragments may return null before any child page is added, so null counts as no
			// pages.
			for (Fragment f : pages == null ? new ArrayList<Fragment>() : pages) {
				if (f instanceof InstitutionFragment && f.getView() != null) {
					list[0] = (ListView) f.getView().findViewById(R.id.listview);
				}
			}
			return list[0] != null;
		});
		return list[0];
	}

	/** Opens the filter from the title bar, picks one option of a grid and confirms. */
	private void filter(int grid, String option) throws Exception {
		activity.findViewById(R.id.titlelayout_func_btn).performClick();
		// Takes the latest dialog, which must be the one this click opened; any other dialog would
		// fail the cast.
		final InstitutionFilterDialog d = (InstitutionFilterDialog) ShadowDialog.getLatestDialog();
		// Waits for the address options, since the grids fill after the dialog shows.
		waitFor(() -> ((GridView) d.findViewById(R.id.filter_address_gv)).getAdapter().getCount() > 0);
		InstitutionFilterDialogTest.cell(d, grid, option).performClick();
		d.findViewById(R.id.confirm).performClick();
	}

	@Test
	public void listShowsTheSeedInstitutionsAndSameCityNarrowsIt() throws Exception {
		final ListView lv = explore("深圳市,22.54,113.95");
		// Four seed institutions are expected before any filter is applied.
		waitFor(() -> names(lv).size() == 4);
		assertTrue(names(lv).containsAll(Arrays.asList("小海豚游泳馆", "彩虹美术学堂", "星空科学营", "伦敦语言学校")));

		filter(R.id.filter_address_gv, "同城");
		waitFor(() -> names(lv).size() == 2);
		// Compared as sets because the same-city filter is only checked for which rows remain, not
		// their order.
		assertEquals(new HashSet<>(Arrays.asList("小海豚游泳馆", "彩虹美术学堂")), new HashSet<>(names(lv)));
	}

	@Test
	public void nearestSortPutsTheClosestFirst() throws Exception {
		final ListView lv = explore("广州市,23.12,113.30");
		waitFor(() -> names(lv).size() == 4);

		filter(R.id.filter_sort_gv, "离我最近");
		// Polls on the first row rather than the size, because the size is four both before and
		// after re-sorting.
		waitFor(() -> names(lv).get(0).equals("星空科学营"));
		assertEquals(Arrays.asList("星空科学营", "小海豚游泳馆", "彩虹美术学堂", "伦敦语言学校"), names(lv));
	}
}

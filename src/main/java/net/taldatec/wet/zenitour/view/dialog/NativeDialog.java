/*
 * Builds a chooser of navigation apps for driving from one point to another. In China mode, each
 * of the three map apps is added only if its package is installed, with a deep-link URI that
 * carries both coordinates and the destination name. Otherwise a single web directions intent is
 * offered. Labels and intents sit in two parallel lists, so the item clicked in the dialog picks
 * the intent at the same index.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地图应用导航: 国内用百度/高德/腾讯地图, 国外用谷歌地图
 */
public class NativeDialog {

	public static void showDialog(final Context context, Location from, Location to, boolean isChina, String name, String address) {
		final List<String> names = new ArrayList<>();
		final List<Intent> intents = new ArrayList<>();
		// The destination name is URL-encoded, with null treated as "".
		String dest = Uri.encode(name == null ? "" : name);
		if (isChina) {
			add(context, names, intents, "百度地图", "com.baidu.BaiduMap", "baidumap://map/direction?origin=latlng:" + from.latitude + "," + from.longitude
					+ "|name:我的位置&destination=latlng:" + to.latitude + "," + to.longitude + "|name:" + dest + "&mode=driving");
			add(context, names, intents, "高德地图", "com.autonavi.minimap", "amapuri://route/plan/?slat=" + from.latitude + "&slon=" + from.longitude
					+ "&sname=我的位置&dlat=" + to.latitude + "&dlon=" + to.longitude + "&dname=" + dest + "&dev=0&t=0");
			add(context, names, intents, "腾讯地图", "com.tencent.map", "qqmap://map/routeplan?type=drive&from=我的位置&fromcoord=" + from.latitude + ","
					+ from.longitude + "&to=" + dest + "&tocoord=" + to.latitude + "," + to.longitude);
		} else { // 谷歌地图, 未安装时用浏览器打开
			// Outside China there is no package check. The intent has no package set, so any app
			// or browser that handles the link can open it.
			names.add("谷歌地图");
			intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + from.latitude + ","
					+ from.longitude + "&destination=" + to.latitude + "," + to.longitude)));
		}
		// This happens only in China mode, when none of the three packages is installed.
		if (names.isEmpty()) {
			Toast.makeText(context, "请先安装百度地图、高德地图或腾讯地图", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(context).setTitle(address).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is a valid index into intents, because add always appends to both lists
				// together.
				context.startActivity(intents.get(which));
			}
		}).setNegativeButton("取消", null).show();
	}

	private static void add(Context context, List<String> names, List<Intent> intents, String label, String pkg, String uri) {
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, and that app is
			// then skipped.
			context.getPackageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		names.add(label);
		// setPackage ties the intent to the checked app, so no other handler is offered.
		intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg));
	}
}

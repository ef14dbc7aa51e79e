/*
 * Shows an AlertDialog that lists installed packages having activities and lets the user pick one
 * (radio buttons) or several (checkboxes), with an optional extra checkbox. show() starts an
 * AsyncTask that, on first use, fills a static list of ApplicationInfo sorted by label and shared
 * by every instance, then builds list items off the UI thread and hands them to the adapter on the
 * UI thread. Labels and icons are cached in static maps keyed by package name, which clear()
 * empties. Row and button clicks go through the adapter, which flips item state and, after each
 * click, enables the positive button only if some item is checked.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.accountssyncprofiler.R;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ApplicationsSelectionDialog extends AlertDialog {
	/**
	 * Shared by all dialogs, so later dialogs skip the package scan; it holds only packages with
	 * activities, sorted by label, and is emptied if a scan is cancelled midway.
	 */
	private static List<ApplicationInfo> iApplicationsInfo = new ArrayList<ApplicationInfo>();
	/**
	 * Package name to label; the package name itself is stored when loading the label throws, so a
	 * failure is not retried.
	 */
	private static HashMap<String, String> iApplicationsLabels = new HashMap<String, String>();
	/**
	 * Used only by the static getApplicationIcon; list items load their icons separately.
	 */
	private static HashMap<String, Drawable> iApplicationIcons = new HashMap<String, Drawable>();
	
	/**
	 * Non-null only while a load is pending or running; show() checks it to avoid a second loader,
	 * and onPostExecute and onCancelled reset it.
	 */
	private ApplicationsLoader iApplicationsLoader;
	
	private List<String> iSelection;
	private PackageManager iPackageManager;
	private ListViewAdapter iAdapter;
	private CheckBox iCheckBox;
	private ListView iListView;
	/**
	 * When true, this app's own package is left out of the list.
	 */
	private boolean iHideYourSelf;
	
	/**
	 * Single-select form; a null package_name means nothing starts selected.
	 */
	public ApplicationsSelectionDialog(Context context, String package_name, boolean hide_your_self, String checkbox_caption, boolean checkbox_checked) {
		super(context);
		List<String> aux = null;
		if (package_name != null) {
			aux = new ArrayList<String>();
			aux.add(package_name);
		}
		init(false, aux, hide_your_self, checkbox_caption, checkbox_checked);
		LogUtilities.show(this, "Class created");
	}
	
	/**
	 * Multi-select form; the list is copied in init, so later changes by the caller have no
	 * effect.
	 */
	public ApplicationsSelectionDialog(Context context, List<String> selection, boolean hide_your_self, String checkbox_caption, boolean checkbox_checked) {
		super(context);
		init(true, selection, hide_your_self, checkbox_caption, checkbox_checked);
		LogUtilities.show(this, "Class created");
	}
	
	public ApplicationsSelectionDialog(Context context, List<String> selection, boolean hide_your_self) {
		this(context, selection, hide_your_self, null, false);
	}

	public ApplicationsSelectionDialog(Context context, String package_name, boolean hide_your_self) {
		this(context, package_name, hide_your_self, null, false);
	}
	
	@Override
	public void show () {
		// Each show with no loader running rebuilds the items from the static cache, so selections
		// made before a dismiss are rebuilt from iSelection.
		if (iApplicationsLoader == null) {
			iApplicationsLoader = new ApplicationsLoader();
			iApplicationsLoader.execute();
		}
		super.show();
	}
	
	@Override
	public void dismiss () {
		// cancel(true) makes isCancelled() true, which the background loop checks between
		// packages, and onPostExecute then skips filling the adapter.
		if (iApplicationsLoader != null) iApplicationsLoader.cancel(true);
		super.dismiss();
	}
	
	private void onCantRetrieveInstalledApps () {
		Toast.makeText(getContext(), R.string.cant_retrieve_installed_apps_list, Toast.LENGTH_LONG).show();
		// cancel() closes the dialog through its cancel path, so a registered cancel listener
		// runs, and the dismiss it causes stops any loader.
		cancel();
	}
	
	@SuppressLint("InflateParams")
	private void init (boolean multi_select, List<String> selection, boolean hide_your_self, String checkbox_caption, boolean checkbox_checked) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.application_selection_dialog, null);
		
		iSelection = new ArrayList<String>();
		if (selection != null) for (String independent_selection : selection) iSelection.add(independent_selection);
		iPackageManager = getContext().getPackageManager();
		iAdapter = new ListViewAdapter(getContext(), multi_select);
		iCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
		iCheckBox.setText(checkbox_caption);
		iCheckBox.setChecked(checkbox_checked);
		// A null caption hides the checkbox, and isChecked() then reports false whatever its
		// state.
		iCheckBox.setVisibility(checkbox_caption == null ? View.GONE : View.VISIBLE);
		iListView = (ListView) view.findViewById(android.R.id.list);
		iListView.setAdapter(iAdapter);
		iHideYourSelf = hide_your_self;
		iApplicationsLoader = null;
		setView(view);
	}
	
	private void onSelectionChange () {
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
	}
	
	public boolean isChecked () {
		return iCheckBox.getVisibility() == View.GONE ? false : iCheckBox.isChecked();
	}
	
	public List<String> getSelection () {
		return iAdapter.getSelection();
	}
	
	/**
	 * Falls back to the first listed package when nothing is checked: with items [a, b] and b
	 * checked it returns "b"; with none checked it returns "a"; with no items yet (still loading)
	 * it returns null.
	 */
	public String getSelected () {
		List<String> packages = getSelection();
		return (iAdapter.isEmpty() ? null : (packages.isEmpty() ? iAdapter.getItem(0).getPackage() : packages.get(0)));
	}
	
	/**
	 * Synchronized on the class like the label lookup; the next loader then rescans installed
	 * packages.
	 */
	public static synchronized void clear () {
		iApplicationsInfo.clear();
		iApplicationsLabels.clear();
		iApplicationIcons.clear();
	}

	/**
	 * On failure it logs, caches nothing and returns null, so the lookup is tried again on the
	 * next call.
	 */
	public static Drawable getApplicationIcon (Context context, String package_name) {
		if (! iApplicationIcons.containsKey(package_name)) {
			try {
				PackageManager packageManager = context.getPackageManager();
				iApplicationIcons.put(package_name, packageManager.getApplicationIcon(packageManager.getApplicationInfo(package_name, 0)));
			} catch (Exception e) {
				LogUtilities.show(ApplicationsSelectionDialog.class, e);
			}
		}
		return iApplicationIcons.get(package_name);
	}

	// Synchronized, since loaders fill the label cache on their own threads.
	public static synchronized String getApplicationLabel (PackageManager packageManager, ApplicationInfo appInfo) {
		try {
			if (! iApplicationsLabels.containsKey(appInfo.packageName)) {
				CharSequence label = appInfo.loadLabel(packageManager);
				// A null label falls back to appInfo.name.
				iApplicationsLabels.put(appInfo.packageName, ((label == null) ? appInfo.name : label.toString()));
			}
			return iApplicationsLabels.get(appInfo.packageName);
		} catch (Exception e) {
			LogUtilities.show(ApplicationsSelectionDialog.class, e);
			iApplicationsLabels.put(appInfo.packageName, appInfo.packageName);
			return iApplicationsLabels.get(appInfo.packageName);
		}
		
	}

	/**
	 * Returns the package name itself when the lookup throws or yields no label.
	 */
	public static String getApplicationLabel (Context context, String package_name) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String label = getApplicationLabel(packageManager, packageManager.getApplicationInfo(package_name, 0));
			if (label != null) return label;
		} catch (Exception e) {
			LogUtilities.show(ApplicationsSelectionDialog.class, e);
		}
		return package_name;
	}
	
	private class ApplicationsLoader extends AsyncTask<Void, Void, Void> {
		private final List<ListViewItem> iItems;
		
		/**
		 * Sorting calls getApplicationLabel for each compared item, so the sort also fills the
		 * label cache; the order ignores case.
		 */
		private class ApplicationsComparator implements Comparator<ApplicationInfo> {
			@Override
			public int compare (ApplicationInfo o1, ApplicationInfo o2) {
				return getApplicationLabel(iPackageManager, o1).compareToIgnoreCase(getApplicationLabel(iPackageManager, o2));
			}
		}
		
		private void getInstalledApplications () {
			try {
				// GET_ACTIVITIES is what populates packageInfo.activities, which the filter below
				// needs to keep only packages with activities.
				List<PackageInfo> pkgAppsList = iPackageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
				if (pkgAppsList != null) {
					for (PackageInfo packageInfo : pkgAppsList) {
						if (isCancelled()) {
							// Emptying the partial list makes the next loader rescan instead of
							// treating the partial list as complete.
							iApplicationsInfo.clear();
							break;
						}
						if ((packageInfo.applicationInfo != null) && (packageInfo.applicationInfo.packageName != null) && (packageInfo.activities != null)) {
							iApplicationsInfo.add(packageInfo.applicationInfo);
						}
					}
					// An exception anywhere is only logged, leaving whatever entries were already
					// added.
					Collections.sort(iApplicationsInfo, new ApplicationsComparator());
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
		}
		
		public ApplicationsLoader () {
			super();
			iItems = new ArrayList<ListViewItem>();
		}
		
		@Override
		protected void onPreExecute () {
			// The toast appears only when a full scan is about to run.
			if (iApplicationsInfo.isEmpty()) Toast.makeText(getContext(), R.string.loading_apps, Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected Void doInBackground (Void... params) {
			// The scan runs only while the static list is empty, i.e. once until clear() or a
			// cancelled scan.
			if (iApplicationsInfo.isEmpty()) getInstalledApplications();
			if (! isCancelled()) {
				String packageName = getContext().getPackageName();
				for (ApplicationInfo appInfo : iApplicationsInfo) {
					if (isCancelled()) return null;
					if ((! iHideYourSelf) || (! packageName.equals(appInfo.packageName))) {
						// An item starts checked when its package is in iSelection; selected
						// packages that are not listed are simply ignored.
						iItems.add(new ListViewItem(appInfo, iSelection.indexOf(appInfo.packageName) != -1));
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute (Void v) {
			if (! isCancelled()) {
				iAdapter.setItems(iItems);
				iApplicationsLoader = null;
				// An empty result, from a failed scan or a list holding only this app while it is
				// hidden, shows a toast and cancels the dialog.
				if (iAdapter.isEmpty()) onCantRetrieveInstalledApps();
			}
		}
		
		@Override
	    protected void onCancelled () {
			super.onCancelled();
			iApplicationsLoader = null;
	    }
	}
	
	/**
	 * Name and icon are loaded lazily on first getView, so the background loader builds items
	 * without loading any icon.
	 */
	private class ListViewItem {
		private final ApplicationInfo iApplicationInfo;
		private String iName;
		private Drawable iIcon;
		private boolean iChecked;
		
		ListViewItem (ApplicationInfo appInfo, boolean checked) {
			iApplicationInfo = appInfo;
			iName = null;
			iIcon = null;
			iChecked = checked;
		}
		
		public String getPackage () {
			return iApplicationInfo.packageName;
		}
		
		public String getName () {
			if (iName == null) iName = getApplicationLabel(iPackageManager, iApplicationInfo);
			return iName;
		}
		
		public Drawable getIcon () {
			// Loads straight from the ApplicationInfo, not through the static icon cache.
			if (iIcon == null) iIcon = iApplicationInfo.loadIcon(iPackageManager);
			return iIcon;
		}
		
		public boolean isChecked () {
			return iChecked;
		}
		
		public void swapChecked () {
			iChecked = ! iChecked;
		}
	}
	
	
	/**
	 * Also serves as the click and check listener for every row and button; each view's tag holds
	 * its list position, which onClick reads back.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private final boolean iMultiSelect;
		
		ListViewAdapter (Context context, boolean multi_select) {
			super(context, 0, new ArrayList<ListViewItem>());
			iMultiSelect = multi_select;
		}
		
		public void setItems (List<ListViewItem> items) {
			clear();
			addAll(items);
		}
		
		private void initializeMultiSelectView (ListViewItem item, int position, View view, ViewGroup parent) {
			view.findViewById(R.id.radio).setVisibility(View.GONE);
			CheckBox check = (CheckBox) view.findViewById(R.id.check);
			check.setVisibility(View.VISIBLE);
			// Detaching the listener first keeps setChecked on a recycled view from reaching
			// onCheckedChanged for the row it used to show.
			check.setOnCheckedChangeListener(null);
			check.setChecked(item.isChecked());
			check.setOnCheckedChangeListener(this);
			check.setTag(Integer.valueOf(position));
		}
		
		private void initializeSingleSelectView (ListViewItem item, int position, View view, ViewGroup parent) {
			view.findViewById(R.id.check).setVisibility(View.GONE);
			RadioButton radio = (RadioButton) view.findViewById(R.id.radio);
			radio.setVisibility(View.VISIBLE);
			radio.setOnCheckedChangeListener(null);
			radio.setChecked(item.isChecked());
			radio.setOnCheckedChangeListener(this);
			radio.setTag(Integer.valueOf(position));
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView (int position, View view, ViewGroup parent) {
			ListViewItem item = getItem(position);
			// A recycled view is reused as is; every field is rewritten below, so no stale content
			// stays.
			if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.application_selection_dialog_item, null);
			((TextView) view.findViewById(R.id.app_name)).setText(item.getName());
			((TextView) view.findViewById(R.id.package_name)).setText(item.getPackage());
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
			view.setOnClickListener(this);
			view.setTag(Integer.valueOf(position));
			if (iMultiSelect) initializeMultiSelectView (item, position, view, parent);
			else initializeSingleSelectView (item, position, view, parent);
			return view;
		}

		@Override
		public void onCheckedChanged (CompoundButton view, boolean isChecked) {
			// Only user presses are forwarded; programmatic setChecked calls leave isPressed()
			// false and are ignored.
			if (view.isPressed()) onClick(view);
		}

		@Override
		public void onClick(View view) {
			ListViewItem item = getItem((Integer) view.getTag());
			if (! iMultiSelect) {
				// Single-select clears the first checked item, then checks the clicked one: with
				// item 2 checked, clicking item 5 leaves only 5 checked; clicking 5 again unchecks
				// it in the loop and rechecks it below, so one item always stays selected.
				for (int i = 0; i < getCount(); i++) {
					ListViewItem aux = getItem(i);
					if (aux.isChecked()) {
						aux.swapChecked();
						break;
					}
				}
				if (! item.isChecked()) item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			} else {
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Packages come back in list order, which is label order, not the order passed to the
		 * constructor.
		 */
		public List<String> getSelection () {
			List<String> selection = new ArrayList <String>();
			for (int i = 0; i < getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) selection.add(item.getPackage());
			}
			return selection;
		}
		
		public boolean checkExists () {
			for (int i = 0; i < getCount(); i++) if (getItem(i).isChecked()) return true;
			return false;
		}
	}
}

/*
 * Turns the top activity's window and the windows above it into printed lines, and turns commands
 * into clicks, key events, touches and PNG screenshots. windows() is where every step starts:
 * print, find, back, swipe and draw all read its list, whose first entry is the activity's decor
 * view and whose last is the window on top. collect walks one window depth-first into Items and
 * carries the list, position and row of AdapterView rows, so a tap can fall back to an item click.
 * find matches views by id entry name, else by text, and one picks the n-th match for tap,
 * longTap, tapItem and type.
 */
package start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.kshare.widget.KalaOKLyricView;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start shows of the screen and does on it: the top activity's window with the dialogs
 * and popups above it, printed as the visible views' texts in tree order (list rows included), and
 * the taps, typing, keys, swipes and screenshots that a user gives it.
 */
class Screen {

	/**
	 * Cap on the rows made from the adapter of a list that is not laid out: an adapter of 35 items
	 * prints rows 1 to 20.
	 */
	private static final int MAX_ROWS = 20;
	private final Device d;
	/**
	 * How many of Robolectric's shown toasts have already been printed; print shows only those
	 * after it, so each toast appears once.
	 */
	private int toastsShown;
	/**
	 * Reused from one draw to the next while the size stays the same, so a later draw overwrites
	 * the pixels of a bitmap returned earlier.
	 */
	private Bitmap bitmap;

	Screen(Device d) {
		this.d = d;
		// Given to the device: each run passes the current windows to showSurfaces and redraws the
		// bitmap field; draw's return value is not used here.
		d.frame = new Runnable() {
			@Override
			public void run() {
				d.showSurfaces(windows());
				draw();
			}
		};
	}

	/** One visible view of the screen, with the text line printed for it (or null). */
	static class Item {
		View view;
		String line;
		/**
		 * Set only for views inside a list row: the list, the row's adapter position counted from
		 * 0, and the row view; otherwise null, -1 and null. A header line has a null view.
		 */
		AdapterView<?> list;
		int position = -1;
		View row;
	}

	/** The windows shown: the top activity's first, then the dialogs and popups above it. */
	private List<View> windows() {
		List<View> roots = new ArrayList<View>();
		Activity top = d.top();
		// With no top activity the list is empty, which print, topWindow and draw all read as
		// nothing on screen.
		if (top == null) {
			return roots;
		}
		roots.add(top.getWindow().getDecorView());
		// Skips hidden, detached and already listed roots and the decor view of any activity in
		// the stack, then keeps roots whose context leads to no activity or to the top one, so the
		// dialogs of activities below are left out.
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow() || roots.contains(root)
					|| isActivityWindow(root)) {
				continue;
			}
			Activity owner = owner(root.getContext());
			if (owner == null || owner == top) {
				roots.add(root);
			}
		}
		return roots;
	}

	private boolean isActivityWindow(View root) {
		for (Device.Shown s : d.stack) {
			// peekDecorView, unlike getDecorView, creates no decor view for an activity that has
			// none yet.
			if (s.activity.getWindow().peekDecorView() == root) {
				return true;
			}
		}
		return false;
	}

	private static Activity owner(Context c) {
		// Unwraps wrapper layers, such as the themed context a dialog is built on, until an
		// Activity or a context that wraps nothing is reached.
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c instanceof Activity ? (Activity) c : null;
	}

	private static boolean isDialog(View root) {
		// Decided by class name: a PopupWindow's "PopupWindow$PopupDecorView" ends with DecorView
		// but contains Popup, so it is a popup and not a dialog.
		String name = root.getClass().getName();
		return name.endsWith("DecorView") && !name.contains("Popup");
	}

	private static String kind(View root) {
		return isDialog(root) ? "dialog" : root.getClass().getName().contains("Popup") ? "popup" : "window";
	}

	/** The views in tree order: those in sight, or all shown ones (also those scrolled out of sight). */
	private List<Item> items(View root, boolean all) {
		List<Item> items = new ArrayList<Item>();
		// A root of width 0 has not been laid out, so its visible rects would all be empty; then
		// every view counts as in sight.
		collect(root, "", all || root.getWidth() == 0, items, null, -1, null);
		return items;
	}

	void print() {
		List<View> windows = windows();
		if (windows.isEmpty()) {
			d.out.println("== (no activity)");
			return;
		}
		d.out.println("== " + d.top().getClass().getSimpleName());
		for (int i = 0; i < windows.size(); i++) {
			if (i > 0) {
				d.out.println("-- " + kind(windows.get(i)));
			}
			for (Item it : items(windows.get(i), false)) {
				if (it.line != null) {
					d.out.println(it.line);
				}
			}
		}
		List<Toast> toasts = shadowOf(d.app).getShownToasts();
		// Starts after the toasts counted by toastsShown, so each toast is printed once, on the
		// first print after it is shown.
		for (int i = toastsShown; i < toasts.size(); i++) {
			d.out.println("-- toast: " + toastText(toasts.get(i)));
		}
		toastsShown = toasts.size();
	}

	private static String toastText(Toast t) {
		try {
			// The text a toast was made with is read from its private mText field; a missing field
			// or a null value leads to the texts of its custom view, and failing those,
			// Robolectric's latest toast text.
			Field f = Toast.class.getDeclaredField("mText");
			f.setAccessible(true);
			if (f.get(t) != null) {
				return flat(f.get(t).toString());
			}
		} catch (ReflectiveOperationException e) {
			// a toast with a custom view: its texts below
		}
		StringBuilder sb = new StringBuilder();
		if (t.getView() != null) {
			List<Item> items = new ArrayList<Item>();
			collect(t.getView(), "", true, items, null, -1, null);
			for (Item it : items) {
				sb.append(it.line == null ? "" : it.line + " ");
			}
		}
		return sb.length() > 0 ? sb.toString().trim() : String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static void collect(View v, String indent, boolean all, List<Item> items, AdapterView<?> list, int pos, View row) {
		// a WebView has no size here (no web engine measures it): its place in sight is its parent's
		View shown = v instanceof WebView && v.getParent() instanceof View ? (View) v.getParent() : v;
		// A view that is not visible drops with its whole subtree. A visible one is kept when all
		// is set, when it is not attached to a window (it has no rect to test, as with rows made
		// by an adapter), or when its on-screen rect is not empty.
		if (v.getVisibility() != View.VISIBLE || !(all || !v.isAttachedToWindow() || shown.getGlobalVisibleRect(new Rect()))) {
			return;
		}
		Item it = new Item();
		it.view = v;
		it.list = list;
		it.position = pos;
		it.row = row;
		// A view with no line (null from describe) is still kept as an Item, so find can reach it
		// by id and its children are still walked.
		it.line = describe(v);
		if (it.line != null) {
			it.line = indent + it.line;
		}
		items.add(it);
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			Adapter adapter = av.getAdapter();
			String name = idName(av) == null ? av.getClass().getSimpleName() : idName(av);
			// A laid-out list shows only its child rows, and their positions are offset by the
			// first visible position: with 5 first visible, child 2 is position 7 and prints as
			// row 8.
			if (av.getChildCount() > 0) {
				for (int i = 0; i < av.getChildCount(); i++) {
					View r = av.getChildAt(i);
					int p = av.getFirstVisiblePosition() + i;
					if (all || r.getGlobalVisibleRect(new Rect())) {
						items.add(header(indent + "[" + name + "] row " + (p + 1)));
						collect(r, indent + "  ", all, items, av, p, r);
					}
				}
			} else if (adapter != null) {
				// not laid out (yet): the rows as the adapter makes them
				for (int p = 0; p < Math.min(adapter.getCount(), MAX_ROWS); p++) {
					// A null convertView makes a fresh, unattached row, which collect then always
					// counts as in sight.
					View r = adapter.getView(p, null, av);
					items.add(header(indent + "[" + name + "] row " + (p + 1) + " (not laid out)"));
					collect(r, indent + "  ", all, items, av, p, r);
				}
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Plain groups pass the list, position and row on, so a view deep inside a row
				// still knows its row.
				collect(g.getChildAt(i), indent, all, items, list, pos, row);
			}
		}
	}

	/**
	 * A header has a null view, which find's null check skips, so a header line never matches a
	 * search.
	 */
	private static Item header(String line) {
		Item it = new Item();
		it.line = line;
		return it;
	}

	private static String describe(View v) {
		String id = idName(v);
		String tag = id == null ? "" : "[" + id + "] ";
		String line = null;
		// EditText is tested before TextView because it is one; an empty TextView falls through to
		// the later branches and prints only as "(tap)" when it has an id and takes clicks.
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			line = tag + "edit: " + flat(e.getText());
			if (e.getText().length() == 0 && e.getHint() != null && e.getHint().length() > 0) {
				line += "(hint: " + flat(e.getHint()) + ")";
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			line = tag + flat(((TextView) v).getText());
			if (v instanceof CompoundButton) {
				line += ((CompoundButton) v).isChecked() ? " (checked)" : " (not checked)";
			}
		} else if (v instanceof WebView) {
			line = tag + "web: " + page((WebView) v);
		} else if (v instanceof KalaOKLyricView && sung((KalaOKLyricView) v).length() > 0) {
			line = tag + "lyric: " + sung((KalaOKLyricView) v);
		} else if (id != null && tappable(v)) {
			line = tag + "(tap)";
		}
		// Adds the checked state to a Checkable that has no state in its line yet, such as a
		// CheckedTextView, so a CompoundButton with text is not marked twice; the cast holds
		// because every CompoundButton is a TextView.
		if (line != null && v instanceof Checkable && !(v instanceof CompoundButton && ((TextView) v).getText().length() > 0)) {
			line += ((Checkable) v).isChecked() ? " (checked)" : " (not checked)";
		}
		if (line == null) {
			return null;
		}
		if (!v.isEnabled()) {
			line += " (disabled)";
		}
		return line;
	}

	/** What a lyric view draws: its error text, else the line being sung. */
	private static String sung(KalaOKLyricView v) {
		// A non-empty error wins; otherwise the private mCurrentSentenceContent field is read by
		// reflection, and a null gives an empty string, so describe prints no lyric line.
		String line = v.error != null && v.error.length() > 0 ? v.error
				: (String) ReflectionHelpers.getField(v, "mCurrentSentenceContent");
		return line == null ? "" : flat(line);
	}

	/** What a web view shows: the address it loaded, else the start of the text it was given. */
	private static String page(WebView w) {
		ShadowWebView sw = shadowOf(w);
		// An address given to loadUrl wins over data; of the two data calls, loadDataWithBaseURL
		// is read first.
		if (sw.getLastLoadedUrl() != null) {
			return sw.getLastLoadedUrl();
		}
		String data = sw.getLastLoadDataWithBaseURL() != null ? sw.getLastLoadDataWithBaseURL().data
				: sw.getLastLoadData() != null ? sw.getLastLoadData().data : null;
		if (data == null) {
			return "(nothing loaded)";
		}
		// Drops script and style blocks with their contents, then all other tags, and collapses
		// white space: "<p>Hi<script>x()</script> there</p>" gives "Hi there". Over 120
		// characters, the text is cut and "…" added.
		String text = data.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		return text.length() > 120 ? text.substring(0, 120) + "…" : text;
	}

	private static boolean tappable(View v) {
		// A clickable list with no click listener does not count, so taps inside a list climb to
		// the row's item click instead.
		return v.hasOnClickListeners() || (v.isClickable() && !(v instanceof AdapterView));
	}

	private static String flat(CharSequence s) {
		// "a\r\nb" becomes "a | b", keeping every printed view on one line.
		return s.toString().replace("\r", "").replace("\n", " | ");
	}

	static String idName(View v) {
		// Besides NO_ID, id 0 is treated as none, and an id that is not in the resources, such as
		// one generated at run time, gives null.
		if (v.getId() == View.NO_ID || v.getId() == 0) {
			return null;
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * The views with that id name, else the texts that read so; a dialog on top takes the taps, else
	 * all windows count, in order: first those in sight (as printed), then those out of sight.
	 */
	private List<Item> find(String idName) {
		List<View> windows = windows();
		// Only a dialog on top narrows the search to itself; a popup on top leaves every window
		// searchable.
		if (windows.size() > 1 && isDialog(windows.get(windows.size() - 1))) {
			windows = windows.subList(windows.size() - 1, windows.size());
		}
		List<Item> found = new ArrayList<Item>();
		List<Item> hidden = new ArrayList<Item>();
		// Pass 0 matches id names, and pass 1, by trimmed text, runs only when pass 0 found
		// nothing in any window. Each window is walked twice, first for the set in sight, then for
		// all views.
		for (int pass = 0; pass < 2 && found.isEmpty() && hidden.isEmpty(); pass++) {
			for (View root : windows) {
				List<View> inSight = new ArrayList<View>();
				for (Item it : items(root, false)) {
					inSight.add(it.view);
				}
				for (Item it : items(root, true)) {
					if (it.view != null && (pass == 0 ? idName.equals(idName(it.view)) : it.view instanceof TextView
							&& idName.equals(((TextView) it.view).getText().toString().trim()))) {
						(inSight.contains(it.view) ? found : hidden).add(it);
					}
				}
			}
		}
		// In-sight matches come first, so with two in sight and one scrolled out, n=3 picks the
		// scrolled-out one.
		found.addAll(hidden);
		return found;
	}

	private Item one(String idName, int n) {
		List<Item> found = find(idName);
		// An n below 1 or past the matches prints a note and gives null, on which every caller
		// stops.
		if (found.size() < n || n < 1) {
			d.out.println(found.isEmpty() ? "(no view " + idName + " on the screen)"
					: "(only " + found.size() + " views " + idName + " on the screen)");
			return null;
		}
		return found.get(n - 1);
	}

	/** A touch on the n-th view with that id: it, or the nearest ancestor that takes clicks, or its list row. */
	void tap(String idName, int n) {
		Item it = one(idName, n);
		// Climbs from the view toward the root: the first ancestor that takes clicks gets
		// performClick (or the disabled note); reaching the list row first gives the list's item
		// click at that row's position and id.
		for (View t = it == null ? null : it.view; t != null;) {
			if (tappable(t)) {
				if (!t.isEnabled()) {
					d.out.println("(" + idName + " is disabled)");
				} else {
					t.performClick();
				}
				return;
			}
			// For a view outside any list it.row is null, and t is never null inside the loop, so
			// this never matches.
			if (t == it.row) {
				it.list.performItemClick(t, it.position, it.list.getItemIdAtPosition(it.position));
				return;
			}
			ViewParent p = t.getParent();
			t = p instanceof View ? (View) p : null;
		}
		// A null item was already reported by one.
		if (it != null) {
			d.out.println("(" + idName + " takes no taps)");
		}
	}

	/**
	 * A long press on the n-th view with that id: it, or the nearest ancestor that takes long
	 * presses, or its list row (the list's long-press listener).
	 */
	void longTap(String idName, int n) {
		Item it = one(idName, n);
		for (View t = it == null ? null : it.view; t != null;) {
			// Goes by isLongClickable, not by a listener, so a view marked long-clickable stops
			// the climb even when it has no listener.
			if (t.isLongClickable()) {
				if (!t.isEnabled()) {
					d.out.println("(" + idName + " is disabled)");
				} else {
					t.performLongClick();
				}
				return;
			}
			// The row counts only when the list has a long-press listener; otherwise the climb
			// goes on through the list and its parents.
			if (t == it.row && it.list.getOnItemLongClickListener() != null) {
				it.list.getOnItemLongClickListener().onItemLongClick(it.list, t, it.position,
						it.list.getItemIdAtPosition(it.position));
				return;
			}
			ViewParent p = t.getParent();
			t = p instanceof View ? (View) p : null;
		}
		if (it != null) {
			d.out.println("(" + idName + " takes no long presses)");
		}
	}

	/** A touch on row n (from 1) of the list with that id. */
	void tapItem(String idName, int n) {
		// The list is the first match; n is the row number, not a match index.
		Item it = one(idName, 1);
		if (it == null) {
			return;
		}
		if (!(it.view instanceof AdapterView)) {
			d.out.println("(" + idName + " is no list)");
			return;
		}
		AdapterView<?> av = (AdapterView<?>) it.view;
		int p = n - 1;
		if (av.getAdapter() == null || p < 0 || p >= av.getAdapter().getCount()) {
			d.out.println("(" + idName + " has no row " + n + ")");
		} else if (av instanceof Spinner) {
			// A Spinner reports a choice through selection and takes no item click listener, so
			// the row is selected instead of clicked.
			av.setSelection(p);
		} else {
			// A row out of sight gives no child here (getChildAt returns null out of range), so a
			// detached row is made from the adapter for the click.
			View row = av.getChildAt(p - av.getFirstVisiblePosition());
			if (row == null) {
				row = av.getAdapter().getView(p, null, av);
			}
			av.performItemClick(row, p, av.getItemIdAtPosition(p));
		}
	}

	void type(String idName, String text) {
		Item it = one(idName, 1);
		if (it == null) {
			return;
		}
		if (!(it.view instanceof TextView)) {
			d.out.println("(" + idName + " takes no text)");
			return;
		}
		// Focus comes first so focus listeners run before the text changes; setText replaces the
		// whole text, and an empty text clears it.
		it.view.requestFocus();
		((TextView) it.view).setText(text);
	}

	/** The back key, down and up, to the window on top. */
	void back() {
		View root = topWindow();
		if (root == null) {
			return;
		}
		long t = SystemClock.uptimeMillis();
		// The down and up share one down time, with the up 50 ms later, and both go to the top
		// window's root.
		root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		root.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
	}

	/** A finger drawn across the middle of the window on top, toward the named side. */
	void swipe(String way) {
		View root = topWindow();
		if (root == null || !way.matches("left|right|up|down")) {
			d.out.println("(swipe left, right, up or down)");
			return;
		}
		float w = root.getWidth(), h = root.getHeight();
		float x0 = w / 2, y0 = h / 2, x1 = x0, y1 = y0;
		// On a 360x640 window: left runs x from 288 to 72 at y 320; up runs y from 448 to 192 at x
		// 180.
		if (way.equals("left") || way.equals("right")) {
			x0 = way.equals("left") ? w * 0.8f : w * 0.2f;
			x1 = w - x0;
		} else {
			y0 = way.equals("up") ? h * 0.7f : h * 0.3f;
			y1 = h - y0;
		}
		long t = SystemClock.uptimeMillis();
		touch(root, t, t, MotionEvent.ACTION_DOWN, x0, y0);
		// Ten moves 15 ms apart cover the path in equal steps, then the up lands at the end point
		// 160 ms after the down.
		for (int i = 1; i <= 10; i++) {
			touch(root, t, t + i * 15, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(root, t, t + 160, MotionEvent.ACTION_UP, x1, y1);
	}

	private static void touch(View root, long down, long at, int action, float x, float y) {
		// Meta state 0; the source is set to touchscreen before dispatch, and the event goes back
		// to the pool once dispatched.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	private View topWindow() {
		List<View> windows = windows();
		return windows.isEmpty() ? null : windows.get(windows.size() - 1);
	}

	/** The screen as the display shows it: the activity's window, then the dialogs and popups where they stand. */
	private Bitmap draw() {
		List<View> windows = windows();
		if (windows.isEmpty()) {
			return null;
		}
		View base = windows.get(0);
		// A base not laid out yet has size 0, so the display's pixel size is used instead.
		int w = base.getWidth() > 0 ? base.getWidth() : d.app.getResources().getDisplayMetrics().widthPixels;
		int h = base.getHeight() > 0 ? base.getHeight() : d.app.getResources().getDisplayMetrics().heightPixels;
		if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		// Black first, because the base window may not cover every pixel.
		bitmap.eraseColor(0xFF000000);
		Canvas canvas = new Canvas(bitmap);
		base.draw(canvas);
		for (View root : windows.subList(1, windows.size())) {
			int x = 0, y = 0;
			if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
					// A black layer with alpha dimAmount times 255: a dimAmount of 0.6 gives alpha
					// 153, 0x99000000.
					canvas.drawColor(((int) (lp.dimAmount * 255) << 24));
				}
				Rect r = new Rect();
				// Places the root's size inside the screen by its gravity and lp.x and lp.y: a
				// centred 300x200 dialog on 360x640 lands at left 30, top 220.
				Gravity.apply(Gravity.getAbsoluteGravity(lp.gravity, root.getLayoutDirection()), root.getWidth(),
						root.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, r);
				x = r.left;
				y = r.top;
			}
			// Save and restore keep each window's offset from leaking into the next one.
			canvas.save();
			canvas.translate(x, y);
			root.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}

	/** A PNG of the screen. */
	void shot(String file) throws Exception {
		Bitmap bitmap = draw();
		if (bitmap == null) {
			d.out.println("(nothing on the screen)");
			return;
		}
		File f = new File(file);
		// The absolute path always has a parent for a bare file name (the working directory), so
		// missing folders are made.
		if (f.getAbsoluteFile().getParentFile() != null) {
			f.getAbsoluteFile().getParentFile().mkdirs();
		}
		OutputStream o = new FileOutputStream(f);
		try {
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
		} finally {
			o.close();
		}
		d.out.println("(saved " + f.getPath() + ", " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}

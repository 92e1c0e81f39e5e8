/*
 * Lets the user draw or erase by touch on a mutable ARGB bitmap and returns the result as a PNG
 * written to a content URI. Setup adds draw and erase bar buttons and an image view, then init
 * fills mBitmap from a cached PNG file, a parcelable bitmap, or an image loaded by URI, falling
 * back to a blank square. The onTouch handler strokes line segments onto mCanvas with mDrawPaint,
 * whose width and blend mode updateButtons sets from mActiveButton. saveAndClose writes the bitmap
 * to the given URI or a new attachment URI and returns it with the cookie. Each lifecycle callback
 * also forwards to Kiwi.
 */
package net.ixsaza.pi3.controls.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.amazon.android.Kiwi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;

public class NoteDrawActivity extends ActionBarFrameActivity implements View.OnTouchListener {
	/**
	 * mCookie is copied back into the result intent unchanged; mUri is where saveAndClose writes,
	 * or null for a new attachment.
	 */
	String mCookie;
	String mUri;
	
	ImageView mImageView;
	/**
	 * mCanvas draws into mBitmap, so init must run before any touch reaches onTouch.
	 */
	Bitmap mBitmap;
	Canvas mCanvas;
	Paint mDrawPaint;
	/**
	 * Last stroke point, in bitmap coordinates rather than view coordinates.
	 */
	int mPrevX;
	int mPrevY;
	/**
	 * Set by any drawn segment; onBackPressed uses it to decide whether to ask about saving.
	 */
	boolean mHasChanges;
	ThemePrefs mTheme;
	
	ActionBarEx.BarButton mDrawBtn;
	ActionBarEx.BarButton mEraseBtn;
	
	/**
	 * Holds BTN_DRAW or BTN_ERASE and is saved under "active" so the mode survives recreation.
	 */
	int mActiveButton;
	
	private static final int BTN_DRAW = 0;
	private static final int BTN_ERASE = 1;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// 5002 is the same id registered with setMenu at the end of setup.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(final int id) {
				switch (id) {
					case 5002:
						saveAndClose();
						break;
				}
			}
		};
	}
	
	/**
	 * super.onCreate runs first, before mActionBar and mContainer are used.
	 */
	private void onCreateNoteDrawActivity(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTheme = ThemePrefs.getInstance(this);
		mHasChanges = false;
		
		mDrawBtn = mActionBar.getIconButton(R.drawable.icon_draw, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActiveButton = BTN_DRAW;
				updateButtons();
			}
		});

		mEraseBtn = mActionBar.getIconButton(R.drawable.icon_erase, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActiveButton = BTN_ERASE;
				updateButtons();
			}
		});
		
		mDrawBtn.setSelectable(true);
		mEraseBtn.setSelectable(true);
		
		mActionBar.addButton(mDrawBtn);
		mActionBar.addButton(mEraseBtn);
		
		mImageView = new ImageView(this);
		mImageView.setBackgroundDrawable(null);
		mImageView.setLayoutParams(Utils.fillLineLayout());
		// CENTER shows the bitmap unscaled and centred, so a view pixel maps to a bitmap pixel by
		// a fixed offset, which onTouch relies on.
		mImageView.setScaleType(ImageView.ScaleType.CENTER);
		
		mContainer.addView(mImageView);
		
		mDrawPaint = new Paint();
		mDrawPaint.setAntiAlias(true);
		mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
		mDrawPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
		
		// A restored instance is initialised by onRestoreInstanceState instead, from the saved
		// bundle.
		if (savedInstanceState == null) {
			init(getIntent().getExtras());
		}
		
		mImageView.setOnTouchListener(this);
		mActionBar.setMenu(
				new int[] { R.string.menu_save_close }, 
				new int[] { 5002 });
	}

	/**
	 * Sources are tried in order bitmapFile, bitmap, uri; the canvas side is the larger display
	 * dimension, e.g. a 480x800 display gives 800x800.
	 */
	private void init(final Bundle bundle) {
		if ((bundle != null) && (bundle.containsKey("cookie"))) {
			mCookie = bundle.getString("cookie");
		}
		
		Bitmap image = null;
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		int dw = currentDisplay.getWidth();
	    int dh = currentDisplay.getHeight();
	    int size = Math.max(dw, dh);

		if ((bundle != null) && (bundle.containsKey("bitmapFile"))) {
			Bitmap saved = BitmapFactory.decodeFile(bundle.getString("bitmapFile"));
			if (saved != null) {
				// A decoded bitmap may be immutable, so a mutable ARGB_8888 copy is made for the
				// Canvas to draw on.
				mBitmap = saved.copy(Bitmap.Config.ARGB_8888, true);
			}
			if (bundle.containsKey("uri")) {
				mUri = bundle.getString("uri");
			}
		} else if ((bundle != null) && (bundle.containsKey("bitmap"))) {
			mBitmap = bundle.getParcelable("bitmap");
			if (bundle.containsKey("uri")) {
				mUri = bundle.getString("uri");
			}
		} else if ((bundle != null) && (bundle.containsKey("uri"))) {
			ContentResolver cr = getContentResolver();
			mUri = bundle.getString("uri");
			image = PIContractUtils.getImageByUri(cr, mUri);

			// Shrinks to fit the square keeping aspect, e.g. size 800 and a 1600x1200 image give
			// resize 0.5 and 800x600.
			int maxSize = Math.max(image.getWidth(), image.getHeight());
			if (maxSize > size) {
				float resize = (float)size/(float)maxSize;
				image = Utils.getResizedBitmap(image, (int)((float)image.getWidth() * resize), (int)((float)image.getHeight() * resize));
			}
		}
		
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		
		mCanvas = new Canvas(mBitmap);

		// The loaded image is centred on the blank bitmap, e.g. 800x600 on 800x800 lands at offset
		// (0, 100).
		if (image != null) {
			mCanvas.drawBitmap(image, (mBitmap.getWidth() - image.getWidth())/2, (mBitmap.getHeight() - image.getHeight())/2, new Paint());
		}
		
		mImageView.setImageBitmap(mBitmap);
		
		if ((bundle != null) && (bundle.containsKey("active"))) {
			mActiveButton = bundle.getInt("active");
		} else {
			// 0 is BTN_DRAW.
			mActiveButton = 0;
		}
		
		if ((bundle != null) && (bundle.containsKey("hasChanges"))) {
			mHasChanges = bundle.getBoolean("hasChanges");
		}
		
		// Applies the stroke settings for the restored or default mode.
		updateButtons();
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// init runs before super so mBitmap and mCanvas exist again; the saved bundle normally
		// takes the bitmapFile branch.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		if (mCookie != null) {
			outState.putString("cookie", mCookie);
		}
		// The bitmap goes to a fixed cache file rather than into the bundle; on failure the key is
		// absent, so init falls back to reloading the URI or a blank bitmap.
		try {
			File file = new File(getCacheDir(), "note_draw_state.png");
			FileOutputStream fos = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			outState.putString("bitmapFile", file.getAbsolutePath());
		} catch (Exception e) {
			Log.e("PIA3", "Drawing state save exception", e);
		}
		outState.putString("uri", mUri);

		outState.putInt("active", mActiveButton);
		outState.putBoolean("hasChanges", mHasChanges);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Draw mode uses a 4 unit stroke with normal blending; erase uses 16 units with CLEAR, which
	 * makes touched pixels transparent.
	 */
	final void updateButtons() {
		mDrawBtn.setActive(mActiveButton == BTN_DRAW);
		mEraseBtn.setActive(mActiveButton == BTN_ERASE);
		
		switch (mActiveButton) {
			case BTN_DRAW:
				mDrawPaint.setStrokeWidth(Utils.scaleFloat(this, 4f));
				mDrawPaint.setXfermode(null);
				break;
			case BTN_ERASE:
				mDrawPaint.setStrokeWidth(Utils.scaleFloat(this, 16f));
				mDrawPaint.setXfermode(
						new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				break;
		}
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		int action = event.getAction();
		// Converts view to bitmap coordinates for the centred image, e.g. an 800 wide bitmap in a
		// 480 wide view gives dx 160; the offset is negative when the view is larger.
		int dx = (mBitmap.getWidth() - mImageView.getWidth())/2;
		int dy = (mBitmap.getHeight() - mImageView.getHeight())/2;

		int curX, curY;
		
		switch (action) {
		// A press only records the start point; nothing is drawn until movement or release.
		case MotionEvent.ACTION_DOWN:
			curX = (int)event.getX(0) + dx;
			curY = (int)event.getY(0) + dy;
			mPrevX = curX;
			mPrevY = curY;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Batched historical samples are drawn as separate segments so quick moves stay a
			// continuous line.
			for (int i = 0; i < event.getHistorySize(); i++) {
				curX = (int)event.getHistoricalX(0, i) + dx;
				curY = (int)event.getHistoricalY(0, i) + dy;
				mCanvas.drawLine(mPrevX, mPrevY, curX, curY, mDrawPaint);
				mPrevX = curX;
				mPrevY = curY;
				mHasChanges = true;
			}
			break;
		// Release falls through to draw the last segment to the lift-off point.
		case MotionEvent.ACTION_UP:
			break;
		default:
			// Other actions are consumed without drawing.
			return true;
		}
		
		// Shared by MOVE and UP: draws to the current point, then redraws the view once.
		curX = (int)event.getX(0) + dx;
		curY = (int)event.getY(0) + dy;
		mCanvas.drawLine(mPrevX, mPrevY, curX, curY, mDrawPaint);
		mImageView.invalidate();		
		mHasChanges = true;

		mPrevX = curX;
		mPrevY = curY;
		return true;
	}

	@Override
	public void onBackPressed() {
		if (!mHasChanges) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_save_changes);
			alert.setMessage(R.string.message_save_changes);
			alert.setNegativeButton(R.string.button_no,
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			alert.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int which) {
					saveAndClose();
				}
			});
			alert.setNeutralButton(R.string.button_cancel, null);
			alert.show();			
		}
	}
	
	/**
	 * Without mUri a new URI is built under CONTENT_FILE_URI with a random UUID path; the PNG is
	 * written through a read-write descriptor.
	 */
	private void saveAndClose() {
		Intent intent = new Intent();
		if (mCookie != null) {
			intent.putExtra("cookie", mCookie);
		}
		
		Uri uri;
		String uuid = UUID.randomUUID().toString();
		
		if (mUri == null) {
			uri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(uuid).build();
		} else {
			uri = Uri.parse(mUri);
		}
		
		try {
			ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "rw");
			FileOutputStream fos = new FileOutputStream(fd.getFileDescriptor());
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			fd.close();
		} catch (Exception e) {
			Log.e("PIA3", "Drawing save exception", e);
			// On failure the result is still RESULT_OK but carries no uri extra.
			uri = null;
		}
		
		if (uri != null) {
			intent.putExtra("uri", uri.toString());
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onActivityResult(final int requestCode, 
			final int resultCode, 
			final Intent data) {
		// Kiwi gets the result first; the superclass sees it only when Kiwi returns false.
		if (Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		onCreateNoteDrawActivity(savedInstanceState);
		// Runs after the activity setup is complete.
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		// A Kiwi dialog takes precedence; otherwise the superclass builds it.
		Dialog result = Kiwi.onCreateDialog(this, id);
		if (result != null) {
			return result;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(final int id, final Bundle args) {
		Dialog result = Kiwi.onCreateDialog(this, id);
		if (result != null) {
			return result;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
}

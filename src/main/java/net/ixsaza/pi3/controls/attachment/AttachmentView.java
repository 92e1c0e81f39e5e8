/*
 * Shows one attachment as a removable list row. A contact appears as an icon and its vCard name,
 * an image as a thumbnail fitted within Utils.scale(ctx, 100f) pixels, and anything else as an
 * empty row. The delete button reports whichever ContentValues setAttachment bound last, so
 * recycled rows must be rebound before use.
 */
package net.ixsaza.pi3.controls.attachment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.RemovableListItem;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;

public class AttachmentView extends RemovableListItem
{
	public static interface OnDeleteListener
	{
		public void onDelete(ContentValues cv);
	}

	ContentValues mValues;
	
	public AttachmentView(Context ctx, final OnDeleteListener listener)
	{
		super(ctx);
		
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDelete(mValues);
			}
		});
	}

	public void setAttachment(ContentValues cv)
	{
		mValues = cv;
		Context ctx = getContext();
		
		final String vcard = cv.getAsString("virtualContactVCard");
		if(!TextUtils.isEmpty(vcard)) {
			mLabel.setCompoundDrawablesWithIntrinsicBounds(new ItemIconDrawable(ctx).setDrawable(Utils.getColoredIcon(ctx, R.drawable.btn_contact)), null, null, null);
			mLabel.setText(UtilsVCard.getName(vcard));
		}
		else {
			// Cleared first because rows are recycled; a missing bitmap or a non-image entry
			// leaves the row blank rather than showing the previous row's content.
			mLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mLabel.setText(null);

			int type = cv.getAsInteger("type");
			final String uri = cv.getAsString("data_uri");
			if(type == PIContract.PIAttachments.TYPE_IMAGE && !TextUtils.isEmpty(uri)) {
				ContentResolver cr = ctx.getContentResolver();
				Bitmap bmp = PIContractUtils.getImageByUri(cr, uri);

				if(bmp != null) {
					BitmapDrawable bd;
					// Square images go straight to the target size; others keep their aspect ratio
					// with the longer side at the target. With a target of 200 pixels, a 400 x 200
					// image gets scale 0.5 and becomes 200 x 100.
					if(bmp.getWidth() == bmp.getHeight())
						bd = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bmp, Utils.scale(ctx, 100f), Utils.scale(ctx, 100f), true));
					else {
						int size = Math.max(bmp.getWidth(), bmp.getHeight());
						float scale = Utils.scale(ctx, 100f) / (float)size;
						bd = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scale), (int)(bmp.getHeight()*scale), true));
					}
					
					mLabel.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
					mLabel.setText(" ");
				}
			}
		}
		
		mLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}
}

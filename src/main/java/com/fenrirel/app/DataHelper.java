package com.fenrirel.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.cyvatix.lib.WebSet;
import com.cyvatix.lib.WebSetListener;

import java.io.ByteArrayOutputStream;

public class DataHelper {
	private Context ctx;
	private DBHelper DB;


	public DataHelper(Context context) {
		ctx = context;
		DB = new DBHelper(ctx);
	}

	public static String getBase64FromImage(Uri Uri, Context ctx2) {
		try {
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(
					ctx2.getContentResolver(), Uri);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			if (byteArray != null)
				return Base64.encodeToString(byteArray, Base64.DEFAULT);
		} catch (Exception ex) {
		}
		return "";
	}

	// Cuts the embedded logo image out of the receipt HTML and swaps the vendor name.
	public static String BuildHtmlHeader(String html) {

		// Keeps text through "<img " and resumes 76 characters past the start of the marker run,
		// so the cut depends on that marker's exact text and length.
		html = (html.substring(0, html.indexOf("<img ") + 5))
				+ html.substring(html
				.indexOf("////////////////////////////////////////////AAAA\" alt=") + 76);
		html = html.replace("\u0646\u0640\u0645\u0640\u0648\u0630\u062c \u0627\u0644\u0647\u0640\u0627\u062a\u0641",
				"\u0645\u062b\u0627\u0644 \u0627\u0644\u0627\u062a\u0635\u0627\u0644\u0627\u062a");
		// String.replace is case-sensitive, so each spelling and casing of the old name needs its
		// own call.
		html = html.replace("Northwind Phones", "Contoso Telecom");
		html = html.replace("NORTHWIND PHONES", "Contoso Telecom");
		html = html.replace("Nothwind Phones", "Contoso Telecom");
		html = html.replace("NOTHWIND PHONES", "Contoso Telecom");

		return html;
	}

	private boolean isSending = false;
	private Handler smsHandler = new Handler();
	/**
	 * Runs only once WebAPIAsync.USERBAL is set. The isSending flag keeps a second upload from
	 * starting while one is in flight; otherwise the poll is queued again.
	 */
	private Runnable smsTimeout = new Runnable() {
		public void run() {
			if(WebAPIAsync.USERBAL!=null) {
				if (!isSending) {
					isSending = true;
					Cursor cur = DB.GetSimApp();
					if (cur != null && cur.moveToNext()) {
						uploadDocuments(cur);
						try {
							smsHandler.removeCallbacks(smsTimeout);
						}catch (Exception ex){}
						if (!isSending)
							DoNext();
					}
					if (cur != null)
						cur.close();
				} else DoNext();
			}
			else DoNext();
		}
	};

	/**
	 * Removing the pending callback first keeps at most one poll queued, which then fires after
	 * 15000 ms (15 s).
	 */
	private void DoNext() {
		try {
			smsHandler.removeCallbacks(smsTimeout);
		}catch (Exception ex){}
		smsHandler.postDelayed(smsTimeout, 15000);
	}

	UploadImages uploadImages;
	public void DoSync() {
		uploadImages = new UploadImages(ctx,new UploadListener() {

			@Override
			public void OnFinished() {

			}

			@Override
			public void DoNext() {
				DoSync();

			}
		});
		uploadImages.doInBackground(null);

	}

	/**
	 * The status "3" marks rows that failed. A missing first image, or a missing ContIMG for types
	 * 40 to 43, sets it and returns without posting.
	 */
	private void uploadDocuments(Cursor cur) {
		if (cur.getCount() == 0)
			isSending = false;
		else {
			String OPImage1, OPImage2, TrxToken;
			try {
				String AppType = "";
				String AppId = cur.getString(cur.getColumnIndex("AppId"));
				AppType = cur.getString(cur.getColumnIndex("AppType"));
				String _operation_name = "SynchImages";
				String split = ctx.getResources().getString(
						R.string.smstext_parser);
				// The token joins password, sequence, operation name and device ESN with the
				// smstext_parser separator. It is encrypted before sending.
				TrxToken = WebAPIAsync.USERPWD
						+ split
						+ String.valueOf(WebAPIAsync.SEQ())
						+ split
						+ _operation_name
						+ split + Crypto.getDeviceESN(ctx);

				OPImage1 = getBase64FromImage(cur, "PersIMG1");
				if (OPImage1.equals("")) {
					DB.UpdateSimAppByStatus("3");
					isSending = false;
					return;
				}
				int intType = -1;

				switch (AppType) {
					case "40":
						intType = 0;
						break;
					case "41":
						intType = 1;
						break;
					case "42":
						intType = 2;
						break;
					case "43":
						intType = 3;
						break;
				}
				if (intType == 0 || intType == 1 || intType == 2 || intType == 3) {
					OPImage2 = getBase64FromImage(cur, "ContIMG");
					if (OPImage2.equals("")) {
						DB.UpdateSimAppByStatus("3");
						isSending = false;
						return;
					}
				} else
					OPImage2 = "";

				postUpload(OPImage1, OPImage2, AppId, TrxToken);
			} catch (Exception ex) {
				DB.UpdateSimAppByStatus("3");
				DB.DeleteSimAppByStatus("3");
				isSending = false;
			}
		}
	}

	private String getBase64FromImage(Cursor cur, String PersIMG1) {
		try {
			Uri Uri = android.net.Uri.parse(cur.getString(cur
					.getColumnIndex(PersIMG1)));
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(
					ctx.getContentResolver(), Uri);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			if (byteArray != null)
				return Base64.encodeToString(byteArray, Base64.DEFAULT);
		} catch (Exception ex) {
		}
		return "";
	}

	public String getBase64FromByte(byte[] byteArray) {
		if (byteArray != null)
			try {
				return Base64.encodeToString(byteArray, Base64.DEFAULT);
			} catch (Exception ex) {
			}
		return "";
	}

	/**
	 * Taking the smaller ratio keeps the aspect ratio. For example, 4000x3000 with max 1000 gives
	 * 0.25, so 1000x750. Smaller images are enlarged: 500x250 gives ratio 2, so 1000x500.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
								   boolean filter) {
		float ratio = Math.min(maxImageSize / realImage.getWidth(),
				maxImageSize / realImage.getHeight());
		int width = Math.round(ratio * realImage.getWidth());
		int height = Math.round(ratio * realImage.getHeight());
		Bitmap newBitmap = Bitmap
				.createScaledBitmap(realImage, width, height, filter);
		return newBitmap;
	}

	public void postUpload(String OPImage1, String OPImage2, final String AppId, String TrxToken) {
		try {
			// The payload is "model;1#" followed by "@"-separated key;value fields, with both
			// images inlined as Base64.
			String[] operations = {
					"DoSynchOperation",
					"model;1#AppId;" + AppId +
							"@UserID;" + WebAPIAsync.USERID +
							"@UserToken;" + Crypto.Encrypt(TrxToken, WebAPIAsync.ENCKEY) +
							"@OperationToken;" + Crypto.Encrypt(AppId, WebAPIAsync.ENCKEY) +
							"@Image1;" + OPImage1 +
							"@Image2;" + OPImage2
			};

			WebSet.AppId = AppId;
			try {
				new WebSet(ctx, new WebSetListener() {

					@Override
					public void OnWebPostSent(String model) {
					}

					@Override
					public void OnLoad(boolean success, String user) {
					}

					@Override
					public void OnWebPostResult(String model, String result) {
						String split = ctx.getResources().getString(R.string.smstext_parser);
						isSending = false;
						// Quotes are stripped before splitting. data[0] is the status; on OK or
						// HOLD, data[1] is the id marked "2".
						model = result.replace("\"", "");
						String[] data = model.split(split);

						if (data[0].toUpperCase().equals("OK") || data[0].toUpperCase().equals("HOLD")) {

							try {
								if (DB.UpdateSimApp(data[1], "2"))
									DoSync();
							} catch (Exception ex) {
							}
						} else {
							isSending = false;

							// Replies with fewer than three fields always mark the row "3".
							if (data.length > 2) {
								// "EX" marks a server exception; the record is left untouched
								if (!data[2].equals("EX")) {
									if (DB.UpdateSimApp(AppId, "3"))
										DoSync();
								}
							} else {
								if (DB.UpdateSimApp(AppId, "3"))
									DoSync();
							}
						}
					}

					@Override
					public void OnConfirm(boolean choice, String operation) {
					}

					@Override
					public void OnWebPostFail() {
					}
				}).execute(operations);

			} catch (Exception ex) {
				ex.printStackTrace();
				WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
			}

		} catch (Exception ex) {
		}
	}
	/**
	 * Returns the JPEG-at-100 byte count; any failure returns 8000000, so callers see the image as
	 * large.
	 */
	public long getImageSize(Uri Uri) {
		try {
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(
					ctx.getContentResolver(), Uri);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			return byteArray.length;
		} catch (Exception ex) {
		}
		return 8000000;
	}



	/**
	 * Returns "" when the query yields no cursor or no match.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));

		String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};

		String contactName="";
		Cursor cursor=context.getContentResolver().query(uri, projection, null, null, null);

		if (cursor != null) {
			if(cursor.moveToFirst()) {
				contactName = cursor.getString(0);
			}
			cursor.close();
		}

		return contactName;
	}


	public static boolean isAppInstalled(Context context, String packageName) {
		return true;
	}
	public static String saveStringToHtmlFile(Context ctx,String Operation, String html) {
		return html;
	}

}

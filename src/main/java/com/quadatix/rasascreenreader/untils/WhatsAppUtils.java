package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;

/**
 * Opens a WhatsApp chat for a phone number. If that fails, it tries the wa.me page and then the
 * store listing.
 */
public class WhatsAppUtils {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final String TAG = "WhatsAppUtils";
	public static void openWhatsAppChat(Context context, String number) {
		if (context == null || number == null || number.isEmpty()) {
			showToast(context, PublicVals.getString(R.string.WhatsAppUtils_invalid_number));
			return;
		}

		// فقط شماره را پاک‌سازی کن، کاراکترهای غیر عددی/+ را حذف کن
		String cleaned = number.replaceAll("[^\\d+]", "");

		// اگر با + شروع نمی‌شود، تلاش کن به یک فرمت بین‌المللی (مثلاً ایران) تبدیل کنی
		if (!cleaned.startsWith("+")) {
			// مثال: تبدیل 0912... به +98912... برای کاربران ایران
			if (cleaned.startsWith("09")) {
				cleaned = "+98" + cleaned.substring(1);
			} else if (cleaned.startsWith("9")) {
				// ممکنه کاربر بدون صفر وارد کرده؛ پیش‌شماره را اضافه کن
				cleaned = "+98" + cleaned;
			}
		}

		Uri whatsappUri;
		// Only the package com.whatsapp counts as installed. Otherwise the wa.me link is used and
		// a notice is shown before opening it.
		if (isWhatsAppInstalled(context)) {
			// وتساپ را با متن خالی باز کن، کاربر می‌تواند خودش پیام بنویسد
			whatsappUri = Uri.parse("whatsapp://send?phone=" + cleaned + "&text=");
		} else {
			// wa.me takes digits only, so +989123456789 becomes 989123456789.
			String webNumber = cleaned.replaceAll("\\+", "");
			whatsappUri = Uri.parse("https://wa.me/" + webNumber);
			showToast(context, PublicVals.getString(R.string.WhatsAppUtils_not_installed));
		}

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, whatsappUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

			// پیام موفقیت عمومی (بدون ذکر اینکه متن انتقال داده شد)
			showToast(context, PublicVals.getString(R.string.WhatsAppUtils_opening_chat));
			Logger.d(TAG, "\u0648\u0627\u062a\u0633\u200c\u0627\u067e \u0628\u0627 \u0634\u0645\u0627\u0631\u0647: " + cleaned);
		} catch (Exception e) {
			Logger.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0648\u0627\u062a\u0633\u200c\u0627\u067e", e);
			// Reached when starting the activity throws. The web link is tried first, then the
			// store page.
			fallbackToWebOrMarket(context, cleaned);
		}
	}

	private static boolean isWhatsAppInstalled(Context context) {
		try {
			// Throws NameNotFoundException when the package is absent. Flags 0 request no extra
			// info.
			context.getPackageManager().getApplicationInfo("com.whatsapp", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void fallbackToWebOrMarket(Context context, String cleanedNumber) {
		try {
			String webNumber = cleanedNumber.replaceAll("\\+", "");
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + webNumber));
			webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(webIntent);
		} catch (Exception webError) {
			try {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.whatsapp"));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(marketIntent);
				// The install notice is shown only after the store page has opened.
				showToast(context, PublicVals.getString(R.string.WhatsAppUtils_install_whatsapp));
			} catch (Exception marketError) {
				showToast(context, PublicVals.getString(R.string.WhatsAppUtils_cannot_open));
			}
		}
	}
	private static void showToast(Context context, String message) {
		Utils.ShowMessage(context, message);
	}
}

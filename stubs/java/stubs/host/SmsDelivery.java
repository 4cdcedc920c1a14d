package stubs.host;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.server.Accounts;

/**
 * Stands in for the phone's radio: an SMS arrives as the android.provider.Telephony.SMS_RECEIVED
 * ordered broadcast, its "pdus" extra holding GSM SMS-DELIVER PDUs (3GPP TS 23.040), one a part,
 * here, in the GSM 7-bit alphabet or, for other characters, UCS-2. deliverQueued hands this phone
 * the SMS that the stand-in server queued for its number (TelephonyManager's line 1 number).
 */
public final class SmsDelivery {

	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/** The address the stand-in server's SMS come from. */
	public static final String SERVER_ADDRESS = "4000";

	// GSM 03.38 default alphabet; a character's index is its 7-bit code
	private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

	private SmsDelivery() {
	}

	/**
	 * Delivers one SMS with this text from this address to the phone; a text given in parts comes
	 * as a long SMS does, one PDU a part in the one broadcast. Called on the main thread, it
	 * returns once the receivers have run, as a broadcast must end before the next one starts.
	 */
	public static void deliver(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, parts[i], System.currentTimeMillis());
		Intent intent = new Intent(SMS_RECEIVED);
		intent.putExtra("pdus", pdus);
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, Manifest.permission.RECEIVE_SMS);
		if (Looper.myLooper() == Looper.getMainLooper())
			Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers the SMS the stand-in server queued for this phone's number, waiting up to
	 * timeoutMillis for the first; SMS for other numbers are for other phones and are dropped.
	 * Returns how many were delivered.
	 */
	public static int deliverQueued(Accounts accounts, long timeoutMillis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		String own = digits(((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());
		int count = 0;
		String[] sms = accounts.sms.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		for (; sms != null; sms = accounts.sms.poll()) {
			String to = digits(sms[0]);
			if (!own.isEmpty() && !to.isEmpty() && (own.endsWith(to) || to.endsWith(own))) {
				deliver(SERVER_ADDRESS, sms[1]);
				count++;
			}
		}
		return count;
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	/** An SMS-DELIVER PDU, preceded by an empty service centre address. */
	static byte[] pdu(String from, String text, long time) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages to send
		String number = digits(from);
		pdu.write(number.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < number.length(); i += 2) {
			int high = i + 1 < number.length() ? number.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (number.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol identifier
		boolean gsm = true;
		for (int i = 0; i < text.length(); i++)
			gsm &= GSM.indexOf(text.charAt(i)) >= 0 && text.charAt(i) != '\u001b';
		if (gsm ? text.length() > 160 : text.length() > 70)
			throw new IllegalArgumentException("longer than one SMS: " + text);
		pdu.write(gsm ? 0x00 : 0x08); // data coding: 7-bit default alphabet or UCS-2
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		int[] stamp = { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 };
		for (int v : stamp)
			pdu.write((v % 10) << 4 | v / 10);
		if (gsm) {
			byte[] packed = new byte[(text.length() * 7 + 7) / 8];
			for (int i = 0; i < text.length(); i++) {
				int code = GSM.indexOf(text.charAt(i));
				int bit = i * 7;
				packed[bit / 8] |= code << (bit % 8);
				if (bit % 8 > 1)
					packed[bit / 8 + 1] |= code >> (8 - bit % 8);
			}
			pdu.write(text.length());
			pdu.write(packed, 0, packed.length);
		} else {
			byte[] ucs2 = text.getBytes(StandardCharsets.UTF_16BE);
			pdu.write(ucs2.length);
			pdu.write(ucs2, 0, ucs2.length);
		}
		return pdu.toByteArray();
	}
}

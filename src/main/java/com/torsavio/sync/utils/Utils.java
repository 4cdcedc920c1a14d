/*
 * Static helpers for the sync service: an MD5 and Base64 authentication hash, a PIN format check,
 * conversion between data class names and a bit mask in both directions with a subset test, and
 * fetching an app token by sending a token request event through the bundle context. No state is
 * kept between calls.
 */
package com.torsavio.sync.utils;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Base64;

public final class Utils
{
    private static final String DEVICE_SSO_CLIENT = "device_sso_client";
    public static final String NO_VALUE = "none";

    /**
     * Returns null unless all three inputs are non-null; otherwise digests the text
     * userId:deviceId:pin, each part encoded with the platform default charset, so changing the
     * order, the delimiter or the charset changes every hash.
     */
    public static String createAuthHash(String pin, String userId, String deviceId)
    {
        String authHash = null;

        if (pin != null &&
                userId != null &&
                deviceId != null)
        {
            // create new MD5 digest
            MD5Digest md = new MD5Digest();
            byte[] result = new byte[md.getDigestSize()];
            byte[] bytes;

            // set user id
            bytes = userId.getBytes();
            md.update(bytes, 0, bytes.length);

            // delimiter
            bytes = ":".getBytes();
            md.update(bytes, 0, bytes.length);

            // set device id
            bytes = deviceId.getBytes();
            md.update(bytes, 0, bytes.length);

            // delimiter
            bytes = ":".getBytes();
            md.update(bytes, 0, bytes.length);

            // set pin
            bytes = pin.getBytes();
            md.update(bytes, 0, bytes.length);

            // generate digest
            md.doFinal(result, 0);

            // The 16-byte MD5 digest becomes 24 Base64 characters, padding included.
            authHash = new String(Base64.encode(result));
        }

        return authHash;
    }

    public static boolean isPinFormatValid(String pin)
    {
        // Accepts only 4 to 8 characters, each accepted by Character.isDigit: "1234" passes, while
        // "123" and "12a4" fail.
        if (pin != null && pin.length() >= 4 && pin.length() <= 8)
        {
            for (int i = 0; i < pin.length(); i++)
            {
                if (!Character.isDigit(pin.charAt(i)))
                    return false;
            }

            return true;
        }
        else
            return false;
    }

    /**
     * ORs one bit per name (contacts 1, calendar 2, tasks 4, notes 8, sms 0x40, groups 0x80), so
     * {"contacts","sms"} gives 0x41. A null array gives 0, repeated names set the same bit again,
     * and any other name, null included, throws error code 4.
     */
    public static int getDataclasses(String[] dataclasses)
    throws SyncplatformServiceException
    {
        int retVal = 0;

        if (dataclasses != null)
        {
            for (int i = 0; i < dataclasses.length; i++)
            {
                if ("contacts".equals(dataclasses[i]))
                    retVal = retVal | 1;
                else
                    if ("calendar".equals(dataclasses[i]))
                        retVal = retVal | 2;
                    else
                        if ("tasks".equals(dataclasses[i]))
                            retVal = retVal | 4;
                        else
                            if ("notes".equals(dataclasses[i]))
                                retVal = retVal | 8;
                            else
                                if ("sms".equals(dataclasses[i]))
                                    retVal = retVal | 0x40;
                                else
                                    if ("groups".equals(dataclasses[i]))
                                        retVal = retVal | 0x80;
                                    else
                                        throw new SyncplatformServiceException(4);
            }
        }

        return retVal;
    }

    /**
     * Names come out in the fixed order contacts, calendar, tasks, notes, sms, groups, whatever
     * order built the mask, and bits without a name are ignored: 0x51 yields {"contacts","sms"}.
     */
    public static String[] getDataclasses(int dataclasses)
    {
        Vector vtx = new Vector();

        if ((dataclasses & 1) > 0)
            vtx.addElement("contacts");

        if ((dataclasses & 2) > 0)
            vtx.addElement("calendar");

        if ((dataclasses & 4) > 0)
            vtx.addElement("tasks");

        if ((dataclasses & 8) > 0)
            vtx.addElement("notes");

        if ((dataclasses & 0x40) > 0)
            vtx.addElement("sms");

        if ((dataclasses & 0x80) > 0)
            vtx.addElement("groups");

        String[] result = new String[vtx.size()];
        vtx.copyInto(result);

        return result;
    }

    public static boolean isSupportedDataclasses(int firstDataclass,
            int secondDataclass)
    {
        // True when every bit of the first mask is also set in the second: 3 against 7 leaves 3 &
        // ~7 = 0, so true; 0x41 against 1 leaves 0x40, so false.
        return ((firstDataclass & ~secondDataclass) == 0 ? true : false);
    }

    /**
     *  Sends a token request event and copies the returned
     *  app token into the given event.
     */
    public static Event getSSOToken(Event event, BundleContext fContext) throws SyncplatformServiceException
    {
        // After sendEvent, this same request object is read for its topic, result and token, so
        // the method relies on the handler filling it in before sendEvent returns.
        Event requestToken = new Event("sp/action/token", null, new Hashtable(), event.getProgressListener());

        fContext.sendEvent(requestToken);

        if (!requestToken.getTopic().equals("sp/action/token")
                || requestToken.getResult() == null
                || requestToken.getResult().getOperationResult() != 0)
        {
            // When the result holds an "exception" property, a new exception carrying only its
            // error code is thrown; if that property is null, nothing is thrown and the event is
            // returned without a token.
            SyncplatformServiceException syncException = (SyncplatformServiceException) requestToken.getResult().getPropertyByName("exception");

            if (syncException != null)
                throw new SyncplatformServiceException(syncException.getErrorCode());
        }
        else

        {
            // The token is read from the request event's own properties, not from its result, and
            // is copied under the same key.
            String token = (String) requestToken.getPropertyByName("APP_TOKEN");

            event.setProperty("APP_TOKEN", token);
        }

        return event;
    }

    public static boolean isSSOClient(BundleContext fContext)
    {
        System.out.println(" Utils ------ isSSOClient " + fContext.getProperty(DEVICE_SSO_CLIENT));
        // Only the exact text "true" counts, and the value is also printed on every call.
        return fContext.getProperty(DEVICE_SSO_CLIENT).equals("true");
    }
}

/*
 * Exercises static Utils helpers on the Robolectric application: the bearer header and the service
 * setting read from PrefManager, the rights and token-expiry checks, and date and time formatting,
 * each with its edge cases.
 */
package net.brilazo.yottaincident.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaincident.api.result.LoginResult;
import net.brilazo.yottaincident.inspection.model.AnonymousRights;
import net.brilazo.yottaincident.inspection.model.InspectionRights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers that requests, lists, the drawer and the submit service rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void sessionAndRights() {
        Context context = RuntimeEnvironment.getApplication();
        PrefManager.saveString(context, "TOKEN", "abc");
        // The stored token is prefixed with "bearer ".
        assertEquals("bearer abc", Utils.getTokenString(context));
        // When unset, SERVICE_IN_USE reads as 0.
        assertEquals(0, Utils.getServiceInUse(context));
        PrefManager.saveInt(context, "SERVICE_IN_USE", 4);
        assertEquals(4, Utils.getServiceInUse(context));

        InspectionRights rights = new InspectionRights();
        assertFalse(Utils.inspectionsEnabled(null));
        // Fresh rights count as disabled; setting pending to 1 enables them.
        assertFalse(Utils.inspectionsEnabled(rights));
        rights.pending = 1;
        assertTrue(Utils.inspectionsEnabled(rights));
        AnonymousRights anonymous = new AnonymousRights();
        assertFalse(Utils.anonymousIncidentsEnabled(null));
        anonymous.dispatcher = 1;
        assertTrue(Utils.anonymousIncidentsEnabled(anonymous));

        SimpleDateFormat login = new SimpleDateFormat(YottaConstants.LOGIN_DATEFORMAT, Locale.ENGLISH);
        LoginResult result = new LoginResult();
        // A null login counts as expired; a token one hour (3,600,000 ms) ahead is valid, and one
        // a second in the past is expired, with both times written in LOGIN_DATEFORMAT.
        assertTrue(Utils.hasUserTokenExpired(null));
        result.tokenExpires = login.format(new Date(System.currentTimeMillis() + 3600000));
        assertFalse(Utils.hasUserTokenExpired(result));
        result.tokenExpires = login.format(new Date(System.currentTimeMillis() - 1000));
        assertTrue(Utils.hasUserTokenExpired(result));
    }

    @Test
    public void datesAndTimes() {
        // Parses with the third pattern and writes with the second; unparsable text comes back
        // unchanged, and null becomes an empty string.
        assertEquals("03/15/2024 14:30", Utils.getFormatedDate("2024-03-15T14:30:00", "MM/dd/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss"));
        assertEquals("not a date", Utils.getFormatedDate("not a date", "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
        assertEquals("", Utils.getFormatedDate(null, "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
        // For "03/15/2024 14:30", both flags false give "03/15", the first flag keeps the year,
        // and the second keeps the whole string.
        assertEquals("03/15", Utils.getDateStringForList("03/15/2024 14:30", false, false));
        assertEquals("03/15/2024", Utils.getDateStringForList("03/15/2024 14:30", true, false));
        assertEquals("03/15/2024 14:30", Utils.getDateStringForList("03/15/2024 14:30", false, true));
        // Format 1 gives a 12-hour time with AM/PM, and format 2 a 24-hour time with a spaced
        // colon.
        assertEquals("02:05 PM", Utils.setTimeUsingFormat(1, "14:05"));
        assertEquals("14 : 05", Utils.setTimeUsingFormat(2, "14:05"));
        assertEquals("05", Utils.twoDigitString(5));
        // Only the shape of the current time is checked, since its value changes.
        assertTrue(Utils.getCurrentTime().matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}"));
    }
}

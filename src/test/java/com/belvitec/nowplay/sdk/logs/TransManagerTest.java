/*
 * Checks log writing by StorageManagerImpl and upload by TransManager against the API started for
 * the test. Log files hold one JSON entry per line: the first begins with the appkey and version,
 * later ones start with a comma. A file named for an earlier hour is uploaded, kept when the
 * server refuses it and deleted when it is accepted. A second test checks that entries stay valid
 * JSON under a German locale and with quotes, backslashes and newlines in the text, and that a
 * broken last line still lets a new openApp entry be written.
 */
package com.belvitec.nowplay.sdk.logs;

import static com.belvitec.nowplay.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.SdkTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.NowplayApiStandIn;

/** Job 17: log files (StorageManagerImpl) and their hourly upload (TransManager). */
@RunWith(RobolectricTestRunner.class)
public class TransManagerTest {

    private static String read(File f) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void logsAreWrittenAndAnEarlierHoursFileIsKeptOnErrorAndDeletedOn200() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NowplayApiStandIn api = SdkTestSupport.startApi();
        try {
            SdkTestSupport.connectedAs(app, api, "user1");
            NowplayPreference pref = new NowplayPreference(app);
            StorageManagerImpl storage = new StorageManagerImpl();
            storage.setContext(app);
            storage.writeLog(StorageManager.NP_LOG_START, null, "", "", "", 0);
            // A second start right after the first adds nothing, so the three calls leave two
            // lines.
            storage.writeLog(StorageManager.NP_LOG_START, null, "", "", "", 0);
            storage.writeLog(StorageManager.NP_LOG_END, null, "", "", "", 0);
            File dir = new File(app.getFilesDir(), "logs");
            File[] files = dir.listFiles();
            assertEquals(1, files.length);
            String text = read(files[0]);
            assertEquals(2, text.split("\n").length);   // openApp is not written twice in a row
            assertTrue(text.startsWith("{\"appkey\":\"test-key\",\"version\":\"1.0\""));
            assertTrue(text.contains("\n,{") && text.contains("\"event\":\"closeApp\",\"user\":{\"name\":\"user1\""));

            // the file now belongs to two hours ago
            String hour = new SimpleDateFormat("yyMMddHHmm", Locale.KOREA).format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
            // Naming the file NP_ plus yyMMddHHmm from two hours back makes it an earlier hour's
            // file, due for upload.
            File old = new File(dir, "NP_" + hour + ".json");
            assertTrue(files[0].renameTo(old));

            // refused (no token): the file stays, the error goes into this hour's file
            String token = pref.getValue("authToken", "");
            // The token is saved so it can be put back before the alarm fires, and cleared so that
            // this first upload is refused.
            pref.put("authToken", "");
            TransManager trans = new TransManager();
            trans.alaramRegist(app);
            // A second file appears without any alarm being fired, so registering already tries an
            // upload; the refusal is logged to a new current-hour file.
            assertTrue(await(() -> dir.list().length == 2));
            assertTrue(old.exists());
            for (File f : dir.listFiles()) if (!f.equals(old)) assertTrue(read(f).contains("\"error\":{\"type\":\"transeManagerError\""));

            // the hourly alarm comes; with the token the upload is taken and the file deleted
            pref.put("authToken", token);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // The next scheduled alarm is TransManager's hourly one; firing it retries the upload,
            // now with the token.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            assertTrue(await(() -> !old.exists()));
            assertEquals(1, dir.list().length);
            List<String> got = api.logs();
            JSONObject sent = new JSONObject(got.get(got.size() - 1)).getJSONObject("log");
            assertEquals("test-key", sent.getString("appkey"));
            // recordDate and recordHour come from the file's name: the first six digits give the
            // date as 20yy-MM-dd, and the next two give the hour.
            assertEquals("20" + hour.substring(0, 2) + "-" + hour.substring(2, 4) + "-" + hour.substring(4, 6), sent.getString("recordDate"));
            assertEquals(hour.substring(6, 8), sent.getString("recordHour"));
            // The file's entries go up in order as the logs array, so closeApp follows openApp at
            // index 1.
            assertEquals("closeApp", sent.getJSONArray("logs").getJSONObject(1).getString("event"));
            assertTrue(alarms.peekNextScheduledAlarm() != null);   // and the next upload is armed
            // Unregistering keeps the alarm from outlasting the test.
            trans.alaramUnRegist();
        } finally {
            // Runs even when an assert fails, so the connection flag and the API do not leak into
            // other tests.
            Nowplay.isConnection = false;
            api.close();
        }
    }

    @Test
    public void entriesStayJsonInAnyLocaleAndWithAnyTextAndAnUnreadableLastLineKeepsNothingOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Locale locale = Locale.getDefault();
        // German formatting uses a decimal comma, which would break JSON numbers such as
        // activeDuration if the default locale were used.
        Locale.setDefault(Locale.GERMANY);   // a decimal comma
        try {
            // The quotes and backslash must be escaped for the entry to parse and give back the
            // same name.
            new NowplayPreference(app).put("userName", "Kim \"Captain\" \\ Lee");
            StorageManagerImpl storage = new StorageManagerImpl();
            storage.setContext(app);
            storage.writeLog(StorageManager.NP_LOG_START, null, "", "", "", 0);
            storage.writeLog(StorageManager.NP_LOG_ERROR, null, "apiError", "bad \"reply\"\nline two", "error", 500);
            storage.writeLog(StorageManager.NP_LOG_END, null, "", "", "", 0);
            File[] files = new File(app.getFilesDir(), "logs").listFiles();
            // Names hold yyMMddHHmm, so sorting them puts the files in time order.
            Arrays.sort(files);
            List<JSONObject> entries = new ArrayList<>();
            // Each line after the first starts with a comma, which is stripped so every line
            // parses as its own object.
            for (File f : files) for (String line : read(f).split("\n")) entries.add(new JSONObject(line.replaceFirst("^,", "")));
            assertEquals(3, entries.size());
            assertEquals("Kim \"Captain\" \\ Lee", entries.get(1).getJSONObject("user").getString("name"));
            assertEquals("bad \"reply\"\nline two", entries.get(1).getJSONObject("error").getString("description"));
            assertEquals("closeApp", entries.get(2).getString("event"));
            // activeDuration must parse as a number; it stays under 60 for a run this short.
            assertTrue(entries.get(2).getDouble("activeDuration") < 60);

            // a last line that can't be read does not keep the next openApp out
            File last = files[files.length - 1];
            // Appends a line that cannot be parsed to the end of the newest file.
            Files.write(last.toPath(), "\n,{broken".getBytes("UTF-8"), StandardOpenOption.APPEND);
            storage.writeLog(StorageManager.NP_LOG_START, null, "", "", "", 0);
            files = new File(app.getFilesDir(), "logs").listFiles();
            Arrays.sort(files);
            StringBuilder all = new StringBuilder();
            for (File f : files) all.append(read(f));
            // Only the text after the broken line is searched, so a match must be the newly
            // written openApp.
            assertTrue(all.substring(all.indexOf("{broken")).contains("\"event\":\"openApp\""));
        } finally {
            Locale.setDefault(locale);
        }
    }
}

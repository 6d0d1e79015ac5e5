/*
 * Tests the saving-tip sync with its status and comment uploads, and the quiz metadata sync,
 * against StubBackend with a stored login. sync() runs a full sync through ServiceFactory and
 * waits for the user's last-sync time. query() reads the app's database file directly, so
 * assertions see the stored rows. tearDown settles pending tasks before TestApp.reset, so no task
 * outlives the test.
 */
package com.telrolia.service.net;

import static com.telrolia.gui.Device.factory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.fenrivo.orm.QuizMetadata;
import ch.fenrivo.orm.SavingTip;
import ch.fenrivo.orm.SavingTipComment;
import ch.fenrivo.orm.SavingTipReminder;
import ch.talderen.oscar.StubBackend;
import ch.talderen.oscar.TestApp;

import com.telrolia.gui.FragmentPagerTest;
import com.telrolia.service.R;
import com.telrolia.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 16 and 17: saving tips (sync, status and comment uploads) and quiz metadata. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StubBackend.restart();
		FragmentPagerTest.storedLogin();
	}

	@After
	public void tearDown() throws Exception {
		Tasks.settle();
		TestApp.reset();
	}

	/** A full sync, as the Sync button runs it. */
	private void sync() throws Exception {
		// Cleared first, so that the wait below ends only once this sync sets a new value.
		factory().findOrCreateUserDetail().setLastSync(null);
		ServiceFactory.getInstance(app).invokeSync();
		TestApp.waitFor("the sync", () -> factory().findOrCreateUserDetail().getLastSync() != null);
	}

	private String query(String sql) {
		// Opens the app's own database file read-only; each call opens and closes it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				app.getDatabasePath(app.getString(R.string.database_filname)).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// Only the first column of each row is kept, and the result prints like [1, 2, 3].
			rows.add(c.getString(0));
		}
		c.close();
		db.close();
		return rows.toString();
	}

	private static String comments(SavingTip tip) {
		List<String> texts = new ArrayList<String>();
		for (SavingTipComment comment : tip.getComments()) {
			// Each comment is listed as its id and text, in the order getComments returns them.
			texts.add(comment.getCommentId() + " " + comment.getComment());
		}
		return texts.toString();
	}

	@Test
	public void savingTipsSyncAndUploadStatusAndComments() throws Exception {
		// Tip 99 and its comment 77 exist only locally. After the sync, the id queries show that
		// tips and comments missing from the backend's answer are removed.
		SavingTip gone = new SavingTip(99, 5, "alt", null, 0, null, "OneOff", "Alt", null, null, null, null,
				"Promised", 1, new ArrayList<SavingTipComment>());
		gone.addComment(new SavingTipComment(77, null, 0, 0, 0, 0, 1001, 0, "weg", "Anna"));
		factory().createOrUpdate(gone);
		Date remindAt = new Date(Date.UTC(114, 2, 1, 9, 0, 0));
		SavingTip promised = new SavingTip(1, 10, null, null, 0, null, null, null, null, null, null, null,
				"Promised", 1, new ArrayList<SavingTipComment>());
		// A reminder for tip 1 is stored before the sync. The sync must keep the reminder's date
		// while it replaces tip 1's title and comments.
		factory().createOrUpdate(new SavingTipReminder(promised, remindAt, SavingTipReminder.REPEAT_MODE_WEEKLY, true));

		sync();
		SavingTip tip = factory().findSavingTipById(1);
		assertEquals("Promised Standby vermeiden", tip.getStatus() + " " + tip.getTitle());
		assertEquals("[2 Mit der Steckerleiste geht es ganz leicht!, 1 Mache ich jetzt jeden Abend.]", comments(tip));
		assertEquals(remindAt, tip.getReminder().getReminderDate());
		assertEquals("Done", factory().findSavingTipById(2).getStatus());
		assertEquals("New", factory().findSavingTipById(3).getStatus());
		assertEquals("[1, 2, 3]", query("SELECT id FROM SavingTip ORDER BY id"));
		assertEquals("[1, 2, 3]", query("SELECT commentId FROM SavingTipComment ORDER BY commentId"));

		// Each uploader is run and awaited for up to 20 seconds, and true means success. Tip 3's
		// new status must also be stored locally.
		assertTrue(new SavingTipStatusUploaderTask(app, 3, "Promised").execute().get(20, TimeUnit.SECONDS));
		assertEquals("Promised", factory().findSavingTipById(3).getStatus());
		// A null id posts a new comment, and the next call edits id 4. Only one comment 4 with the
		// edited text remains, so the new comment received id 4.
		assertTrue(new SavingTipCommentUploaderTask(app, 1, "Neu dabei", null).execute().get(20, TimeUnit.SECONDS));
		assertTrue(new SavingTipCommentUploaderTask(app, 1, "Geändert", 4).execute().get(20, TimeUnit.SECONDS));
		assertEquals("[4 Geändert, 2 Mit der Steckerleiste geht es ganz leicht!, 1 Mache ich jetzt jeden Abend.]",
				comments(factory().findSavingTipById(1)));
		assertEquals("[Geändert]", query("SELECT comment FROM SavingTipComment WHERE commentId = 4"));

		sync(); // the backend kept both changes
		assertEquals("Promised", factory().findSavingTipById(3).getStatus());
		assertEquals("[4 Geändert, 2 Mit der Steckerleiste geht es ganz leicht!, 1 Mache ich jetzt jeden Abend.]",
				comments(factory().findSavingTipById(1)));
	}

	@Test
	public void quizMetadataIsStoredForEachSet() throws Exception {
		// A set stored earlier must be updated in place; the single row for id 0 shows it was not
		// duplicated.
		factory().createOrUpdate(new QuizMetadata(QuizMetadata.DEFAULT_QUIZ_SET_ID)); // fetched earlier
		new QuizMetadataSyncTask(app).execute(0, 1).get(20, TimeUnit.SECONDS);

		// One row per requested set, holding its id, total, answered, correct and ratio.
		assertEquals("[0 5 3 2 67, 1 4 0 0 0]", query("SELECT id || ' ' || totalNumberOfQuestions || ' ' || "
				+ "numberOfAnsweredQuestions || ' ' || numberOfCorreclyAnsweredQuestions || ' ' || correctRatio "
				+ "FROM QuizMetadata ORDER BY id"));
	}
}

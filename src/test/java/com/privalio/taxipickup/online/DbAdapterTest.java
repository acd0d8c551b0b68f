/*
 * Exercises DbAdapter directly on the application context. It covers the insert, read, update and
 * delete of jobs, the queue of unsent packets, and the upgrade of a version-1 database file. The
 * upgrade tests write the old schema by hand before DbAdapter first opens the file, so that the
 * first query runs the upgrade.
 */
package com.privalio.taxipickup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import start.AppRunner;

/** DbAdapter: jobs, unsent packets and the schema upgrade. */
@RunWith(AppRunner.class)
public class DbAdapterTest
{
	private final Variables vars = (Variables)RuntimeEnvironment.getApplication();
	private final DbAdapter db = new DbAdapter(vars);

	@Test
	public void storesUpdatesAndDeletesJobs()
	{
		Job job = new Job(12);
		job.state = Job.STATE_CREATED;
		job.name = "Ana";
		job.time.setTimeInMillis(1700000000000L);
		job.pickupAddress = "Sky Tower";
		// A null pickup location is read back as a Location at latitude 0, while the drop-off
		// latitude round-trips exactly.
		job.pickupLocation = null;
		job.dropOffLocation = new Location("");
		job.dropOffLocation.setLatitude(-37.0082);
		job.fare = 49;
		assertTrue(db.insertJob(vars, job) > 0);

		Job stored = db.getJob(12);
		assertEquals("Ana", stored.name);
		assertEquals(1700000000000L, stored.time.getTimeInMillis());
		assertEquals(0, stored.pickupLocation.getLatitude(), 0);
		assertEquals(-37.0082, stored.dropOffLocation.getLatitude(), 1e-9);
		assertEquals(49, stored.fare);

		stored.state = Job.STATE_ALLOCATED;
		assertTrue(db.updateJob(vars, stored));
		assertEquals(Job.STATE_ALLOCATED, db.getAllJobs().get(0).state);

		assertTrue(db.deleteJob(vars, job));
		assertNull(db.getJob(12));
		assertEquals(0, db.getAllJobs().size());
		// Deleting a job that is already gone returns false.
		assertTrue(!db.deleteJob(vars, job));
	}

	@Test
	public void queuesUpdatesAndDropsUnsentPackets()
	{
		Packet shutdown = new Packet(Packet.COMMAND_DEVICE_SHUTDOWN, 5);
		shutdown.time = new Date(1700000000000L);
		// The first field contains a comma but is still read back whole as field 0.
		shutdown.appendField("a,b");
		shutdown.appendField("c");
		long row = db.insertUnsentPacket(vars, shutdown);

		Packet read = db.getAllUnsentPackets(vars).get(0);
		assertEquals(row, read.ddbRowID);
		assertEquals(5, read.id);
		assertEquals(shutdown.toString(), read.toString());
		assertEquals("a,b", read.getDataField(0));

		read.setData("d");
		assertTrue(db.updateUnsentPacket(vars, read));
		assertEquals("d", db.getAllUnsentPackets(vars).get(0).getData());
		assertTrue(db.deleteUnsentPacket(vars, row));
		assertEquals(0, db.getAllUnsentPackets(vars).size());
	}

	@Test
	public void upgradeKeepsTheColumnsBothSchemasShare()
	{
		// The file is named "data" and set to version 1, so DbAdapter's first query upgrades it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(vars.getDatabasePath("data"), null);
		old.execSQL("CREATE TABLE jobs (_id integer primary key autoincrement, id integer, status integer, name text, time text, carType text)");
		old.execSQL("INSERT INTO jobs (_id, id, status, name, time, carType) VALUES (3, 12, 2, 'Ana', '1700000000000', 'van')");
		old.execSQL("CREATE TABLE unsent_packets (_id integer primary key autoincrement, id integer, command text, data text)");
		old.execSQL("INSERT INTO unsent_packets (id, command, data) VALUES (5, '31', 'x')");
		old.setVersion(1);
		old.close();

		List<Job> jobs = db.getAllJobs();
		assertEquals(1, jobs.size());
		assertEquals(12, jobs.get(0).id);
		// Status 2 from the old table reads as STATE_DISPATCHED, and a fare absent from the old
		// schema reads as -1.
		assertEquals(Job.STATE_DISPATCHED, jobs.get(0).state);
		assertEquals("Ana", jobs.get(0).name);
		assertEquals(-1, jobs.get(0).fare);
		assertEquals("31", db.getAllUnsentPackets(vars).get(0).command);
		db.close();

		SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(vars.getDatabasePath("data").getPath(), null, 0);
		Cursor c = upgraded.rawQuery("SELECT * FROM jobs", null);
		assertTrue(c.moveToFirst());
		// The upgrade keeps the original _id, drops carType, and sets the version to 2.
		assertEquals(3, c.getInt(c.getColumnIndex("_id")));
		assertEquals(-1, c.getColumnIndex("carType"));
		c.close();
		assertEquals(2, upgraded.getVersion());
		upgraded.close();
	}

	@Test
	public void aFailedUpgradeFailsTheOpenInsteadOfReadingTheOldTables()
	{
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(vars.getDatabasePath("data"), null);
		old.execSQL("CREATE TABLE jobs (_id integer primary key autoincrement, id integer)");
		// An existing temp_jobs table makes the upgrade throw on open, so the old tables are never
		// read.
		old.execSQL("CREATE TABLE temp_jobs (_id integer)");
		old.setVersion(1);
		old.close();

		assertThrows(SQLiteException.class, db::getAllJobs);
	}
}

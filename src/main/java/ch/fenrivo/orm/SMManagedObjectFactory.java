/*
 * Gives every caller the same in-memory instance for one row: finders check the class's
 * SMCachManager first, otherwise load through that class's ORMLite DAO, and register the fresh row
 * with the cache. The find-or-create methods are synchronized on the factory and build new objects
 * with write-through off, so saveNew inserts one complete row and later setters update it.
 * setContext must run before the first getInstance, whose constructor opens the database helper
 * and registers a DAO and a cache per persistent class. The status object lives only in memory and
 * is rebuilt after deleteAllData.
 */
package ch.fenrivo.orm;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Central access to the stored objects. Hands out one cached instance per class and id (through
 * one SMCachManager per class), writes changed objects through to the database and keeps the
 * non-persistent status object. Errors of the database are logged; finders then return null,
 * an empty list or 0.
 */
public class SMManagedObjectFactory {

	private static final String LOGTAG = "SMMOF";
	/**
	 * Fixed cache key of the single status object, which is only ever put into statusCache, never
	 * into a table.
	 */
	private static final int STATUS_ID = 1;
	/**
	 * Id under which findOrCreateUserDetail and hasUserDetail look up the user detail.
	 */
	private static final int USER_DETAIL_ID = 1;

	private static Context context;
	private static volatile SMManagedObjectFactory instance;

	private final SMDatabaseHelper helper;
	/**
	 * Both maps are keyed by the exact entity class and filled together in createDao, so a class
	 * has a DAO exactly when it has a cache.
	 */
	private final HashMap<Class<?>, Dao<?, Integer>> daos = new HashMap<Class<?>, Dao<?, Integer>>();
	private final HashMap<Class<?>, SMCachManager<?>> caches = new HashMap<Class<?>, SMCachManager<?>>();
	/**
	 * Kept apart from caches, so deleteAllData's loop over the tables never reaches it and the
	 * status is reset on its own.
	 */
	private final SMCachManager<SMStatus> statusCache = new SMCachManager<SMStatus>();
	/** Strong reference, so the soft cache cannot lose the status flags. */
	private SMStatus status;

	private Dao<Meter, Integer> meterDao;
	private Dao<CounterEntry, Integer> counterEntryDao;
	private Dao<UserDetail, Integer> userDetailDao;
	private Dao<FeedItemDBO, Integer> feedDao;
	private Dao<UtilityFeedItemDBO, Integer> utilityFeedDao;
	private Dao<ImageDBO, Integer> imageDao;
	private Dao<SavingTip, Integer> savingTipDao;
	private Dao<SavingTipComment, Integer> savingTipCommentDao;
	private Dao<SavingTipReminder, Integer> savingTipReminderDao;
	private Dao<QuizMetadata, Integer> quizMetadataDao;

	private SMManagedObjectFactory() {
		// The static context must already be set, since the helper is built from it here.
		helper = new SMDatabaseHelper(context);
		ConnectionSource cs = helper.getConnectionSource();
		try {
			meterDao = createDao(cs, Meter.class);
			counterEntryDao = createDao(cs, CounterEntry.class);
			userDetailDao = createDao(cs, UserDetail.class);
			feedDao = createDao(cs, FeedItemDBO.class);
			utilityFeedDao = createDao(cs, UtilityFeedItemDBO.class);
			imageDao = createDao(cs, ImageDBO.class);
			savingTipDao = createDao(cs, SavingTip.class);
			savingTipCommentDao = createDao(cs, SavingTipComment.class);
			savingTipReminderDao = createDao(cs, SavingTipReminder.class);
			quizMetadataDao = createDao(cs, QuizMetadata.class);
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not create the DAOs", e);
		}
	}

	/**
	 * Registers the DAO and a fresh empty cache for the class; the cache is typed loosely and
	 * recovered later with cacheOf.
	 */
	private <T> Dao<T, Integer> createDao(ConnectionSource cs, Class<T> cls) throws SQLException {
		Dao<T, Integer> dao = DaoManager.createDao(cs, cls);
		daos.put(cls, dao);
		caches.put(cls, new SMCachManager<SMManagedObject>());
		return dao;
	}

	public static void setContext(Context ctx) {
		// Keeps the application context when there is one, so the long-lived singleton does not
		// hold on to an activity.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/**
	 * The database is opened lazily, on the first access after the singleton is published, so
	 * an upgrade step may call back into the factory.
	 */
	public static SMManagedObjectFactory getInstance() {
		// Double-checked locking: the volatile field is read once into a local, and only a miss
		// takes the class lock, where the check is repeated so two threads cannot both construct a
		// factory.
		SMManagedObjectFactory factory = instance;
		if (factory == null) {
			synchronized (SMManagedObjectFactory.class) {
				if (instance == null) {
					instance = new SMManagedObjectFactory();
				}
				factory = instance;
			}
		}
		return factory;
	}

	// ---------------------------------------------------------------- DAOs and cache

	Dao<Meter, Integer> getMeterDao() {
		return meterDao;
	}

	Dao<CounterEntry, Integer> getCounterEntryDao() {
		return counterEntryDao;
	}

	Dao<UserDetail, Integer> getUserDetailDao() {
		return userDetailDao;
	}

	Dao<FeedItemDBO, Integer> getRSSFeedDao() {
		return feedDao;
	}

	Dao<UtilityFeedItemDBO, Integer> getRSSUtilityFeedDao() {
		return utilityFeedDao;
	}

	Dao<ImageDBO, Integer> getImageDao() {
		return imageDao;
	}

	@SuppressWarnings("unchecked")
	private <T> Dao<T, Integer> daoOf(Class<?> cls) {
		// Unchecked cast; lookups use the exact runtime class, and a class never passed to
		// createDao gives null.
		return (Dao<T, Integer>) daos.get(cls);
	}

	@SuppressWarnings("unchecked")
	private <T extends SMManagedObject> SMCachManager<T> cacheOf(Class<?> cls) {
		return (SMCachManager<T>) caches.get(cls);
	}

	/** Returns the cached instance for the row, or caches the row itself. */
	private synchronized <T extends SMManagedObject> T cached(T row) {
		// A null row, as queryForId gives for an absent id, passes through as null.
		if (row == null) {
			return null;
		}
		SMCachManager<T> cache = cacheOf(row.getClass());
		// When an instance is already cached, the fresh row is dropped with its loaded values.
		// Example: two queries each return a new object for counter entry 5; the first is cached
		// and returned, and the second call returns that same first object.
		T cachedObject = cache.get(row.getUniqueCashID());
		if (cachedObject != null) {
			return cachedObject;
		}
		row.setCash(cache);
		cache.put(row.getUniqueCashID(), row);
		return row;
	}

	private <T extends SMManagedObject> ArrayList<T> cached(List<T> rows) {
		// Keeps the query's order and size; each element is replaced by the instance the cache
		// already holds for its id, if any.
		ArrayList<T> result = new ArrayList<T>(rows.size());
		for (T row : rows) {
			result.add(cached(row));
		}
		return result;
	}

	/** Cached instance with the id, else loaded from the database, else null. */
	private <T extends SMManagedObject> T find(Class<T> cls, int id) {
		// A cache hit returns without touching the database; on a miss, an absent id yields null
		// through queryForId and cached.
		T object = this.<T> cacheOf(cls).get(id);
		if (object == null) {
			try {
				object = cached(this.<T> daoOf(cls).queryForId(id));
			} catch (SQLException e) {
				// A database error also ends in null, so callers cannot tell it from a missing
				// row.
				Log.e(LOGTAG, "Could not load " + cls.getSimpleName() + " " + id, e);
			}
		}
		return object;
	}

	/** Saves a new object built with auto create off, caches it and switches write-through on. */
	private <T extends SMDBManagedObject<Integer, T>> T saveNew(T object) throws SQLException {
		// Inserts before caching and before write-through is switched on, so setters called after
		// saveNew update an existing row; if create throws, the object is neither cached nor
		// switched on.
		this.<T> daoOf(object.getClass()).create(object.getSelf());
		cached(object);
		object.setAutoCreateByChange(true);
		return object;
	}

	// ---------------------------------------------------------------- writing

	public void createOrUpdate(SMDBManagedObject<?, ?> object) {
		try {
			// The DAO is chosen by the object's runtime class, like the cache below.
			Dao<Object, Integer> dao = daoOf(object.getClass());
			// Id 0 with no row 0 stored is inserted with create; any other id, or an existing row
			// 0, goes to createOrUpdate, which updates a stored id and inserts otherwise.
			if (object.getUniqueCashID() == 0 && !dao.idExists(0)) { // a caller-supplied id may be 0
				dao.create(object.getSelf());
			} else {
				dao.createOrUpdate(object.getSelf());
			}
			SMCachManager<SMManagedObject> cache = cacheOf(object.getClass());
			synchronized (this) {
				// The saved object becomes the cached instance for its id, replacing any other
				// instance held there, so later finders return the object just saved.
				if (cache.get(object.getUniqueCashID()) != object) {
					object.setCash(cache);
					cache.put(object.getUniqueCashID(), object);
				}
			}
			if (object instanceof SavingTip) {
				Collection<SavingTipComment> comments = ((SavingTip) object).getComments();
				if (comments != null) {
					// Iterates a copy, so the loop is not disturbed if saving a comment changes
					// the tip's collection; each comment gets this tip first so its stored
					// reference points here.
					for (SavingTipComment comment : new ArrayList<SavingTipComment>(comments)) {
						comment.setSavingTip((SavingTip) object);
						createOrUpdate(comment);
					}
				}
			}
		} catch (SQLException e) {
			// One failure ends the whole save, including comments not yet reached; nothing is
			// rethrown.
			Log.e(LOGTAG, "Could not save " + object.getClass().getSimpleName(), e);
		}
	}

	void delete(SMDBManagedObject<?, ?> object) {
		try {
			// Removes only the row by its id; the instance stays in its class's cache.
			this.<Object> daoOf(object.getClass()).deleteById(object.getUniqueCashID());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not delete " + object.getClass().getSimpleName(), e);
		}
	}

	/** Empties every table and cache and starts with a new status object. */
	public synchronized void deleteAllData() {
		// Every registered class is cleared even after one table fails, and each cache is emptied
		// by keeping no ids.
		for (Class<?> cls : daos.keySet()) {
			try {
				TableUtils.clearTable(helper.getConnectionSource(), cls);
			} catch (SQLException e) {
				Log.e(LOGTAG, "Could not clear " + cls.getSimpleName(), e);
			}
			cacheOf(cls).removeAllExcept(Collections.<Integer> emptySet());
		}
		// Dropping both the strong reference and the cached entry makes the next findStatusObject
		// build a new status with no flags.
		status = null;
		statusCache.remove(STATUS_ID);
	}

	public void deleteSavingTipsExcept(List<SavingTip> keep) {
		// Ids to keep; an empty list removes every stored tip, and duplicates collapse in the set.
		Set<Integer> ids = new HashSet<Integer>();
		for (SavingTip tip : keep) {
			ids.add(tip.getId());
		}
		try {
			for (SavingTip tip : savingTipDao.queryForAll()) {
				if (!ids.contains(tip.getId())) {
					// Comments and the reminder go before the tip row, so no stored comment or
					// reminder is left pointing at a removed tip; the reminder is keyed by the
					// tip's own id.
					for (SavingTipComment comment : savingTipCommentDao.queryForEq(
							SavingTipComment.DB_SAVING_TIP_ID_FIELD_NAME, tip.getId())) {
						savingTipCommentDao.delete(comment);
						cacheOf(SavingTipComment.class).remove(comment.getCommentId());
					}
					savingTipReminderDao.deleteById(tip.getId());
					cacheOf(SavingTipReminder.class).remove(tip.getId());
					savingTipDao.deleteById(tip.getId());
				}
			}
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not delete saving tips", e);
		}
		// Runs even after a database error, so the tip cache keeps only the listed ids whatever
		// the tables still hold.
		cacheOf(SavingTip.class).removeAllExcept(ids);
	}

	// ---------------------------------------------------------------- password

	String obfuscatText(String text) {
		// Null stays null; otherwise the UTF-8 bytes are Base64-encoded on one line, so "ab"
		// becomes "YWI=".
		if (text == null) {
			return null;
		}
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	String deobfuscatText(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new String(Base64.decode(text, Base64.NO_WRAP), "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- status and user

	public synchronized SMStatus findStatusObject() {
		// Built on first use and kept both in the field and in statusCache, so every caller shares
		// one instance until deleteAllData.
		if (status == null) {
			status = new SMStatus();
			status.setCash(statusCache);
			statusCache.put(STATUS_ID, status);
		}
		return status;
	}

	public synchronized UserDetail findOrCreateUserDetail() {
		// Synchronized, so two first callers cannot both insert a user detail.
		UserDetail user = find(UserDetail.class, USER_DETAIL_ID);
		if (user == null) {
			user = new UserDetail();
			// Write-through stays off until saveNew has inserted the row; after a failed insert it
			// is switched on again and the unsaved object is still returned.
			user.setAutoCreateByChange(false);
			try {
				saveNew(user);
			} catch (SQLException e) {
				Log.e(LOGTAG, "Could not create the user detail", e);
				user.setAutoCreateByChange(true);
			}
		}
		return user;
	}

	/** True once a login has set the user's id; a wipe resets it. */
	public boolean hasUserDetail() {
		// Only reads the cache or the table; unlike findOrCreateUserDetail it never creates a row.
		UserDetail user = find(UserDetail.class, USER_DETAIL_ID);
		return user != null && user.getUserID() != UserDetail.INVALID_USER_ID;
	}

	// ---------------------------------------------------------------- meters

	public ArrayList<Meter> findAllMeter() {
		try {
			// Ascending by id, handed out as the cached instances.
			return cached(meterDao.queryBuilder().orderBy(Meter.ID_FIELD_NAME, true).query());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not load the meters", e);
			return new ArrayList<Meter>();
		}
	}

	public ArrayList<Meter> findAllRealMeter() {
		try {
			// Leaves out the row whose id equals UserDetail.INVALID_CURRENT_METER_ID, which
			// findOrCreateMeterByMeterID can still create like any other meter.
			return cached(meterDao.queryBuilder().orderBy(Meter.ID_FIELD_NAME, true).where()
					.ne(Meter.ID_FIELD_NAME, UserDetail.INVALID_CURRENT_METER_ID).query());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not load the meters", e);
			return new ArrayList<Meter>();
		}
	}

	public Meter findMeterByMeterId(int meterId) {
		return find(Meter.class, meterId);
	}

	public synchronized Meter findOrCreateMeterByMeterID(int meterId) {
		// Synchronized so two callers asking for the same new id get one instance; unlike the
		// other find-or-create methods, no saveNew call is made here.
		Meter meter = find(Meter.class, meterId);
		if (meter == null) {
			meter = new Meter();
			// writes the new meter through and caches it
			meter.setMeterID(meterId);
		}
		return meter;
	}

	// ---------------------------------------------------------------- counter entries

	private QueryBuilder<CounterEntry, Integer> counterEntryQuery(int meterId,
			boolean onlyNotDeleted, boolean newestFirst) throws SQLException {
		QueryBuilder<CounterEntry, Integer> qb = counterEntryDao.queryBuilder();
		// Ordered by timestamp, then by dbid in the same direction, so two readings at one instant
		// keep a fixed order; newestFirst true sorts both descending.
		qb.orderBy(CounterEntry.TIMESTAMP_FIELD_NAME, !newestFirst)
				.orderBy(CounterEntry.DBID_FIELD_NAME, !newestFirst);
		Where<CounterEntry, Integer> where = qb.where();
		// Both branches filter on the meter; onlyNotDeleted adds the NULL-or-false test on the
		// deleted column.
		if (onlyNotDeleted) {
			// a NULL in the deleted column means not deleted
			where.and(where.eq(CounterEntry.METER_ID_FIELD_NAME, meterId),
					where.or(where.isNull(CounterEntry.DELETED_FIELD_NAME),
							where.eq(CounterEntry.DELETED_FIELD_NAME, false)));
		} else {
			where.eq(CounterEntry.METER_ID_FIELD_NAME, meterId);
		}
		return qb;
	}

	List<CounterEntry> findAllCounterEntry() {
		try {
			// Entries of all meters, with no ordering requested.
			return cached(counterEntryDao.queryForAll());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not load the counter entries", e);
			return new ArrayList<CounterEntry>();
		}
	}

	CounterEntry findCounterEntry(Integer id) {
		return find(CounterEntry.class, id);
	}

	/** The meter's readings that are not deleted, newest first. */
	public ArrayList<CounterEntry> findCounterEntryByMeterId(int meterId) {
		return findCounterEntries(meterId, true);
	}

	/** The meter's readings that are not deleted, oldest first. */
	public ArrayList<CounterEntry> findCounterEntryByMeterIdASC(int meterId) {
		return findCounterEntries(meterId, false);
	}

	private ArrayList<CounterEntry> findCounterEntries(int meterId, boolean newestFirst) {
		try {
			return cached(counterEntryQuery(meterId, true, newestFirst).query());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not load the counter entries", e);
			return new ArrayList<CounterEntry>();
		}
	}

	CloseableIterator<CounterEntry> getLazyCounterEntryInteratorByMeterID(int meterId) {
		// Without a flag, deleted entries are left out.
		return getLazyCounterEntryInteratorByMeterID(meterId, true);
	}

	/** An untouched iterator, newest first; its cursor already sits on row 0. */
	CloseableIterator<CounterEntry> getLazyCounterEntryInteratorByMeterID(int meterId,
			Boolean onlyNotDeleted) {
		try {
			// The Boolean flag is unboxed when the query is built, so null fails there; errors are
			// rethrown instead of logged away, and the caller must close the iterator to release
			// its cursor.
			return counterEntryDao.iterator(counterEntryQuery(meterId, onlyNotDeleted, true).prepare());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not iterate the counter entries", e);
			throw new IllegalStateException(e);
		}
	}

	public long getCounterEntryCount(int meterId) {
		return getCounterEntryCount(meterId, true);
	}

	public long getCounterEntryCount(int meterId, boolean onlyNotDeleted) {
		try {
			QueryBuilder<CounterEntry, Integer> qb = counterEntryQuery(meterId, onlyNotDeleted, true);
			// Turns the same filtered query into a COUNT, so the number matches the lists and
			// iterators for the same flag; an error gives 0, the same as a meter without readings.
			qb.setCountOf(true);
			return counterEntryDao.countOf(qb.prepare());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not count the counter entries", e);
			return 0;
		}
	}

	/** The entry of the meter at exactly this time, deleted or not, else a new saved one. */
	public synchronized CounterEntry findOrCreateCounterEntryWithDate(int meterId, Date timestamp) {
		try {
			// Matches the meter and the exact timestamp whatever the deleted flag, and takes the
			// first row if there are several.
			List<CounterEntry> rows = counterEntryDao.queryBuilder().where()
					.eq(CounterEntry.METER_ID_FIELD_NAME, meterId).and()
					.eq(CounterEntry.TIMESTAMP_FIELD_NAME, timestamp).query();
			if (!rows.isEmpty()) {
				return cached(rows.get(0));
			}
			CounterEntry entry = new CounterEntry();
			// Write-through is off while meter, timestamp, deleted flag and creation time are set,
			// so saveNew inserts them as one row; created is the current time.
			entry.setAutoCreateByChange(false);
			entry.setMeterId(meterId);
			entry.setTimestamp(timestamp);
			entry.setDeleted(false);
			entry.setCreated(new Date());
			return saveNew(entry);
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not find or create a counter entry", e);
			return null;
		}
	}

	// ---------------------------------------------------------------- feeds and images

	public ArrayList<FeedItemDBO> findAllFeeds() {
		try {
			// Newest first, with dbid breaking ties.
			return cached(feedDao.queryBuilder().orderBy(FeedItemDBO.TIMESTAMP_FIELD_NAME, false)
					.orderBy(FeedItemDBO.DBID_FIELD_NAME, false).query());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not load the feeds", e);
			return new ArrayList<FeedItemDBO>();
		}
	}

	public ArrayList<UtilityFeedItemDBO> findAllUtilityFeeds() {
		try {
			return cached(utilityFeedDao.queryBuilder()
					.orderBy(UtilityFeedItemDBO.TIMESTAMP_FIELD_NAME, false)
					.orderBy(UtilityFeedItemDBO.DBID_FIELD_NAME, false).query());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not load the utility feeds", e);
			return new ArrayList<UtilityFeedItemDBO>();
		}
	}

	public long getUnreadFeedCount() {
		try {
			QueryBuilder<FeedItemDBO, Integer> qb = feedDao.queryBuilder();
			qb.setCountOf(true);
			// Only rows whose read column equals false are counted; SQL equality never matches
			// NULL.
			qb.where().eq(FeedItemDBO.READ_FIELD_NAME, false);
			return feedDao.countOf(qb.prepare());
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not count the unread feeds", e);
			return 0;
		}
	}

	private <T> List<T> findByDateAndTitle(Dao<T, Integer> dao, String dateField, String titleField,
			Date date, String title) throws SQLException {
		Where<T, Integer> where = dao.queryBuilder().where().eq(dateField, date).and();
		// A null title needs IS NULL because = NULL matches no row, so an item without a title is
		// found again instead of being stored twice.
		if (title == null) {
			where.isNull(titleField);
		} else {
			where.eq(titleField, title);
		}
		return where.query();
	}

	public synchronized FeedItemDBO findOrCreateFeedByDateAndTitle(Date date, String title) {
		// Lookup and insert happen under the factory lock, so two concurrent calls with the same
		// date and title store one row.
		try {
			List<FeedItemDBO> rows = findByDateAndTitle(feedDao, FeedItemDBO.TIMESTAMP_FIELD_NAME,
					FeedItemDBO.TITLE_FIELD_NAME, date, title);
			if (!rows.isEmpty()) {
				return cached(rows.get(0));
			}
			FeedItemDBO item = new FeedItemDBO();
			item.setAutoCreateByChange(false);
			item.setDate(date);
			item.setItemTitle(title);
			return saveNew(item);
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not find or create a feed", e);
			return null;
		}
	}

	public synchronized UtilityFeedItemDBO findOrCreateUtilityFeedByDateAndTitle(Date date,
			String title) {
		try {
			List<UtilityFeedItemDBO> rows = findByDateAndTitle(utilityFeedDao,
					UtilityFeedItemDBO.TIMESTAMP_FIELD_NAME, UtilityFeedItemDBO.TITLE_FIELD_NAME,
					date, title);
			if (!rows.isEmpty()) {
				return cached(rows.get(0));
			}
			UtilityFeedItemDBO item = new UtilityFeedItemDBO();
			item.setAutoCreateByChange(false);
			item.setDate(date);
			item.setItemTitle(title);
			return saveNew(item);
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not find or create a utility feed", e);
			return null;
		}
	}

	ImageDBO findOrCreateImageByFeedID(int feedId) {
		return findOrCreateImage(feedId);
	}

	/** Utility feed images are keyed by the negative feed id, apart from the news feed's. */
	ImageDBO findOrCreateImageByUtilityFeedID(int feedId) {
		// Example: utility feed 4 uses key -4, while news feed 4 uses key 4.
		return findOrCreateImage(-feedId);
	}

	private synchronized ImageDBO findOrCreateImage(int key) {
		try {
			// Looks up by the feed key column, not by the image's own id.
			List<ImageDBO> rows = imageDao.queryForEq(ImageDBO.FEEDID_FIELD_NAME, key);
			if (!rows.isEmpty()) {
				return cached(rows.get(0));
			}
			ImageDBO image = new ImageDBO();
			image.setAutoCreateByChange(false);
			image.setFeedDbId(key);
			return saveNew(image);
		} catch (SQLException e) {
			Log.e(LOGTAG, "Could not find or create an image", e);
			return null;
		}
	}

	// ---------------------------------------------------------------- saving tips

	public SavingTip findSavingTipById(int id) {
		return find(SavingTip.class, id);
	}

	public SavingTipReminder findSavingTipReminder(SavingTip tip) {
		// A reminder shares its tip's id, so it is found by that id; the tip must not be null.
		return find(SavingTipReminder.class, tip.getId());
	}
}

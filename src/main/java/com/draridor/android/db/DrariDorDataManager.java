package com.draridor.android.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import com.draridor.android.db.dao.MountainDao;
import com.draridor.android.db.dao.MountainFavoriteDao;
import com.draridor.android.db.dao.MountainLocationDao;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.DbMountainFavorite;
import com.draridor.android.db.model.DbMountainLocation;
import com.draridor.android.db.table.MountainFavoritesTable;
import com.draridor.android.util.BaseStartStop;
import com.draridor.android.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary manager class for reference data for DrariDor, ie Mountains and ski areas.
 * This class controls the SQLite db and all managed contents.
 * <p>
 * Db access happens on the calling thread.
 */
public class DrariDorDataManager extends BaseStartStop {

    private Context context;
    private SQLiteDatabase db;
    private MountainDao mtnDao;
    private MountainLocationDao mtnLocationsDao;
    private MountainFavoriteDao mtnFavoritesDao;

    /**
     * Only the context is kept here; the database and the DAOs stay null until start() runs.
     */
    public DrariDorDataManager(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getDb() {

        return db;
    }

    /**
     * Start - open the SQLite db (or re-open it if it was closed) and create the DAOs.
     * Must be called before any other data methods.
     */
    @Override
    public void start() {

        // First start: the helper copies the shipped db if the file is missing, then opens it
        // writable, which runs onOpen and creates the favorites table.
        if (db == null) {
            SQLiteOpenHelper drariDorOpenHelper = new DrariDorOpenHelper(this.context);

            db = drariDorOpenHelper.getWritableDatabase();

            mtnDao = new MountainDao(db);
            mtnLocationsDao = new MountainLocationDao(db);
            mtnFavoritesDao = new MountainFavoriteDao(db);

        } else if (db != null && !db.isOpen()) {
            // A closed db is reopened by file path and not through the helper, so onOpen does not
            // run again for it.
            db = SQLiteDatabase.openDatabase(this.context.getDatabasePath(DrariDorOpenHelper.DB_NAME).getAbsolutePath(),
                    null, SQLiteDatabase.OPEN_READWRITE);

            // The DAOs are rebuilt because the old ones hold the closed database instance.
            mtnDao = new MountainDao(db);
            mtnLocationsDao = new MountainLocationDao(db);
            mtnFavoritesDao = new MountainFavoriteDao(db);

        }

        // If db is open when start() is called, neither branch runs and the existing DAOs are
        // kept.
        Log.i("DrariDor", "DataManagerImpl start, db open status: " + db.isOpen());

        super.start();
    }

    /**
     * Stop, closes the database if it is open.
     */
    @Override
    public void stop() {

        // stop() needs start() to have run at least once, because db is dereferenced without a
        // null check.
        if (db.isOpen()) {
            db.close();
        }

        super.stop();
    }

    /**
     * Physically close the Mtn database, then open it.
     */
    public void bounce() {
        // The db reference is kept after stop(), so the start() below takes the reopen-by-path
        // branch.
        this.stop();
        SystemClock.sleep(1000);
        this.start();
    }

    public long saveMountain(DbMountain mtn) {
        // -1 is returned when the save throws; otherwise the DAO result is returned as is.
        long retval = -1;
        try {
            Log.d("DrariDor", "saveMountain name:" + mtn.getName() + " systemId:" + mtn.getSystemId());

            retval = mtnDao.save(mtn);
        } catch (SQLException e) {

            Log.e("DrariDor", "Error saving mountain (may be harmless if mountain already exists):" + e.getMessage());
        }

        // Location rows are written only for a positive result, so a failed or skipped save never
        // adds location data.
        if (retval > 0) {

            locationProcess(mtn);
        }

        return retval;
    }

    /**
     * Save a list of mountains to the database.
     * <p>
     * The saves run inside a single transaction. The db rows are identified by systemId;
     * only mountains whose systemId is not already in the db are saved, the others are skipped.
     *
     * @param mtns
     */
    public void saveMountains(List<DbMountain> mtns) {

        // get ids already in the db
        List<DbMountain> allKnownMountainsShallow = mtnDao.getAllIdsOnly();
        // Only systemIds are compared, so a mountain already in the table is skipped even if its
        // other fields changed; use updateMountains for those.
        List<String> systemIdsAllKnown = getSystemIdList(allKnownMountainsShallow);

        // get ids of the save-list to determine which of these
        // are absolutely new, needing insertion
        List<String> systemIdsForSaving = getSystemIdList(mtns);
        // After this, systemIdsForSaving holds only the ids that are not in the db yet. For
        // example, with saved {A,B} and db {B}, it is {A}.
        systemIdsForSaving.removeAll(systemIdsAllKnown);

        try {
            // transact all saves at once
            db.beginTransaction();
            for (DbMountain mtn : mtns){

                // see which systemIds from the list are new (ie: not already in the table).
                // delegate to single mountain save method, which takes care of the rest..
                if (systemIdsForSaving.contains(mtn.getSystemId())) {
                    // saveMountain catches its own SQLException, so one failing row does not stop
                    // the batch.
                    saveMountain(mtn);
                }
            }

        } catch (android.database.SQLException e) {

            Log.e("DrariDor", "saveMountains batch error", e);
        } finally {

            // The transaction is marked successful even after an error, so any saves that finished
            // are committed and not rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * The output keeps the input order and any duplicates. A null systemId is added as null.
     */
    public List<String> getSystemIdList(List<DbMountain> mtns) {

        List<String> sids = new ArrayList<String>();

        for (DbMountain mtn : mtns) {
            sids.add(mtn.getSystemId());
        }

        return sids;
    }

    /**
     * Update a single database mountain entry, and its location data if a row was updated.
     *
     * @param mtn - the mountain to update
     */
    public void updateMountain(DbMountain mtn) {

        // A mountain that is not in the table updates nothing and gets no location processing;
        // this method never inserts.
        int affectedRows = mtnDao.update(mtn);
        if (affectedRows > 0) {

            locationProcess(mtn);
        }
    }

    public void updateMountains(List<DbMountain> mtns) {

        for (DbMountain mtn : mtns) {

            updateMountain(mtn);
        }
    }

    /**
     * Delete a mountain with the given long id. Is an idempotent method (safe to call this method multiple times on already non-existent data)
     *
     * @param id - the id from a Mountain that is to be deleted entirely
     */
    public void deleteMountain(long id) {

        // before delete, get the systemid
        DbMountain mountain = mtnDao.get(id);
        if (mountain != null) {

            // Favorites and location rows are keyed by systemId, so they are deleted first, while
            // the mountain row is still there to supply it.
            mtnFavoritesDao.deleteForAll(mountain.getSystemId());
            mtnLocationsDao.delete(mountain.getSystemId());
            mtnDao.delete(id);
        }
    }

    /**
     * Delete the mountain with the given systemId. Is an idempotent method (safe to call this method multiple times on already non-existent data)
     *
     * @param systemId - the systemId of the mountain that is to be deleted entirely
     */
    public void deleteMountain(String systemId) {

        DbMountain mountain = mtnDao.getBySystemId(systemId);
        if (mountain != null) {

            mtnFavoritesDao.deleteForAll(mountain.getSystemId());
            mtnLocationsDao.delete(mountain.getSystemId());
            mtnDao.delete(mountain.getId());
        }
    }

    public void deleteMountains(List<String> systemIds) {

        try {
            // transact all deletes at once
            db.beginTransaction();

            for (String systemId : systemIds) {

                deleteMountain(systemId);
            }

        } catch (android.database.SQLException e) {

            Log.e("DrariDor", "deleteMountains batch error", e);
        } finally {

            // As in saveMountains, the transaction is committed even after an error, so deletes
            // that finished are kept.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

    }

    public DbMountain getMountain(long id) {

        return mtnDao.get(id);
    }

    public List<DbMountain> getAllMountains() {

        return mtnDao.getAll();
    }

    public DbMountain getMountainByName(String name) {

        return mtnDao.getByName(name);
    }

    public DbMountain getMountainBySystemId(String systemId) {

        return mtnDao.getBySystemId(systemId);
    }


    public List<String> getSystemIdsWithLastSyncTimestampNewerThan(long ts) {

        return mtnDao.getSystemIdsWithLastSyncTimestampNewerThan(ts);
    }

    /**
     * Each location hit costs one more lookup by systemId. Locations with no matching mountain row
     * are dropped, and the order follows getByProximity.
     */
    public List<DbMountain> getMountainsWithinProximity(final double latitude, final double longitude, String proximity) {

        Log.i("DrariDor", "getting all mtns within proximity of lat/lng:" + latitude + "/" + longitude);

        long started = SystemClock.elapsedRealtime();
        List<DbMountain> retval = new ArrayList<DbMountain>();

        List<DbMountainLocation> mtnsRaw = mtnLocationsDao.getByProximity(latitude, longitude, proximity);

        // populate raw proximities into list of Mtns with detail
        if (mtnsRaw != null && !mtnsRaw.isEmpty()) {

            for (DbMountainLocation mtnrow : mtnsRaw) {

                // The location rows carry only coordinates and systemId, so the full mountain is
                // loaded for each one.
                DbMountain mtn = mtnDao.getBySystemId(mtnrow.systemId);

                if (mtn != null) {
                    retval.add(mtn);
                }
            }
        }

        Log.d("DrariDor", "  mtns proximity finished, duration:" + (SystemClock.elapsedRealtime() - started));

        return retval;
    }


    /**
     * Search for mountains or areas by name.
     *
     * @param query
     * @return
     */
    public List<DbMountain> searchForMountainsByName(String query) {

        return mtnDao.searchByName(query);
    }

    //
    // FAVORITES METHODS
    //
    /**
     * Favorite a mountain.
     * - insert the favorite row if it does not exist yet, otherwise update its status
     * - status is favorited-synced (1) when synced, else favorited (0)
     *
     * @param systemId - find the favorite only for this systemId
     * @param userName - ...and just for this user
     * @param isSynced
     */
    public void favoriteMountain(String systemId, String userName, boolean isSynced) {

        // Status 0 means favorited and status 1 means favorited-synced; other values are treated
        // as not favorited by isFavorite.
        DbMountainFavorite favorite = mtnFavoritesDao.get(systemId, userName);

        if (favorite == null) {

            // full entry for insert
            if (isSynced) {
                mtnFavoritesDao.insert(new DbMountainFavorite(systemId, userName, MountainFavoritesTable.STATUS_FAVORITED_SYNCED));
            } else {
                mtnFavoritesDao.insert(new DbMountainFavorite(systemId, userName, MountainFavoritesTable.STATUS_FAVORITED));
            }
        } else {

            // partial entry for update-status
            if (isSynced) {
                // An existing row with any status, including unfavorited, is turned back into a
                // favorite here.
                mtnFavoritesDao.markAsFavoritedSynced(systemId, userName);
            } else {
                mtnFavoritesDao.markAsFavorited(systemId, userName);
            }
        }
    }

    /**
     * Unfavorite a mountain.
     * - when synced, delete the favorite row, otherwise mark it as unfavorited
     *
     * @param systemId
     * @param userName
     * @param isSynced
     */
    public void unfavoriteMountain(String systemId, String userName, boolean isSynced) {

        DbMountainFavorite favorite = mtnFavoritesDao.get(systemId, userName);

        // When no row exists there is nothing to unfavorite, so the call does nothing.
        if (favorite != null) {
            if (isSynced) {
                // Once synced, the unfavorite needs no local record and the row is removed. If it
                // is not synced, the row stays with its changed status so a later sync can see it.
                mtnFavoritesDao.delete(systemId, userName);
            } else {
                mtnFavoritesDao.markAsUnfavorited(systemId, userName);
            }
        }
    }

    /**
     * Check the Favorite table to see if an entry exists with the given systemId and user
     * whose status is favorited (0) or favorited-synced (1).
     *
     * @return
     */
    public boolean isFavorite(String systemId, String userName) {

        DbMountainFavorite favorite = mtnFavoritesDao.get(systemId, userName);

        // A row that is present but has any other status, such as unfavorited, counts as not
        // favorite.
        return favorite != null && (favorite.status == MountainFavoritesTable.STATUS_FAVORITED_SYNCED ||
                favorite.status == MountainFavoritesTable.STATUS_FAVORITED);
    }

    /**
     * Get all favorited mountains for the given user name. If no favorites exist for that user, then
     * return an empty list. If only unfavorites exist, but no favorites, the return
     * empty list as well.
     *
     * @param userName
     * @return
     */
    public List<DbMountain> getFavoriteMountains(String userName) {

        List<DbMountain> mtns = new ArrayList<DbMountain>();
        List<DbMountainFavorite> favorites = mtnFavoritesDao.getAll(userName);

        for (DbMountainFavorite fav : favorites) {
            // Rows with other statuses are kept in the table for sync but left out of this list.
            // Favorites whose mountain row is missing are skipped.
            if (fav.status == MountainFavoritesTable.STATUS_FAVORITED_SYNCED ||
                    fav.status == MountainFavoritesTable.STATUS_FAVORITED) {

                DbMountain mountain = mtnDao.getBySystemId(fav.systemId);
                if (mountain != null) {

                    mtns.add(mountain);
                }
            }
        }

        return mtns;
    }

    /**
     * Get the raw database rows of the favorites for the given user, with any status.
     *
     * @param userName
     * @return
     */
    public List<DbMountainFavorite> getRawFavoriteMountainsForSync(String userName) {

        // Unlike getFavoriteMountains, statuses are not filtered here, so the sync also sees
        // unfavorited rows.
        return mtnFavoritesDao.getAll(userName);
    }

    public int getNumberOfActiveFavs(String userName) {

        return mtnFavoritesDao.getNumberOfActiveFavs(userName);
    }

    /**
     * Determine if this row is one that needs new location metadata
     * generated (ie, does NOT exist in db), or does exist but has changed
     * coords, so needs to be updated.
     *
     * @param mtn
     */
    private void locationProcess(DbMountain mtn) {

        DbMountainLocation location = mtnLocationsDao.get(mtn.getSystemId());

        // insert if does not exist
        if (location == null) {


            doLocationUpdate(mtn, false);

        } else {
            // only update if change in lat/lng detected
            if (mtn.getLatitude() != location.latitude ||
                    mtn.getLongitude() != location.longitude) {

                doLocationUpdate(mtn, true);
            }
        }
    }

    /**
     * Perform the actual insert/update of location data.
     *
     * @param mtn -
     * @param isUpdate - set to true if this is an update of existing location data,
     *                 so an update is done rather than an insert of the tuple.
     */
    private void doLocationUpdate(DbMountain mtn, boolean isUpdate) {

        // update row
        double latitude = mtn.getLatitude();
        double longitude = mtn.getLongitude();
        double coslat = Math.cos(MathUtil.deg2rad(latitude));
        double sinlat = Math.sin(MathUtil.deg2rad(latitude));
        double coslng = Math.cos(MathUtil.deg2rad(longitude));
        double sinlng = Math.sin(MathUtil.deg2rad(longitude));

        DbMountainLocation dbl = new DbMountainLocation();
        dbl.coslat = coslat;
        dbl.coslng = coslng;
        dbl.latitude = latitude;
        dbl.longitude = longitude;
        dbl.sinlat = sinlat;
        dbl.sinlng = sinlng;
        dbl.systemId = mtn.getSystemId();

        if (isUpdate) {

            mtnLocationsDao.update(dbl);
        } else {

            mtnLocationsDao.insert(dbl);
        }
    }
}

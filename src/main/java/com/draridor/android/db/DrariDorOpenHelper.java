package com.draridor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draridor.android.db.table.MountainFavoritesTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used for copying the shipped db from the assets directory and opening it.
 */
public class DrariDorOpenHelper extends SQLiteOpenHelper {

    private Context context;

    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "draridor";


    DrariDorOpenHelper(Context context) {

        // A null factory selects the default cursor factory. DB_VERSION must match the shipped
        // file's user_version, otherwise onUpgrade runs, and it does nothing.
        super(context, DB_NAME, null, DB_VERSION);
        Log.d("DrariDor",  "OpenHelper instantiated");

        this.context = context;

        // The copy runs before any getWritableDatabase call, so the helper opens the shipped file
        // and does not create an empty one.
        init();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Table creation needs write access; a read-only open skips it.
        if (!db.isReadOnly()) {

            createNonShippedTablesIfNotExist(db);
        }
    }

    /**
     * This is left empty because the schema comes from the shipped asset; it only runs if the db
     * file is missing when it is opened.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i("DrariDor", "OpenHelper onUpgrade -- oldVersion:" + oldVersion + " newVersion:" + newVersion);


    }

    private void init() {

        createDatabase();
    }


    /**
     * Copies the shipped database from the assets if the database does not exist yet.
     * */
    private void createDatabase() {

        boolean dbExist = databaseExists();

        if (!dbExist) {

            Log.i("DrariDor",  "OpenHelper createDatabase, database does NOT exist, will be copied/created...");

            try {

                copyDatabase();
            } catch (IOException e) {

                // A failed copy leaves no partial file behind, so the next start copies again, and
                // this start fails instead of opening an empty or truncated db.
                Log.e("DrariDor",  "OpenHelper error copying database " + e.getMessage(), e);
                this.context.getDatabasePath(DB_NAME).delete();
                throw new IllegalStateException("OpenHelper error copying database", e);
            }

        }
    }

    /**
     * Copies the database from the local assets-folder to the database path
     * in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDatabase() throws IOException{

        //Open your local db as the input stream
        InputStream myInput = this.context.getAssets().open("draridor-ship.sqlite");

        // Path of the db file
        File dbfile = this.context.getDatabasePath(DB_NAME);
        // The databases directory may not exist yet on a fresh install, and FileOutputStream does
        // not create parent directories.
        dbfile.getParentFile().mkdirs();

        Log.i("DrariDor",  "OpenHelper copyDatabase creating file at path:" + dbfile.getAbsolutePath());
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(dbfile.getAbsolutePath());

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        try {
            // read returns -1 at the end of the stream. A zero-length read also ends the loop.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
        } finally {
            // Closed on failure too; createDatabase then removes the partly written file.
            myOutput.close();
            myInput.close();
        }

    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     */
    private boolean databaseExists()
    {
        // Only the file's presence is checked; a failed copy removes its partly written file, so
        // the copy is tried again.
        File dbfile = this.context.getDatabasePath(DB_NAME);
        return dbfile.exists();
    }

    /**
     * Called on db open to create the tables that are not in the shipped db
     * (mountain_favorites) if they do not exist yet.
     *
     * @param db
     */
    private void createNonShippedTablesIfNotExist(SQLiteDatabase db) {

        // The shipped db has no favorites table, so it is created on the first writable open.
        if (!tableExists("mountain_favorites", db)) {

            Log.d("DrariDor", "OpenHelper creating non-shipped table mountain_favorites");
            MountainFavoritesTable.onCreate(db);
        }
    }

    private boolean tableExists(String tablename, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name from sqlite_master WHERE type='table' AND name=?", new String[]{tablename});
        // moveToFirst is true only when a matching row exists.
        boolean recordsExist = c.moveToFirst();

        if (!c.isClosed()) {

            c.close();
        }

        return recordsExist;
    }
}

/*
 * Gets its word data not from SQL schema creation but from a zip archive shipped in the assets.
 * copyDatabase opens and closes the helper's database, copies the asset into a staging directory
 * under the app data directory, and extracts the archive into the databases directory with
 * unzipDatabase. It then deletes the staged copy, loads the English and Bangla word lists into
 * AppPrefs through getWords, and finally deletes the database file. copyDatabaseInBackground runs
 * the same steps on an AsyncTask worker thread.
 */
package com.norreno.bnkeyboard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.norreno.emoji.AppPrefs;
import com.norreno.emoji.StickerItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WordDatabaseHelper extends SQLiteOpenHelper {

    /**
     * One name serves as the asset name, the staging file name and the database file name that
     * SQLiteOpenHelper opens.
     */
    private static final String DATABASE_NAME = "encryptedData.txt";
    private static final int DATABASE_VERSION = 3;
    /**
     * These paths are static, so each new helper overwrites them; both end with a slash and are
     * joined to file names by plain concatenation.
     */
    private static String databasePath = "";
    private static String stagingDirPath = "";
    private static SQLiteDatabase database;
    private final Context context;

    public WordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        databasePath = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
        stagingDirPath = context.getApplicationInfo().dataDir + "/" + "rahat/";
        this.context = context;
    }

    /**
     * No schema is created here, since the tables are read from the file extracted from the
     * archive.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Extracts every entry under destination. It returns true on success and false after logging
     * any IOException, including one for a directory that cannot be created.
     */
    public static Boolean unzipDatabase(String source, String destination) {

        Log.e("Rahat ---------", "Unzipping database");

        String fileName;
        File destinationFile;

        ZipInputStream zipInput = null;

        try {
            // Open the .zip file
            zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];

            // get the zip file content
            while ((zipEntry = zipInput.getNextEntry()) != null) {

                //Get the file name
                fileName = zipEntry.getName();
                // Strips everything up to and including the first slash, so "words/a.db" becomes
                // "a.db" and "x/y/z" becomes "y/z"; a name without a slash is kept whole because
                // indexOf returns -1.
                fileName = fileName.substring(fileName.indexOf("/") + 1);

                destinationFile = new File(destination, fileName);

                // Create the parent directories
                if (!zipEntry.isDirectory()) {
                    // For a file entry the parent directory is what must exist; a directory entry
                    // is created itself.
                    destinationFile = destinationFile.getParentFile();
                }

                if (!destinationFile.isDirectory() && !destinationFile.mkdirs()) {
                    throw new FileNotFoundException("Invalid path: "
                            + destinationFile.getAbsolutePath());
                }

                // Extract the file
                if (!zipEntry.isDirectory()) {

                    // open the output file
                    FileOutputStream out = new FileOutputStream(
                            new File(destination, fileName));

                    try {
                        // Transfer bytes from the source stream to the output file
                        int bytesRead = 0;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry.
                        while ((bytesRead = zipInput.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        // close the output file
                        out.close();
                    }

                }
            }
        } catch (IOException error) {
            Log.d("Rahat----unzip--db---", error.getMessage());
            return false;
        } finally {
            if (zipInput != null) {
                try {
                    zipInput.close();
                } catch (IOException ignored) {
                }
            }
        }

        return true;
    }

    private void deleteStagingCopy() {
        File file = new File(stagingDirPath, DATABASE_NAME);
        file.delete();
    }

    private void deleteDatabaseCopy() {
        File file = new File(databasePath, DATABASE_NAME);
        file.delete();
    }

    private void copyFromAssets() throws IOException {
        File p = new File(stagingDirPath);

        // if the path doesn't exist first, create it
        if (!p.exists())
            p.mkdirs();

        String path = stagingDirPath + DATABASE_NAME;

        InputStream input = context.getAssets().open(DATABASE_NAME);

        OutputStream output = new FileOutputStream(path);

        byte[] buffer = new byte[1024];

        int length;

        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }

        output.flush();
        output.close();
        input.close();
    }

    public ArrayList<StickerItem> getWords(boolean isEng) {
        // GROUP BY wWord collapses duplicate words; English rows come with the highest wFrequency
        // first and Bangla rows with the lowest first.
        String query = "SELECT * FROM " + (isEng ? "tbl_english_word" : "tbl_bangla_word") + " GROUP BY wWord ORDER BY wFrequency COLLATE NOCASE " + (isEng ? "DESC" : "ASC");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<StickerItem> words = new ArrayList<>();

        if (cursor == null) return words;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // With SELECT *, column 0 is read as the word text and column 1 as an int, so the
                // tables must have those columns first.
                words.add(new StickerItem(cursor.getString(0), cursor.getInt(1)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return words;
    }

    /**
     * doInBackground and onPostExecute only delegate to copyInBackground and onCopyFinished, so
     * the copy runs on a worker thread and the finish hook runs on the main thread.
     */
    public class CopyDatabaseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        protected Void copyInBackground(Void... params) {
            copyDatabase();
            return null;
        }

        protected void onCopyFinished(Void result) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return copyInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCopyFinished(result);
        }
    }

    public void copyDatabaseInBackground() {
        new CopyDatabaseTask().execute();
    }

    public void copyDatabase() {
        // Opening and closing once lets SQLiteOpenHelper create an empty database file in the
        // databases directory before the archive is extracted there.
        SQLiteDatabase db = this.getReadableDatabase();
        db.close();

        try {
            Log.e("Rahat ---------", "Copying the database");
            //Open your local db as the input stream
            copyFromAssets();
            if (!unzipDatabase(stagingDirPath + DATABASE_NAME, databasePath)) throw new IOException("Unzipping failed");
            deleteStagingCopy();
        } catch (IOException e) {
            // Any copy or unzip failure becomes an unchecked Error that propagates to the caller,
            // or out of doInBackground when run as a task.
            throw new Error("Error copying database");
        }

        // The word lists must be read before deleteDatabaseCopy, because afterwards only these
        // in-memory lists remain.
        AppPrefs.englishWords = getWords(true);
        AppPrefs.banglaWords = getWords(false);

        deleteDatabaseCopy();
    }

    @Override
    public void close() {
        if (database != null) database.close();
        super.close();
    }
}

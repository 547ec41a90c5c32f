/*
 * Merges downloaded update packages into the app's local SQLite databases and reports progress,
 * failure and completion to an optional delegate. A zip archive is unpacked into a temporary
 * folder. Files whose names start with "-init-" replace whole database files first; the rest are
 * dispatched by extension. A SQLite diff file holds tables whose rows carry an operation code.
 * Generated SQL applies those rows to the matching app database, attached as "old", inside one
 * transaction. Work is serialised on the static dbSynchronizer lock, and the code and ID set
 * through the setters label every delegate callback.
 */
package com.pelverex.cn;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.Log;

import com.fenlador.commons.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UpdateIntegrator {
    /**
     * Extracts every file entry of one archive into a target folder. The folder is created when
     * the object is built, so unzip can write straight into it.
     */
    protected class Decompress {
        private File _zipFile;
        private File _location;

        /**
         * Fails with IOException at construction if the target folder is missing and cannot be
         * created.
         */
        protected Decompress(File zipFile, File location) throws IOException {
            _zipFile = zipFile;
            _location = location;

            createDir(_location);
        }

        protected Decompress(String zipFile, String location) throws IOException {
            this(new File(zipFile), new File(location));
        }

        /**
         * Walks every entry and writes each non-directory entry to the same relative path under
         * _location, overwriting files already there. Directory entries need no handling because
         * parent folders are created on demand. The archive is closed in the finally block even
         * when a copy throws.
         */
        private void unzip() throws ZipException, IOException, InterruptedException {
            ZipFile zip = new ZipFile(_zipFile);

            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        File destination = new File(_location, entry.getName());
                        // Ignore les entrées qui sortiraient du dossier de destination
                        if (!destination.getCanonicalPath().startsWith(_location.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        // Entries may sit in nested folders that the archive lists no directory
                        // entry for, so the parent chain is built before the file is opened for
                        // writing.
                        if (!destination.getParentFile().exists()) {
                            destination.getParentFile().mkdirs();
                        }
                        // Streams the entry's bytes into the destination file through the library
                        // copy helper.
                        InputStream in = zip.getInputStream(entry);
                        OutputStream out = new FileOutputStream(destination);
                        IOUtils.copy(in, out);
                    }
                }
            } finally {
                zip.close();
            }
        }

        /**
         * Logs only the last path segment, and throws only when the folder is absent and mkdirs
         * reports failure, so an existing folder passes silently.
         */
        private void createDir(File dir) throws IOException {
            Log.i("CNUNZIP", "Creating dir " + dir.getName());
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Can not create dir " + dir);
            }
        }
    }

    /**
     * Callbacks the integrator invokes on whichever thread runs the integration, each receiving
     * the integrator so the listener can read its current update code and ID.
     */
    public interface UpdateIntegratorDelegate {
        public void updateIntegratorDidiFailIntegrationWithError(UpdateIntegrator integrator, String error);
        public void updateIntegratorDidiFinishIntegrationOfUpdateDated(UpdateIntegrator integrator, Date dateMaj);
        /**
         * progress is a percentage computed in progressChanged, paired with the update code and ID
         * that were set before processing.
         */
        public void updateIntegratorProgressChangedForUpdateCodeWithId(UpdateIntegrator integrator, Integer progress, UpdateManager.CNUpdateCode updateCode, String id);
    }
    /**
     * Static lock object shared by every integrator instance, so only one integration or
     * initial-file copy runs at a time. Nested synchronized blocks on it from the same thread
     * re-enter without blocking.
     */
    public static final Byte dbSynchronizer = 0;
    private static final String PB_SQL_META_TABLE = "PB_Meta";
    /**
     * Column in each diff table holding the operation code (1 insert, 2 update, 3 delete); it is
     * excluded from the copied columns because the app tables do not receive it.
     */
    private static final String PB_SQL_OPERATION_FIELD = "pb_sql_operation_type";
    /**
     * SQLite's implicit row id, used as the matching key for tables that declare no primary key.
     */
    private static final String PB_SQL_SQLITE_ROWID_FIELD = "rowid";
    private static final String PB_SQL_PRIMARY_KEY_VALUE_SEPARATOR = "-pbpkvsep-";
    /**
     * Marker a diff row stores in a column to mean "set this column to NULL", because a real NULL
     * in the diff means "leave unchanged".
     */
    private static final String PB_SQL_SET_TO_NULL_VALUE = "-pbsetnull-";
    private static final Integer PB_SQL_OPERATION_INSERT = 1;
    private static final Integer PB_SQL_OPERATION_UPDATE = 2;
    private static final Integer PB_SQL_OPERATION_DELETE = 3;
    /**
     * Turns a diff row into an update (code 2) when the app table already has a row with the same
     * key, so a row sent as an insert overwrites only the columns it carries instead of replacing
     * the whole row.
     */
    private static final String SQL_CHANGE_UPDATE_STATUS_FORMAT =
            "UPDATE main.%1$s SET %2$s=%3$d WHERE EXISTS (SELECT 1 FROM old.%1$s WHERE %4$s);";
    /**
     * Removes from the app table every row whose key matches a diff row marked for deletion.
     */
    private static final String SQL_DELETE_FORMAT =
            "DELETE FROM old.%1$s WHERE EXISTS (SELECT 1 FROM main.%1$s WHERE %2$s AND main.%1$s.%3$s=%4$d)";
    /**
     * Copies diff rows still marked as inserts, meaning rows with no existing match after the
     * status change, into the app table with all listed columns.
     */
    private static final String SQL_INSERT_FORMAT =
            "INSERT OR REPLACE INTO old.%1$s (%2$s) SELECT %2$s FROM main.%1$s WHERE main.%1$s.%3$s=%4$d";
    /**
     * Inserts update-marked diff rows whose key is absent from the app table, so an update for a
     * missing row still lands as a new row.
     */
    private static final String SQL_INSERT_2_FORMAT =
            "INSERT OR REPLACE INTO old.%1$s (%2$s) SELECT %2$s FROM main.%1$s WHERE main.%1$s.%3$s=%4$d AND NOT EXISTS (SELECT 1 FROM old.%1$s WHERE %5$s);";
    private static final String SQL_UPDATE_PART_1_FORMAT = "UPDATE old.%s SET ";
    /**
     * Builds one "col=value" assignment; IFNULL keeps the app table's current value when the diff
     * column is NULL or no matching diff row exists. For example, with key id and column name it
     * yields "name=IFNULL((SELECT main.T.name FROM main.T WHERE join),old.T.name)".
     */
    private static final String SQL_UPDATE_PART_2_FORMAT = "%1$s %2$s=IFNULL((SELECT main.%3$s.%2$s FROM main.%3$s WHERE %4$s),old.%3$s.%2$s)";
    /**
     * Restricts the update to app rows that have a matching update-marked diff row; argument 4 is
     * the key join clause.
     */
    private static final String SQL_UPDATE_PART_3_FORMAT = " WHERE EXISTS (SELECT 1 FROM main.%1$s WHERE %4$s AND main.%1$s.%2$s=%3$d);";
    private static final String SQL_SET_NULL_PART_1_FORMAT = "UPDATE old.%s SET ";
    /**
     * NULLIF turns a column equal to the set-to-null marker into NULL and leaves every other value
     * as is. It must run after the update step has copied the marker into the app table.
     */
    private static final String SQL_SET_NULL_PART_2_FORMAT = "%1$s %2$s=NULLIF(%2$s,'%3$s')";
    private static final String SQL_SET_NULL_PART_3_FORMAT = " WHERE EXISTS (SELECT 1 FROM main.%1$s WHERE %4$s AND main.%1$s.%2$s=%3$d);";

    /**
     * Update code and ID stamped on every delegate callback and used by endProcessing to build the
     * up-to-date key; they are set by the caller before processing starts.
     */
    private UpdateManager.CNUpdateCode updateCode;
    private String currentID;
    /**
     * total and step drive the progress percentage; they are reset for each SQLite diff file at
     * the start of its table loop.
     */
    private int total;
    private int step;
    private UpdateIntegratorDelegate uid;
    private UpdateIntegrator.UpdateIntegratorDelegate delegate;

    public void setCurrentId(String iD) {
        currentID = iD;
    }

    public void setCurrentUpdateCode(UpdateManager.CNUpdateCode updateCode) {

        this.updateCode = updateCode;
    }

    /**
     * The delegate may stay null, in which case every notification is skipped but the integration
     * still runs.
     */
    public void setDelegate(UpdateIntegratorDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Dispatches on the file name's extension only; a file with any other extension is ignored
     * without a callback.
     */
    public void processLocalFile(File file)  {
        if (file.getName().endsWith(".zip")) {
            processLocalZipFile(file);
        } else if (file.getName().endsWith(".sqlite")) {
            processLocalSQLiteFile(file);
        } else if (file.getName().endsWith(".json")) {
            processLocalJsonFile(file);
        }
    }

    private void processLocalJsonFile(File file) {

    }

    /**
     * Applies one diff database to the app database named in its PB_Meta table. The diff file is
     * opened as "main" and the app database is attached as "old". For each non-empty diff table it
     * runs the delete, status-change, update, insert, second-insert and set-null statements in
     * that order, all inside one transaction. The diff file is deleted afterwards whether or not
     * the merge succeeded.
     */
    private void processLocalSQLiteFile(File file) {
        synchronized(dbSynchronizer) {
            boolean errorOccured = false;
            Log.i("CNUpdateIntegrator", "CN : Intégration de " + file.getName());
            // Opening without localized collators avoids SQLite needing the android_metadata
            // locale table, which a downloaded diff file does not carry.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String dbName = "",
                    strDateMaj = "";

            // Lecture des métadonnées de la table PB_Meta
            Cursor cur = db.rawQuery(String.format("SELECT dbname,date FROM %s", PB_SQL_META_TABLE), null);
            // PB_Meta is expected to hold a single row; if it is empty both strings stay "" and
            // the date falls back to the epoch below.
            if (cur.moveToFirst()) {
                dbName = cur.getString(0);
                strDateMaj = cur.getString(1);
            }
            cur.close();

            // Expects text like "yyyy-MM-dd HH:mm:ss" followed by a time-zone name, parsed with US
            // symbols so the device locale cannot change the parse.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
            Date dateMaj;
            try {
                dateMaj = df.parse(strDateMaj);
            } catch (ParseException e1) {
                e1.printStackTrace();
                // An unreadable date still lets integration proceed, reporting the epoch as the
                // update date.
                dateMaj = new Date(0);
            }

            // The metadata's database name selects the target file; a null result means no known
            // database matches, which leads to the error branch at the end.
            File mainDb = BDAccess.getDbPathWithName(dbName);
            if (mainDb != null) {
                synchronized(mainDb) {
                    // Attaching under the alias "old" is what every generated statement relies on
                    // to tell the app tables (old.T) from the diff tables (main.T).
                    db.execSQL(String.format("ATTACH \"%s\" as old", mainDb.getAbsolutePath()));
                    db.beginTransaction();
                    ArrayList<String> tables = null;
                    // Lists only the diff file's own tables, because sqlite_master here is main's;
                    // PB_Meta is skipped since it carries metadata, not rows to merge.
                    String sqlTables = "SELECT name FROM sqlite_master WHERE type='table'";
                    cur = db.rawQuery(sqlTables, null);
                    tables = new ArrayList<String>(cur.getCount());
                    if (cur.moveToFirst()) {
                        while (cur.isAfterLast() == false) {
                            String table = cur.getString(0);
                            if (!table.equals(PB_SQL_META_TABLE)) {
                                tables.add(table);
                            }
                            cur.moveToNext();
                        }
                    }
                    cur.close();

                    // Up to six progress steps per table plus two; 3 tables give a total of 20.
                    total = tables.size() * 6 + 2;
                    step = 0;
                    for (String table : tables) {
                        if (errorOccured) {
                            break;
                        }
                        // A diff table with zero rows is skipped without any SQL and without
                        // progress steps.
                        Cursor c = db.rawQuery(String.format("SELECT COUNT(*) FROM %s", table), null);
                        int diffCount = 0;
                        if (c.moveToFirst()) {
                            diffCount = c.getInt(0);
                        }
                        c.close();

                        if (diffCount != 0) {
                            String sqlFields = String.format("pragma table_info(%s)", table);
                            cur = db.rawQuery(sqlFields, null);
                            ArrayList<String> fields = new ArrayList<String>(cur.getCount());
                            ArrayList<String> pks = new ArrayList<String>();
                            if (cur.moveToFirst()) {
                                while (cur.isAfterLast() == false) {
                                    String field = cur.getString(cur.getColumnIndex("name"));
                                    if (!field.equals(PB_SQL_OPERATION_FIELD)) {
                                        fields.add(field);
                                        int pk = cur.getInt(cur.getColumnIndex("pk"));
                                        if (pk >= 1) {
                                            pks.add(field);
                                        }
                                    }
                                    cur.moveToNext();
                                }
                            }
                            cur.close();
                            // Without a declared key, rows are matched on rowid, and rowid is also
                            // copied so inserted rows keep the diff's row ids.
                            if (pks.size() == 0) {
                                pks.add(PB_SQL_SQLITE_ROWID_FIELD);
                                fields.add(PB_SQL_SQLITE_ROWID_FIELD);
                            }
                            // Création des requêtes
                            String sepAnd = "";
                            // Builds an equality per key column, e.g. keys id and lang on table T
                            // give "main.T.id=old.T.id AND main.T.lang=old.T.lang".
                            StringBuilder sbJoin = new StringBuilder();
                            for (String pkField : pks) {
                                sbJoin.append(sepAnd).append("main.").append(table).append('.').append(pkField).append("=old.").append(table).append('.').append(pkField);
                                sepAnd = " AND ";
                            }

                            String joinClause = sbJoin.toString();
                            String sqlDelete = String.format(Locale.US, SQL_DELETE_FORMAT, table, joinClause, PB_SQL_OPERATION_FIELD, PB_SQL_OPERATION_DELETE);
                            String sqlChangeUpdateStatus = String.format(Locale.US, SQL_CHANGE_UPDATE_STATUS_FORMAT, table, PB_SQL_OPERATION_FIELD, PB_SQL_OPERATION_UPDATE, joinClause);
                            String sqlUpdate = String.format(SQL_UPDATE_PART_1_FORMAT, table);
                            String sqlInsertFields = "";
                            String sep = "";
                            // Comma-separated column list shared by both insert statements, e.g.
                            // "id,lang,name".
                            for (String field : fields) {
                                sqlInsertFields = sqlInsertFields + sep + field;
                                sep = ",";
                            }
                            String sqlInsert = String.format(Locale.US, SQL_INSERT_FORMAT, table, sqlInsertFields, PB_SQL_OPERATION_FIELD, PB_SQL_OPERATION_INSERT);
                            String sqlInsert2 = String.format(Locale.US, SQL_INSERT_2_FORMAT, table, sqlInsertFields, PB_SQL_OPERATION_FIELD, PB_SQL_OPERATION_UPDATE, joinClause);
                            String sqlSetNull = String.format(SQL_SET_NULL_PART_1_FORMAT, table);
                            String updateSep = "";
                            // Key columns get no assignment because they identify the row; the
                            // loop leaves updateSep as "," only when at least one non-key column
                            // exists.
                            for (String field : fields) {
                                if (!pks.contains(field)) {
                                    sqlUpdate += String.format(SQL_UPDATE_PART_2_FORMAT, updateSep, field, table, joinClause);
                                    sqlSetNull += String.format(SQL_SET_NULL_PART_2_FORMAT, updateSep, field, PB_SQL_SET_TO_NULL_VALUE);
                                    updateSep = ",";
                                }
                            }
                            // Si on a au moins 1 champ non clé
                            if (updateSep.equals(",")) {
                                // Closes both statements with the WHERE clause limited to
                                // update-marked diff rows; the Locale.US argument keeps the %d
                                // operation code in ASCII digits.
                                sqlUpdate += String.format(Locale.US, SQL_UPDATE_PART_3_FORMAT, table, PB_SQL_OPERATION_FIELD, PB_SQL_OPERATION_UPDATE, joinClause);
                                sqlSetNull += String.format(Locale.US, SQL_SET_NULL_PART_3_FORMAT, table, PB_SQL_OPERATION_FIELD, PB_SQL_OPERATION_UPDATE, joinClause);

                                // Six statements, each followed by one progress step. Deleting
                                // first and marking updates before any insert makes sure existing
                                // rows are merged column by column rather than replaced.
                                try {
                                    db.execSQL(sqlDelete);
                                    progressChanged();
                                    db.execSQL(sqlChangeUpdateStatus);
                                    progressChanged();
                                    db.execSQL(sqlUpdate);
                                    progressChanged();
                                    db.execSQL(sqlInsert);
                                    progressChanged();
                                    db.execSQL(sqlInsert2);
                                    progressChanged();
                                    db.execSQL(sqlSetNull);
                                    progressChanged();
                                } catch (SQLException e) {
                                    // Les erreurs d'E/S de code 1290 sont ignorées
                                    if (!(e instanceof SQLiteDiskIOException) || !e.getMessage().contains("(code 1290)")) {
                                        // On a fatal error the transaction ends without being
                                        // marked successful, so SQLite rolls back every table
                                        // already merged from this file. Then the app database is
                                        // detached, the diff is removed, and the delegate is told
                                        // before the exception leaves the locks.
                                        db.endTransaction();
                                        db.execSQL("DETACH old");
                                        db.close();
                                        file.delete();
                                        errorWhileProcessing("PB-UPDATEINTEGRATOR-SQLITE-OPERATIONSQUERY");
                                        Log.e("CNUpdateIntegrator", "CN : Erreur dans la requête d'intégration", e);
                                        throw new RuntimeException(e.getLocalizedMessage());
                                    }
                                }
                            } else {
                                // Pas d'update nécessaire
                                try {
                                    // A table made only of key columns has nothing to update or
                                    // null out, so only the delete, status-change and two insert
                                    // statements run, giving four progress steps instead of six.
                                    db.execSQL(sqlDelete);
                                    progressChanged();
                                    db.execSQL(sqlChangeUpdateStatus);
                                    progressChanged();
                                    db.execSQL(sqlInsert);
                                    progressChanged();
                                    db.execSQL(sqlInsert2);
                                    progressChanged();
                                } catch (SQLException e) {
                                    // Les erreurs d'E/S de code 1290 sont ignorées
                                    if (!(e instanceof SQLiteDiskIOException) || !e.getMessage().contains("(code 1290)")) {
                                        db.endTransaction();
                                        db.execSQL("DETACH old");
                                        db.close();
                                        file.delete();
                                        errorWhileProcessing("PB-UPDATEINTEGRATOR-SQLITE-OPERATIONSQUERY");
                                        Log.e("CNUpdateIntegrator", "CN : Erreur dans la requête d'intégration", e);
                                        throw new RuntimeException(e.getLocalizedMessage());
                                    }
                                }
                            }
                        }
                    }

                    // Marks the single transaction for commit; endTransaction below then writes
                    // every table's changes together.
                    if (!errorOccured) {
                        db.setTransactionSuccessful();
                    }

                    // The error branches close the database before throwing, so this guard only
                    // tidies up after a normal loop.
                    if (db.isOpen()) {
                        db.endTransaction();
                        db.execSQL("DETACH old");
                        db.close();
                    }
                }

                // The diff is consumed once merged; endProcessing then reports the date read from
                // PB_Meta.
                file.delete();
                if (!errorOccured) {
                    endProcessing(dateMaj);
                }
                Log.i("CNUpdateIntegrator", "Intégration terminée");
            } else {
                // No target database was found, so nothing is attached or merged; the diff is
                // discarded and the failure reported.
                db.close();
                file.delete();
                errorWhileProcessing("PB-UPDATEINTEGRATOR-SQLITE-PROCESSING");
            }
        }
    }

    private void processLocalZipFile(File file) {

    }

    /**
     * Runs the handler for the given type while holding the shared lock, so a whole archive,
     * including all files inside it, is integrated without interleaving with another integration.
     */
    public void processDataOfType(File fz, UpdateManager.CNUpdateFileType fileType) {
        synchronized(dbSynchronizer) {
            switch (fileType) {
                case ZIP:
                    processZipData(fz);
                    break;
                case SQLITE:
                    processSQLiteData(fz);
                    break;
                case JSON:
                    processJSONData(fz);
                    break;
            }
        }
    }

    private void processJSONData(File file) {

    }

    /**
     * Replaces one whole database file with a downloaded "-init-" copy. Name components split on
     * "_" give the date (first part) and the target database name (last part), matched
     * case-insensitively against the three known database files. For the main database the init
     * date is then recorded in the update info file.
     */
    private void processInitialSQLiteFile(File file) {
        synchronized (dbSynchronizer) {
            Log.i("CNUpdateIntegrator", "CN : Copie du fichier de bdd initial");
            File path = null;
            // For example "A_B_app.sqlite" gives date part "A" and database name "app.sqlite".
            String[] dbFileComponents = file.getName().split("_");
            String strDateInit = dbFileComponents[0];
            String dbName = dbFileComponents[dbFileComponents.length - 1];
            String lDbName = dbName.toLowerCase(Locale.US);
            if (lDbName.equals(BDAccess.getDbPath().getName().toLowerCase(Locale.US))) {
                path = BDAccess.getDbPath();
            } else if (lDbName.equals(BDAccess.getDbPubPath().getName().toLowerCase(Locale.US))) {
                path = BDAccess.getDbPubPath();
            } else if (lDbName.equals(BDAccess.getDbUserPath().getName().toLowerCase(Locale.US))) {
                path = BDAccess.getDbUserPath();
            }

            // Copies raw bytes through buffered streams, 2 KB at a time, then deletes the source.
            // Any failure becomes a RuntimeException that propagates out of the lock.
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                OutputStream os = new BufferedOutputStream(new FileOutputStream(path), 8192);
                byte[] bytes = new byte[2048];
                int count;
                while ((count = is.read(bytes)) != -1) {
                    os.write(bytes, 0, count);
                }
                is.close();
                os.close();

                file.delete();
            } catch (Exception e) {
                Log.e("CNUpdateIntegrator", "CN : Erreur de copie du fichier de bdd initial, l'un des fichiers est introuvable", e);
                throw new RuntimeException(e.getLocalizedMessage());
            }

            // Si fichier de bdd principal, on enregistre la date initiale dans le fichier XML des mises à jour
            if (path == BDAccess.getDbPath()) {
                // The pattern expects the literal "-init-" prefix followed by year, month, day,
                // hour (kk, 1–24), minute and second with no separators.
                SimpleDateFormat df = new SimpleDateFormat("'-init-'yyyyMMddkkmmss", Locale.US);
                Date dateMaj;
                try {
                    dateMaj = df.parse(strDateInit);
                    Properties majInfos = new Properties();
                    // Existing entries are loaded first so that rewriting the file keeps the other
                    // update dates.
                    if (BDAccess.getMajFilePath().exists()) {
                        FileInputStream fis = new FileInputStream(BDAccess.getMajFilePath());
                        majInfos.loadFromXML(fis);
                        fis.close();
                    }
                    String strDateMaj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateMaj);
                    // Stores the same date under two keys built from the FULL update code, one
                    // with an empty ID and one with ID "I".
                    majInfos.setProperty(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FULL, ""), strDateMaj);
                    majInfos.setProperty(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FULL, "I"), strDateMaj);
                    FileOutputStream fos = new FileOutputStream(BDAccess.getMajFilePath());
                    majInfos.storeToXML(fos, "");
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (path == BDAccess.getDbUserPath()) {
                // Passes an empty prefix list, so the helper removes no key and leaves the update
                // info file untouched.
                List<String> updateCodes = new ArrayList<String>();
                updateMAJFileAfterInitialSQLiteFile(updateCodes);
            }
        }
    }

    /**
     * Drops from the update info properties every key starting with any given prefix and rewrites
     * the file only when something was removed. Any failure, including a missing file, is printed
     * and swallowed.
     */
    private void updateMAJFileAfterInitialSQLiteFile(List<String> deletePrefixes) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(BDAccess.getMajFilePath());
            Properties majInfos = new Properties();
            majInfos.loadFromXML(fis);
            fis.close();
            // Keys are collected first and removed in a second loop, because removing while
            // iterating keySet would throw ConcurrentModificationException.
            ArrayList<String> delete = new ArrayList<String>();

            for (Object o : majInfos.keySet()) {
                String key = o.toString();
                for (String prefix : deletePrefixes) {
                    if (key.startsWith(prefix)) {
                        delete.add(key);
                    }
                }
            }

            for (String key : delete) {
                majInfos.remove(key);
            }

            if (!delete.isEmpty()) {
                FileOutputStream fos = new FileOutputStream(BDAccess.getMajFilePath());
                majInfos.storeToXML(fos, "");
                fos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processSQLiteData(File file) {

    }

    /**
     * Unpacks the archive into a "tmp" folder under the external directory and deletes the
     * archive. It applies init files before the other files so that diffs land on the freshly
     * copied databases. Nothing happens and no callback fires when either the folder or the
     * archive is missing.
     */
    private void processZipData(File fz) {
        synchronized (dbSynchronizer) {
            File f = new File(BDAccess.getExternalDir(), "tmp");

            f.mkdirs();
            if (f.exists() && fz.exists()) {
                boolean unzipok = false;
                try {
                    Decompress d = new Decompress(fz, f);
                    d.unzip();
                    unzipok = true;
                } catch (ZipException e) {
                    e.printStackTrace();
                    throw new RuntimeException(fz.getAbsolutePath() + " " + fz.length() + " " + e.getLocalizedMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The archive is removed once extraction has been attempted, whether or not it
                // succeeded.
                fz.delete();
                if (unzipok) {
                    // listFiles returns null when the folder cannot be read, which is reported as
                    // a zip processing error.
                    File fs[] = f.listFiles();
                    if (fs != null) {
                        // Traitement des fichiers bdd initiaux en premier
                        for (File file : fs) {
                            if (file.getName().endsWith(".sqlite") && file.getName().startsWith("-init-")) {
                                processInitialSQLiteFile(file);
                            }
                        }
                        // Puis les autres fichiers
                        for (File file : fs) {
                            // Any "-init-" file is skipped here, whatever its extension, since the
                            // previous pass already handled the SQLite ones.
                            if (!file.getName().startsWith("-init-")) {
                                processLocalFile(file);
                            }
                        }
                    } else {
                        errorWhileProcessing("PB-UPDATEINTEGRATOR-ZIP-PROCESSING");
                    }
                } else {
                    errorWhileProcessing("PB-UPDATEINTEGRATOR-ZIP-PROCESSING");
                }
            }
        }
    }

    public UpdateManager.CNUpdateCode getCurrentUpdateCode() {
        return updateCode;
    }

    public String getCurrentID() {
        return currentID;
    }

    /**
     * Bumps the shared step counter and reports step*100/total with integer division. For example,
     * step 7 of total 20 gives 700/20 = 35.
     */
    public void progressChanged() {
        step++;
        if (delegate != null)
            delegate.updateIntegratorProgressChangedForUpdateCodeWithId(this, Math.round(step * 100 / total), getCurrentUpdateCode(), getCurrentID());

    }

    /**
     * Only forwards the error code to the delegate; cleanup is done by the callers before they
     * call this.
     */
    public void errorWhileProcessing(String error) {
        if (delegate != null)
            delegate.updateIntegratorDidiFailIntegrationWithError(this, error);
    }

    /**
     * After notifying the delegate, records the current update code and ID as checked and up to
     * date. setCurrentUpdateCode and setCurrentId must therefore have been called before
     * integration.
     */
    public void endProcessing(Date dateMaj) {
        if (delegate != null)
            delegate.updateIntegratorDidiFinishIntegrationOfUpdateDated(this, dateMaj);

        UpdateDownloader.setLastCheckedUpdateCodeResultsUpToDateForUpdateCodeAndId(UpdateManager.getStringForUpdateCodeWithId(getCurrentUpdateCode(), getCurrentID()));

    }
}

/*
 * Keeps a replacement job in a local SQLite database with three tables: one summary row
 * (replacement), the machines already in place (all_machines) and the machines being introduced
 * (attachx). loadData parses an XML text into those tables, and getCoreData and getStatus read
 * them back as display rows and counts. setQrCode and clearRow record or reset scanned QR codes
 * for one position and recompute that row's status. saveDataToStorage and getXmlData write the
 * scanned rows back out as XML. loadData only inserts, so clearStorage is expected to run before a
 * second load, or the existing primary keys clash.
 */
package jp.ne.velvevio.hallqr2.replacment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SQLiteOpenHelper subclass whose methods each fetch the database through getReadableDatabase.
 * getCoreData, saveDataToStorage and getXmlData close the database when they finish, and the
 * helper reopens it on the next call.
 */
public class DataFactory extends SQLiteOpenHelper {
    /**
     * Shared by the constructor and deleteDatabase, so both refer to the same database file.
     */
    private static final String DATABASE_FILE_NAME = "database-data2";
    /**
     * These five getters read one column of the first replacement row by index, following the
     * create-table order: 0 replacement_no, 1 section_code, 2 section_name, 3 open_day, 4
     * delivery_day.
     */
    public String getReplacementNo() {
        return getSummary(0);
    }
    public String getSectionCode() {
        return getSummary(1);
    }
    public String getSectionName() {
        return getSummary(2);
    }
    public String getOpenDay() {
        return getSummary(3);
    }
    public String getDeliveryDay() {
        return getSummary(4);
    }
    /**
     * Dumps up to 20 all_machines rows as text, with a comma after every value (a SQL NULL appears
     * as "null") and a newline after each row. Returns "" for an empty table and null only when
     * rawQuery throws a NullPointerException.
     */
    public String getDebugMessage() {
        String result = null;
        SQLiteDatabase database = getReadableDatabase();
        Cursor rs;
        try {
            rs = database.rawQuery("select * from all_machines", null);
        } catch (NullPointerException e) {
            return result;
        }
        if (!rs.moveToFirst()) {
            return "";
        }
        result = "";
        int i = 0;
        do {
            for (int j = 0; j < rs.getColumnCount(); j++)
                result += rs.getString(j) + ",";
            result += "\n";
            // The row counter ends the dump right after the 20th row, without reading further.
            i++;
            if (i == 20) {
                return result;
            }
        } while (rs.moveToNext());
        return result;
    }
    /**
     * Returns one row from two aggregate subqueries joined without a condition; each subquery
     * yields exactly one row. Suffix 1 counts rows with status 1, suffix 2 counts status 2, and
     * suffix 0 is a total. Columns 0..8 come from attachx, grouped by introduction_type negative
     * (n), positive (x) and null (y). Columns 9..17 come from all_machines, grouped by
     * new_position_no = -9 (r), positive and ''. The names y1, y2 and y0 occur three times, so the
     * result has to be read by index. For the null and '' groups, y0 counts only status 1 or 2,
     * not every row.
     */
    public Cursor getStatus() {
        Cursor cursor = null;
        SQLiteDatabase database = getReadableDatabase();
        try {
            cursor = database.rawQuery(
                    "select * from " +
                            "(" +
                            "select " +
                            " sum(case when introduction_type < 0 and status = 1 then 1 else 0 end) n1 , sum(case when introduction_type < 0 and status = 2 then 1 else 0 end) n2 , sum(case when introduction_type < 0 then 1 else 0 end) n0" +
                            ", sum(case when introduction_type > 0 and status = 1 then 1 else 0 end) x1 , sum(case when introduction_type > 0 and status = 2 then 1 else 0 end) x2 , sum(case when introduction_type > 0 then 1 else 0 end) x0" +
                            ", sum(case when introduction_type is null and status = 1 then 1 else 0 end) y1, sum(case when introduction_type is null and status = 2 then 1 else 0 end) y2, sum(case when introduction_type is null and status in (1, 2) then 1 else 0 end) y0" +
                            " from attachx) x," +
                            " (" +
                            "select " +
                            " sum(case when new_position_no = -9 and status = 1 then 1 else 0 end) r1, sum(case when new_position_no = -9 and status = 2 then 1 else 0 end) r2, sum(case when new_position_no = -9 then 1 else 0 end) r0" +
                            ", sum(case when new_position_no > 0 and status = 1 then 1 else 0 end) y1, sum(case when new_position_no > 0 and status = 2 then 1 else 0 end) y2, sum(case when new_position_no > 0 then 1 else 0 end) y0" +
                            ", sum(case when new_position_no = '' and status = 1 then 1 else 0 end) y1, sum(case when new_position_no = '' and status = 2 then 1 else 0 end) y2, sum(case when new_position_no = '' and status in (1, 2) then 1 else 0 end) y0" +
                            " from all_machines" +
                            ") y",
                    null);
        } catch (NullPointerException e) {
            // A NullPointerException from rawQuery leaves cursor null, and that null is returned.
            return cursor;
        }
        // Gives null instead of a cursor that has no columns, no rows or is closed. Otherwise the
        // open cursor goes to the caller, who must close it. On an empty table SQLite's sum yields
        // NULL rather than 0.
        cursor.moveToFirst();
        if (cursor.getColumnCount() == 0) {
            return null;
        }
        if (cursor.getCount() == 0) {
            return null;
        }
        if (cursor.isClosed()) {
            return null;
        }
        return cursor;
    }

    /**
     * id is a column index into the first replacement row. Returns "" when the query throws a
     * NullPointerException, the table is empty or the column is NULL.
     */
    private String getSummary(int id) {
        String s = "";
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                        "select * from replacement"
                    , null);
        } catch (NullPointerException e) {
            return s;
        }
        cursor.moveToFirst();
        if (cursor.getColumnCount() == 0) {
            return "";
        }
        if (cursor.getCount() == 0) {
            return "";
        }
        if (cursor.isClosed()) {
            return "";
        }
        // A NULL column keeps s as "", so the XML headers built from these getters show an empty
        // value rather than "null".
        if (cursor.getString(id) != null) {
            s = cursor.getString(id);
        }
        cursor.close();
        return s;
    }

    /**
     * Version 1 makes the helper run onCreate on first open. onUpgrade is not called while the
     * version stays at 1.
     */
    public DataFactory(Context context) {
        super(context, DATABASE_FILE_NAME, null, 1);
    }

    /**
     * Type 0 selects every all_machines row whose new_position_no is not the empty string.
     */
    public ArrayList<RowData> getFullData() {
        return getCoreData(0);
    }

    /**
     * Type 1 selects only all_machines rows whose new_position_no is -9.
     */
    public ArrayList<RowData> getSubsetData() {
        return getCoreData(1);
    }

    /**
     * type chooses both the column set and the filter. Values below 4 show all_machines data: 0
     * for new_position_no <> '', 1 for = -9, 2 for > 0, and 3 or any negative value for no filter.
     * Values of 4 or more show attachx data: 4 for introduction_type <> '', 5 for < 0, 6 for > 0,
     * and 7 or more for no filter. Returns null, not an empty list, when nothing matches.
     */
    public ArrayList<RowData> getCoreData(int type) {
        ArrayList<RowData> result = new ArrayList<RowData>();
        SQLiteDatabase database = getReadableDatabase();
        // Column 7 turns a positive new_position_no into a target label, so 12 becomes "to 12".
        // Other values such as -9 or '' pass through unchanged. A NULL QR code is shown as a
        // single space.
        String tableAllMachinePart =
                "select " +
                        "m.position_no, " +
                        "m.ps_type, " +
                        "m.separatable, " +
                        "m.model_name, " +
                        "m.cell_serial, " +
                        "m.board_serial, " +
                        "m.frame_serial, " +
                        "case when m.new_position_no > 0 then  'to ' || m.new_position_no  else m.new_position_no end , " +
                        "ifnull(m.cell_qr, ' '), " +
                        "ifnull(m.frame_qr, ' '), " +
                        "ifnull(m.board_qr, ' '), " +
                        "m.cell_qr_status, " +
                        "m.frame_qr_status, " +
                        "m.board_qr_status " +
                        "from all_machines m " +
                        "left join attachx a on m.position_no = a.position_no";
        // attachx values win, and each column falls back to all_machines through ifnull when
        // attachx has no value, including when no attachx row exists for the position. A positive
        // introduction_type 7 becomes "from 7", and a missing one becomes ''. The left join starts
        // from all_machines, so only positions that exist there are listed.
        String tableAttachXPart =
                "select " +
                        "m.position_no, " +
                        "ifnull(a.ps_type, m.ps_type), " +
                        "ifnull(a.separatable, m.separatable), " +
                        "ifnull(a.model_name, m.model_name), " +
                        "ifnull(a.cell_serial, m.cell_serial), " +
                        "ifnull(a.board_serial, m.board_serial), " +
                        "ifnull(a.frame_serial, m.frame_serial), " +
                        "coalesce(case when a.introduction_type > 0 then 'from ' || a.introduction_type else a.introduction_type end, '') , " +
                        "ifnull(a.cell_qr, ' ') as after_cell_qr, " +
                        "ifnull(a.frame_qr, ' ') as after_frame_qr, " +
                        "ifnull(a.board_qr, ' ') as after_board_qr, " +
                        "a.cell_qr_status, " +
                        "a.frame_qr_status, " +
                        "a.board_qr_status " +
                        "from all_machines m " +
                        "left join attachx a on m.position_no = a.position_no";
        String queryString = "";
        if (type < 4) {
            queryString = tableAllMachinePart;
        } else {
            queryString = tableAttachXPart;
        }
        switch (type) {
            case 0:
                queryString +=
                        " where m.new_position_no <> ''";
                break;
            case 1:
                queryString +=
                        " where m.new_position_no = -9";
                break;
            case 2:
                queryString +=
                        " where m.new_position_no > 0";
                break;
            case 4:
                queryString +=
                        " where a.introduction_type <> ''";
                break;
            case 5:
                queryString +=
                        " where a.introduction_type < 0";
                break;
            case 6:
                queryString +=
                        " where a.introduction_type > 0";
                break;
        }
        // The final query is one column set plus at most one where clause. For example, type 5
        // produces the attachx column list followed by " where a.introduction_type < 0".
        Cursor cursor = database.rawQuery(queryString, null);
        if (cursor.getColumnCount() == 0) {
            return null;
        }
        if (cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        if (cursor.isClosed()) {
            return null;
        }
        // Builds one RowData per row from the 14 selected columns in select order. The three QR
        // statuses are read with getInt, which yields 0 when the value is NULL, as it is for a
        // position with no attachx row.
        do {
            result.add(new RowData(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10),
                    cursor.getInt(11),
                    cursor.getInt(12),
                    cursor.getInt(13)));
        } while (cursor.moveToNext());
        cursor.close();
        // Closing here makes the next getReadableDatabase call reopen the database.
        database.close();
        return result;
    }

    /**
     * type 1 is the cell, 2 the frame and 3 the board, and any other value falls back to cell. The
     * code is stored in <part>_qr and result in <part>_qr_status. isAttached picks attachx over
     * all_machines. Afterwards the row's overall status is recomputed from all its part statuses.
     */
    public void setQrCode(boolean isAttached, int position, int type, String qrCode, int result) {
        SQLiteDatabase database = getReadableDatabase();
        ContentValues values = new ContentValues();
        String typeName = "cell";
        switch (type) {
            case 1:
                typeName = "cell";
                break;
            case 2:
                typeName = "frame";
                break;
            case 3:
                typeName = "board";
                break;
        }
        // For type 2 this puts frame_qr and frame_qr_status, which must match the table's column
        // names.
        values.put(typeName + "_qr", qrCode);
        values.put(typeName + "_qr_status", result);
        if (isAttached) {
            Cursor cursor = database.rawQuery("select * from attachx where position_no = '" + position + "'",
                    null);
            // When no attachx row exists for the position, one is created from all_machines'
            // position_no, cell_id and ps_type, with every part marked -1, so the update below has
            // a row to change.
            if (!cursor.moveToFirst()) {
                database.execSQL("insert into attachx (position_no, cell_id, ps_type, cell_qr_status, frame_qr_status, board_qr_status) " +
                        "select position_no, cell_id, ps_type, -1, -1, -1 from all_machines where position_no = '" + position + "'");
            }
            cursor.close();
            database.update("attachx", values, "position_no = '" + position + "'", null);
            // For ps_type P (either case) all three parts count, and for S only cell and board do.
            // Status becomes 1 when every counted part is in 1, 3 or 5, and 2 when any is in 2 or
            // 6. The case has no else, so P with cell 1, frame 1 and board -1 ends with status
            // NULL. Rows of any other ps_type keep their previous status.
            database.execSQL("update attachx set status = case when cell_qr_status in (1, 3, 5) and frame_qr_status in (1, 3, 5) and board_qr_status in (1, 3, 5) then 1 when cell_qr_status in (2, 6) or frame_qr_status in (2, 6) or board_qr_status in (2, 6) then 2 end where position_no = '" + position + "' and upper(ps_type) = 'P'");
            database.execSQL("update attachx set status = case when cell_qr_status in (1, 3, 5) and board_qr_status in (1, 3, 5) then 1 when cell_qr_status in (2, 6) or board_qr_status in (2, 6) then 2 end where position_no = '" + position + "' and upper(ps_type) = 'S'");
        } else {
            database.update("all_machines", values, "position_no = '" + position + "'", null);
            // Same status rule as for attachx, applied to the all_machines row.
            database.execSQL("update all_machines set status = case when cell_qr_status in (1, 3, 5) and frame_qr_status in (1, 3, 5) and board_qr_status in (1, 3, 5) then 1 when cell_qr_status in (2, 6) or frame_qr_status in (2, 6) or board_qr_status in (2, 6) then 2 end where position_no = '" + position + "' and upper(ps_type) = 'P'");
            database.execSQL("update all_machines set status = case when cell_qr_status in (1, 3, 5) and board_qr_status in (1, 3, 5) then 1 when cell_qr_status in (2, 6) or board_qr_status in (2, 6) then 2 end where position_no = '" + position + "' and upper(ps_type) = 'S'");
        }
    }

    /**
     * Starts from the external storage directory and replaces it with a fixed path when
     * Build.MODEL matches one of three device models. One of those models also picks between two
     * paths by Build.VERSION.RELEASE.
     */
    public static String getSdPath() {
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        Log.d("CHISHIKI", Environment.getExternalStorageDirectory().getPath());
        Log.d("CHISHIKI", Build.MODEL);
        Log.d("CHISHIKI", Build.VERSION.RELEASE);
        if (Build.MODEL.equals("N-07D")) {
            if (Build.VERSION.RELEASE.equals("4.1.2")) {
                sdPath = "/storage/sdcard1";
            } else {
                sdPath = "/mnt/sdcard/external_sd/";
            }
        }
        if (Build.MODEL.equals("L-05E")) {
            sdPath = "/storage/external_SD";
        }
        if (Build.MODEL.equals("KYY22")) {
            sdPath = "/storage/sdcard0";
        }
        return sdPath;
    }

    /**
     * Searches only the top level of getSdPath for a name that, lowercased, starts with "rep-" and
     * ends with ".xml". The first match is returned. listFiles gives no fixed order, so with
     * several matches any one of them may come back. Returns null if the directory cannot be
     * listed or nothing matches.
     */
    public File getSourceFile() {
        String sdPath = getSdPath();
        File directory = new File(sdPath);
        File[] files = directory.listFiles();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName().toLowerCase();
            if (name.startsWith("rep-") && name.endsWith(".xml")) {
                return file;
            }
        }
        return null;
    }

    /**
     * True when all_machines holds at least one row. The other tables are not checked.
     */
    public boolean isExistsData() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select count(*) from all_machines", null);
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Empties all three tables but keeps their schema, so loadData can then insert a new job.
     */
    public void clearStorage() {
        SQLiteDatabase database = getReadableDatabase();
        database.execSQL("delete from replacement");
        database.execSQL("delete from all_machines");
        database.execSQL("delete from attachx");
    }

    /**
     * Parses the whole XML into memory first and writes only after parsing succeeds, so a parse or
     * read error returns false without touching the database. The same is true when no summary
     * element is present. Each attribute array holds positionNo, cellId, modelName, psType,
     * separatable, cellSerial, frameSerial, boardSerial and option, in that order.
     */
    public boolean loadData(String xml) {
        SQLiteDatabase database = getReadableDatabase();
        ArrayList<String[]> attachRows = new ArrayList<String[]>();
        ArrayList<String[]> allMachineRows = new ArrayList<String[]>();
        String[] summary = null;
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(xml));
            while (true) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    // Each all_machine element becomes one pending all_machines row. Missing
                    // attributes come back as null from getAttributeValue.
                    if ("all_machine".equals(xmlPullParser.getName())) {
                        String positionNo = xmlPullParser
                                .getAttributeValue("", "positionNo");
                        allMachineRows.add(new String[]{
                                positionNo,
                                xmlPullParser.getAttributeValue("", "cellId"),
                                xmlPullParser.getAttributeValue("", "modelName"),
                                xmlPullParser.getAttributeValue("", "psType"),
                                xmlPullParser.getAttributeValue("", "separatable"),
                                xmlPullParser.getAttributeValue("", "cellSerial"),
                                xmlPullParser.getAttributeValue("", "frameSerial"),
                                xmlPullParser.getAttributeValue("", "boardSerial"),
                                xmlPullParser.getAttributeValue("", "option"),
                        });
                    }
                }
                if (eventType == XmlPullParser.START_TAG) {
                    // Each introduction element becomes one pending attachx row, with the same
                    // attribute layout as all_machine.
                    if ("introduction".equals(xmlPullParser.getName())) {
                        String positionNo = xmlPullParser
                                .getAttributeValue("", "positionNo");
                        attachRows.add(new String[]{
                                positionNo,
                                xmlPullParser.getAttributeValue("", "cellId"),
                                xmlPullParser.getAttributeValue("", "modelName"),
                                xmlPullParser.getAttributeValue("", "psType"),
                                xmlPullParser.getAttributeValue("", "separatable"),
                                xmlPullParser.getAttributeValue("", "cellSerial"),
                                xmlPullParser.getAttributeValue("", "frameSerial"),
                                xmlPullParser.getAttributeValue("", "boardSerial"),
                                xmlPullParser.getAttributeValue("", "option"),
                        });
                    }
                }
                if (eventType == XmlPullParser.START_TAG) {
                    // Each summary element replaces the previous one, so the last one in the
                    // document is used.
                    if ("summary".equals(xmlPullParser.getName())) {
                        summary = new String[]{
                                xmlPullParser.getAttributeValue("", "replacementNo"),
                                xmlPullParser.getAttributeValue("", "sectionCode"),
                                xmlPullParser.getAttributeValue("", "sectionName"),
                                xmlPullParser.getAttributeValue("", "openDay"),
                                xmlPullParser.getAttributeValue("", "deliveryDay"),
                        };
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.d("loadDatabase", "XmlPullParserException2", e);
            return false;
        } catch (IOException e) {
            Log.d("loadDatabase", "XmlPullParserException3", e);
            return false;
        }
        if (summary == null) {
            return false;
        }
        // Every insert and status reset below runs in one transaction and is committed together.
        // bindString does not accept null, so all five summary attributes must be present.
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement("" +
                "insert into replacement values (?, ?, ?, ?, ?);");
        statement.bindString(1, summary[0]); // replacement_no
        statement.bindString(2, summary[1]); // section_code
        statement.bindString(3, summary[2]); // section_name
        statement.bindString(4, summary[3]); // open_day
        statement.bindString(5, summary[4]); // delivery_day
        statement.executeInsert();
        statement = database.compileStatement("" +
                "insert into all_machines (position_no, cell_id, model_name, ps_type, separatable, cell_serial, board_serial, frame_serial, new_position_no) values (?, ?, ?, ?, ?, ?, ?, ?, ?);");
        for (String[] all_machineRow : allMachineRows) {
            // A missing modelName gets a fixed placeholder text, and missing serials and option
            // become "". A machine without option therefore gets new_position_no '', which the
            // filters treat as not taking part in the work.
            if (all_machineRow[2] == null)
                all_machineRow[2] = "不明";
            if (all_machineRow[5] == null)
                all_machineRow[5] = "";
            if (all_machineRow[6] == null)
                all_machineRow[6] = "";
            if (all_machineRow[7] == null)
                all_machineRow[7] = "";
            if (all_machineRow[8] == null)
                all_machineRow[8] = "";
            statement.bindString(1, all_machineRow[0]);
            // Without a cellId, only position_no is stored, the other columns are NULL and
            // new_position_no is ''.
            if (all_machineRow[1] == null) {
                statement.bindNull(2);
                statement.bindNull(3);
                statement.bindNull(4);
                statement.bindNull(5);
                statement.bindNull(6);
                statement.bindNull(7);
                statement.bindNull(8);
                statement.bindString(9, "");
            } else {
                statement.bindString(2, all_machineRow[1]);
                statement.bindString(3, all_machineRow[2]);
                statement.bindString(4, all_machineRow[3]);
                statement.bindString(5, all_machineRow[4]);
                statement.bindString(6, all_machineRow[5]);
                statement.bindString(7, all_machineRow[6]);
                statement.bindString(8, all_machineRow[7]);
                if (all_machineRow[8] == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, all_machineRow[8]);
                }
            }
            statement.executeInsert();
        }
        // Machines with a non-empty new_position_no are marked -1 on every part, meaning they are
        // waiting to be scanned. The rest keep the default 0. clearRow restores this same split.
        database.execSQL("update all_machines set " +
                "cell_qr_status = -1, " +
                "frame_qr_status = -1, " +
                "board_qr_status = -1 " +
                "where new_position_no <> ''");
        statement = database.compileStatement("insert into attachx (position_no, cell_id, model_name, ps_type, separatable, cell_serial, board_serial, frame_serial, introduction_type) values (?, ?, ?, ?, ?, ?, ?, ?, ?);");
        for (String[] attachRow : attachRows) {
            if (attachRow[5] == null)
                attachRow[5] = "";
            if (attachRow[6] == null)
                attachRow[6] = "";
            if (attachRow[7] == null)
                attachRow[7] = "";
            // Unlike for all_machines, a missing option stays null, so it is bound as a NULL
            // introduction_type.
            if (attachRow[8] == null)
                attachRow[8] = null;
            statement.bindString(1, attachRow[0]);
            // Without a cellId, all columns except position_no are NULL, introduction_type
            // included.
            if (attachRow[1] == null) {
                statement.bindNull(2);
                statement.bindNull(3);
                statement.bindNull(4);
                statement.bindNull(5);
                statement.bindNull(6);
                statement.bindNull(7);
                statement.bindNull(8);
                statement.bindNull(9);
            } else {
                statement.bindString(2, attachRow[1]);
                statement.bindString(3, attachRow[2]);
                statement.bindString(4, attachRow[3]);
                statement.bindString(5, attachRow[4]);
                statement.bindString(6, attachRow[5]);
                statement.bindString(7, attachRow[6]);
                statement.bindString(8, attachRow[7]);
                if (attachRow[8] == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, attachRow[8]);
                }
            }
            statement.executeInsert();
        }
        // Every introduced machine starts with all three parts waiting to be scanned, whatever its
        // introduction_type.
        database.execSQL("update attachx set cell_qr_status = -1, frame_qr_status = -1, board_qr_status = -1");
        database.setTransactionSuccessful();
        database.endTransaction();
        return true;
    }

    /**
     * Clears the scanned codes of one position and sets its status back to 0. Part statuses return
     * to -1 when the row has a non-empty new_position_no or introduction_type, and to 0 otherwise.
     * The all_machines export keeps only rows with a QR code and the attachx export only rows with
     * a non-zero status, so a cleared row drops out of both. The shown code always returns true.
     */
    public boolean clearRow(boolean isAttached, int positionNo) {
        SQLiteDatabase database = getReadableDatabase();
        if (isAttached) {
            database.execSQL("update attachx set " +
                    "cell_qr = null, " +
                    "frame_qr = null, " +
                    "board_qr = null, " +
                    "cell_qr_status = case when introduction_type <> '' then -1 else 0 end, " +
                    "frame_qr_status = case when introduction_type <> '' then -1 else 0 end, " +
                    "board_qr_status = case when introduction_type <> '' then -1 else 0 end, " +
                    "status = 0 " +
                    "where position_no = '" + positionNo +  "'");
        } else {
            database.execSQL("update all_machines set " +
                    "cell_qr = null, " +
                    "frame_qr = null, " +
                    "board_qr = null, " +
                    "cell_qr_status = case when new_position_no <> '' then -1 else 0 end, " +
                    "frame_qr_status = case when new_position_no <> '' then -1 else 0 end, " +
                    "board_qr_status = case when new_position_no <> '' then -1 else 0 end, " +
                    "status = 0 " +
                    "where position_no = '" + positionNo +  "'");
        }
        return true;
    }

    /**
     * Writes the export to RES-<replacementNo>-<HHmmss>.xml in the storage directory and returns
     * its path, or "" on failure. Replacement "A12" at 14:05:09 gives RES-A12-140509.xml. A second
     * export within the same second overwrites the file, because append is false.
     */
    public String saveDataToStorage() {
        String sdPath = getSdPath();
        String fileName = sdPath;
        FileOutputStream outputStream;
        try {
            fileName += "/RES-" + getReplacementNo() + "-" + new SimpleDateFormat("HHmmss").format(new Date()) + ".xml";
            // A replacement number containing a separator such as "a/b" places the file one
            // directory deeper. Its parent then differs from the storage directory, and "" is
            // returned before anything is opened.
            if (!isDirectlyInside(new File(sdPath), new File(fileName))) {
                return "";
            }
            outputStream = new FileOutputStream(fileName, false);
        } catch (FileNotFoundException e) {
            return "";
        }
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        try {
            writer.write("<result " +
                    "replacementNo=\"" + getReplacementNo() + "\" " +
                    "sectionCode=\"" + getSectionCode() + "\" " +
                    "openDay=\"" + getOpenDay() + "\"" +
                    ">\n");
            SQLiteDatabase database = getReadableDatabase();
            // Detached rows are the all_machines rows with at least one scanned code, whatever
            // their status.
            Cursor cursor = database.rawQuery("select " +
                            "position_no, cell_id, cell_qr, frame_qr, board_qr, " +
                            "cell_qr_status, frame_qr_status, board_qr_status " +
                            "from all_machines " +
                            "where cell_qr is not null or frame_qr is not null or board_qr is not null",
                    null);
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    writer.write("<DetachedMachine " +
                            "positionNo=\"" + cursor.getString(0) + "\" " +
                            "cellId=\"" + cursor.getString(1) + "\" " +
                            "cellQr=\"" + attribute(cursor.getString(2)) + "\" " +
                            "frameQr=\"" + attribute(cursor.getString(3)) + "\" " +
                            "boardQr=\"" + attribute(cursor.getString(4)) + "\" " +
                            "cellQrStatus=\"" + cursor.getString(5) + "\" " +
                            "frameQrStatus=\"" + cursor.getString(6) + "\" " +
                            "boardQrStatus=\"" + cursor.getString(7) + "\" " +
                            "/>\n");
                    Log.d("Main", cursor.getString(0));
                } while (cursor.moveToNext());
            }
            // attachx rows whose status is 0 are left out, and so are rows whose status is NULL,
            // because NULL <> 0 is not true in SQL.
            Cursor cursor2 = database.rawQuery("select " +
                            "position_no, cell_id, cell_qr, frame_qr, board_qr, " +
                            "cell_qr_status, frame_qr_status, board_qr_status " +
                            "from attachx " +
                            "where status <> 0",
                    null);
            cursor2.moveToFirst();
            if (cursor2.getCount() != 0) {
                do {
                    writer.write("<AttachedMachine " +
                            "positionNo=\"" + cursor2.getString(0) + "\" " +
                            "cellId=\"" + cursor2.getString(1) + "\" " +
                            "cellQr=\"" + attribute(cursor2.getString(2)) + "\" " +
                            "frameQr=\"" + attribute(cursor2.getString(3)) + "\" " +
                            "boardQr=\"" + attribute(cursor2.getString(4)) + "\" " +
                            "cellQrStatus=\"" + cursor2.getString(5) + "\" " +
                            "frameQrStatus=\"" + cursor2.getString(6) + "\" " +
                            "boardQrStatus=\"" + cursor2.getString(7) + "\" " +
                            "/>\n");
                    Log.d("Main", cursor2.getString(0));
                } while (cursor2.moveToNext());
            }
            // The database is closed before the closing tag is written. The data has already been
            // read at this point, so only the writer remains in use.
            database.close();
            writer.write("</result>\n");
            writer.close();
        } catch (IOException e) {
            Log.d("saveDataToStorage", "IOException", e);
            // On a write error the writer is still closed, any error from closing is ignored, and
            // "" is returned.
            try {
                writer.close();
            } catch (IOException closeException) {
            }
            return "";
        }
        return fileName;
    }

    /** A scanned value as an XML attribute value; null is written as before. */
    private static String attribute(String value) {
        // htmlEncode escapes characters such as quotes, ampersands and angle brackets, so a
        // scanned code cannot break out of its double-quoted attribute.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links before the comparison.
     * Returns false when the file has no parent or canonicalization throws an IOException.
     */
    private static boolean isDirectlyInside(File directory, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(directory.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the same XML as saveDataToStorage, but in memory, and returns it as a string. On an
     * IOException it returns whatever was written before the failure. The writer and new String
     * both use the platform default charset, so the bytes decode as they were encoded.
     */
    public String getXmlData() {
        String result = "";
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        try {
            writer.write("<result " +
                    "replacementNo=\"" + getReplacementNo() + "\" " +
                    "sectionCode=\"" + getSectionCode() + "\" " +
                    "openDay=\"" + getOpenDay() + "\"" +
                    ">\n");
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.rawQuery("select " +
                            "position_no, cell_id, cell_qr, frame_qr, board_qr, " +
                            "cell_qr_status, frame_qr_status, board_qr_status " +
                            "from all_machines " +
                            "where cell_qr is not null or frame_qr is not null or board_qr is not null",
                    null);
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    writer.write("<DetachedMachine " +
                            "positionNo=\"" + cursor.getString(0) + "\" " +
                            "cellId=\"" + cursor.getString(1) + "\" " +
                            "cellQr=\"" + attribute(cursor.getString(2)) + "\" " +
                            "frameQr=\"" + attribute(cursor.getString(3)) + "\" " +
                            "boardQr=\"" + attribute(cursor.getString(4)) + "\" " +
                            "cellQrStatus=\"" + cursor.getString(5) + "\" " +
                            "frameQrStatus=\"" + cursor.getString(6) + "\" " +
                            "boardQrStatus=\"" + cursor.getString(7) + "\" " +
                            "/>\n");
                    Log.d("Main", cursor.getString(0));
                } while (cursor.moveToNext());
            }
            Cursor cursor2 = database.rawQuery("select " +
                            "position_no, cell_id, cell_qr, frame_qr, board_qr, " +
                            "cell_qr_status, frame_qr_status, board_qr_status " +
                            "from attachx " +
                            "where status <> 0",
                    null);
            cursor2.moveToFirst();
            if (cursor2.getCount() != 0) {
                do {
                    writer.write("<AttachedMachine " +
                            "positionNo=\"" + cursor2.getString(0) + "\" " +
                            "cellId=\"" + cursor2.getString(1) + "\" " +
                            "cellQr=\"" + attribute(cursor2.getString(2)) + "\" " +
                            "frameQr=\"" + attribute(cursor2.getString(3)) + "\" " +
                            "boardQr=\"" + attribute(cursor2.getString(4)) + "\" " +
                            "cellQrStatus=\"" + cursor2.getString(5) + "\" " +
                            "frameQrStatus=\"" + cursor2.getString(6) + "\" " +
                            "boardQrStatus=\"" + cursor2.getString(7) + "\" " +
                            "/>\n");
                    Log.d("Main", cursor2.getString(0));
                } while (cursor2.moveToNext());
            }
            // Closes the database as saveDataToStorage does. writer.close below flushes the
            // buffered text into outputStream before it is read.
            database.close();
            writer.write("</result>\n");
            writer.close();
        } catch (IOException e) {
            Log.d("saveDataToStorage", "IOException", e);
        }
        result = new String(outputStream.toByteArray());
        return result;
    }


    /**
     * Creates the three tables in one transaction. On an SQLException the error is logged and the
     * transaction ends without being marked successful, so no table is kept. Part statuses are NOT
     * NULL with default 0, while status allows NULL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("" +
                    "create table replacement(" +
                    "replacement_no text primary key, " +
                    "section_code text, " +
                    "section_name text, " +
                    "open_day text, " +
                    "delivery_day text" +
                    ");");
            db.execSQL("" +
                    "create table all_machines(" +
                    "position_no text primary key, " +
                    "cell_id text, " +
                    "model_name text, " +
                    "ps_type text, " +
                    "separatable text, " +
                    "cell_serial text, " +
                    "board_serial text, " +
                    "frame_serial text, " +
                    "new_position_no text, " +
                    "cell_qr text, " +
                    "board_qr text, " +
                    "frame_qr text, " +
                    "cell_qr_status int not null default 0, " +
                    "board_qr_status int not null default 0, " +
                    "frame_qr_status int not null default 0, " +
                    "status int default 0" +
                    ");");
            db.execSQL("" +
                    "create table attachx (" +
                    "position_no text primary key, " +
                    "cell_id text, " +
                    "model_name text, " +
                    "ps_type text, " +
                    "separatable text, " +
                    "cell_serial text, " +
                    "board_serial text, " +
                    "frame_serial text, " +
                    "introduction_type text, " +
                    "cell_qr text, " +
                    "board_qr text, " +
                    "frame_qr text, " +
                    "cell_qr_status int not null default 0, " +
                    "board_qr_status int not null default 0, " +
                    "frame_qr_status int not null default 0, " +
                    "status int default 0" +
                    ");");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("Main", "onCreate++", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empty, because the helper version is fixed at 1 and so this is not called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes the database file by the same name the constructor opened, and returns whether
     * Context.deleteDatabase reported success.
     */
    public boolean deleteDatabase(Context context) {
        return context.deleteDatabase(DATABASE_FILE_NAME);
    }
}

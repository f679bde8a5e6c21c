/*
 * Wraps one SQLite database file, SelmeTro.db, at version 1 with empty onCreate and onUpgrade, so
 * every table is built at runtime. Tables come from SQL text fetched through HelperHtml.runUrl or
 * from JSON payloads that pair a "campos" array of column names with a "data" array of values,
 * dispatched by handleTable op codes. Reads go through getCursor, which also stores its result in
 * the shared cursor field that get, geti, getf, getd and getl read, so a query must come before
 * those accessors. A "seq" table keeps one counter per key, and static methods copy files to
 * external storage.
 */
package selmetro.com.visualplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperDB extends SQLiteOpenHelper {

	static final String HTML_NUM_ROWS = "num_rows",
						HTML_GET_DATA = "get_data",
						TABLE_SEQ_INVOICE="invoice", TABLE_SEQ_REC="recaudacion";
	private static final String HTML_GET_TABLE = "get_table";
	/**
	 * Op codes for handleTable; each one decides which of its string params are read.
	 */
	private final static int TABLE_CREATE = 10;
	private final static int TABLE_DROP = 20;
	private final static int TABLE_INSERT = 30;
	static final int TABLE_INSERT_SET = 40;
	private final static int TABLE_UPDATE = 50;
	private final static int TABLE_DELETE = 60;
	private final static int TABLE_DROP_CREATE = 70;
	private final static int TABLE_DROP_CREATE_INSERT = 80;
	private static final String TABLE_SEQ = "seq";

	private static final String DATABASE_NAME = "SelmeTro.db";
	/**
	 * cursor is what the field accessors read; mainCursor keeps the one given to setCursor so
	 * useCursor() can switch back to it.
	 */
	private Cursor cursor, mainCursor;
	/**
	 * Static, so it is shared by every instance; getLastId overwrites it after each insert(table,
	 * campos, data), and it is 0 when no row was found.
	 */
	static int lastId=0;

	HelperDB(Context context){
		super(context, DATABASE_NAME, null, 1);
	}

	@Override public void onCreate(SQLiteDatabase db){}
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){}

	/**
	 * Param layout per op: DELETE(table, where), DROP(table), CREATE and DROP_CREATE(table,
	 * createSql), DROP_CREATE_INSERT(table, createSql, jsonSet), INSERT(table, jsonRow),
	 * INSERT_SET(table, jsonSet), UPDATE(table, jsonRow, where); an unknown code does nothing.
	 */
	void handleTable(int handle, String ... param) throws SQLException {
		switch (handle){
			case TABLE_DELETE:				delete(param[0],param[1]);				break;
			case TABLE_DROP:				drop(param[0]);							break;
			case TABLE_CREATE:				create(param[0],param[1],false);		break;
			case TABLE_DROP_CREATE:			create(param[0],param[1],true);			break;
			case TABLE_DROP_CREATE_INSERT:	create(param[0],param[1],true);insertJson_set(param[0],param[2]);break;
			case TABLE_INSERT:				insertJson(param[0],param[1]);			break;
			case TABLE_INSERT_SET:			insertJson_set(param[0],param[1]);		break;
			case TABLE_UPDATE:				updateJson(param[0],param[1],param[2]);	break;
		}
	}

		/**
		 * Without lDrop, sqlCreate must cope with an existing table itself (checkSeq uses IF NOT
		 * EXISTS), otherwise execSQL throws.
		 */
		private void create(String table, String sqlCreate, boolean lDrop) throws SQLException {
			SQLiteDatabase db = this.getWritableDatabase();
			if (lDrop) db.execSQL("DROP TABLE IF EXISTS " + table);
			db.execSQL(sqlCreate);
	}

	/**
	 * Dropping the index by name first lets the call repeat; for example ("cxc", "ix_c",
	 * "idcustomer") runs "create index ix_c on cxc (idcustomer)".
	 */
	public void createIndex(String table, String nameIndex,String campos) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("drop index if exists " + nameIndex);
		String sql="create index _index on _table (_campos)";
		sql=sql.replace("_index", nameIndex);
		sql=sql.replace("_table", table);
		sql=sql.replace("_campos", campos);
		db.execSQL(sql);
	}

	private void drop(String table) throws SQLException {
		SQLiteDatabase odb = this.getWritableDatabase();
		String sql = "DROP TABLE IF EXISTS " + table;
		odb.execSQL(sql);
	}

	/**
	 * key must parse as an int, or Integer.valueOf throws NumberFormatException.
	 */
	static long newKey(int seccion,String key){
		return Tools.idUnico(seccion,Integer.valueOf(key));
	}

	/**
	 * Expects {"campos":[col,...],"data":[[v,...],...]}: each inner array is one row and value i
	 * goes to column i as text. For example, campos ["id","name"] with data [["1","A"],["2","B"]]
	 * makes two inserts. The ContentValues is cleared per row, and a value that fails to read is
	 * logged and left out of that row only.
	 */
	private void insertJson_set(String table, String json) throws SQLException {
		JSONArray data = null, campos = null;
		try {
			JSONObject oJson = new JSONObject(json);
			data = oJson.getJSONArray("data");
			campos = oJson.getJSONArray("campos");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		for (int r = 0; r < data.length() ; r++) {
			contentValues.clear();
			for (int i = 0; i < campos.length(); i++) {
				try {
					contentValues.put(campos.getString(i), data.getJSONArray(r).getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			db.insert(table, null, contentValues);
		}
	}

	/**
	 * Inserts one row from {"campos":[...],"data":[v,...]}; the loop follows data's length, so
	 * data must not be longer than campos, or the JSONException is logged and nothing is inserted.
	 */
	private void insertJson(String table, String json) throws SQLException {
		try {
			JSONObject oJson = new JSONObject(json);
			JSONArray data = oJson.getJSONArray("data");
			JSONArray campos = oJson.getJSONArray("campos");
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < data.length(); i++)
				contentValues.put(campos.getString(i), data.getString(i));
			db.insert(table, null, contentValues);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upsert: the first column is selected under cWhere only to count matches; with none, the same
	 * json is inserted via insertJson, and otherwise every matching row gets campos[i] = data[i].
	 */
	void updateJson(String table, String json, String cWhere) throws SQLException {
		try {
			JSONObject oJson = new JSONObject(json);
			JSONArray campos = oJson.getJSONArray("campos");
			SQLiteDatabase dbr = this.getReadableDatabase();
			String sql="select " + campos.getString(0) + " from " + table + " where " + cWhere;
			Cursor count=dbr.rawQuery(sql, null);
			int rec=count.getCount();
			count.close();
			if(rec==0){
				insertJson(table, json);
				return;
			}
			JSONArray data = oJson.getJSONArray("data");
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < campos.length(); i++)
				contentValues.put(campos.getString(i), data.getString(i));
			db.update(table, contentValues, cWhere, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * last_insert_rowid() reports the rowid of the latest insert on this connection; the value is
	 * both returned and stored in lastId.
	 */
	int getLastId(){
		SQLiteDatabase dbr = this.getReadableDatabase();
		String sql="SELECT last_insert_rowid() as id";
		Cursor row = dbr.rawQuery(sql, null);
		lastId = 0;
		if (row != null)
			if (row.moveToFirst()) {
				lastId = row.getInt(0);
				row.close();
			}
		dbr.close();
		return lastId;
	}

	/**
	 * Reads the first column of the first row, so sql should return a count, such as "select
	 * count(*) from cxc".
	 */
	public int countRows(String sql){
		SQLiteDatabase dbr = this.getReadableDatabase();
		Cursor row = dbr.rawQuery(sql, null);
		int count=0;
		if (row != null){
			row.moveToFirst();
			count=row.getInt(0);
			row.close();
		}
		dbr.close();
		return count;
	}

	/**
	 * cWhere is required because it follows a literal "where"; any exception yields 0, which
	 * tableExist reads as "missing".
	 */
	public int countRows(String table, String cWhere){
		SQLiteDatabase dbr = this.getReadableDatabase();
		String sql="select count(*) as n from " + table + " where " + cWhere;
		int count=0;
		try {
			Cursor row = dbr.rawQuery(sql, null);
			if (row != null) {
				row.moveToFirst();
				count = row.getInt(0);
				row.close();
			}
			dbr.close();
			return count;
		}catch (Exception e){
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Starts at index 1, skipping campos[0]; each campos[i][0] is a column name looked up in data,
	 * and a missing key puts a null value for that column.
	 */
	private ContentValues contentValues(String[][] campos, Hashtable<String, String> data) {
		ContentValues cv = new ContentValues();
		for (int i = 1; i < campos.length; i++) {// normalmente element 0 es el key
			cv.put(campos[i][0], data.get(campos[i][0]));
		}
		return cv;
	}

	ContentValues contentValues(Hashtable<String, String> data) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			cv.put(key,value);
		}
		return cv;
	}

	/**
	 * Also refreshes lastId with the new row's id.
	 */
	void insert(String table, String[][] campos, Hashtable<String, String> data) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(table, null, contentValues(campos, data));
		getLastId();
	}

	/**
	 * Upsert decided by countRows; since contentValues skips campos[0], neither path writes that
	 * column.
	 */
	void update(String table, String[][] campos, Hashtable<String, String> data, String cWhere)
		throws SQLException {
		if(countRows(table,cWhere)==0) {
			insert(table, campos, data);
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(table, contentValues(campos, data), cWhere, null);
	}

	private void delete(String table, String cWhere) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table, cWhere, null);
	}

	public void sqlexec(String sql) throws SQLException {
		SQLiteDatabase odb = this.getWritableDatabase();
		odb.execSQL(sql);
	}

	/**
	 * Replaces "_p_0", "_p_1", ... with the params in order; for example "select * from cxc where
	 * idcustomer=_p_0" with "15" gives "...idcustomer=15".
	 */
	public static String sqlBuild(String query, String ... param){
		if(param==null) return query;
		int i;
		for(i=0;i<param.length;i++) query=query.replace("_p_"+String.valueOf(i),param[i]);
		return query;
	}

	/**
	 * Copies the live database file to the external storage root, named with the current time as
	 * yyyyMMdd_HHmmss, in 1 KB chunks until read returns 0 or -1.
	 */
	static void backup(Context ctx) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String inFileName = ctx.getDatabasePath(DATABASE_NAME).getPath();
		File dbFile = new File(inFileName);
		String directorio=Environment.getExternalStorageDirectory()+"/";
		String outFileName = directorio+"SelmeTro_"+timeStamp+".db";
		// Both streams are closed however the copy ends
		try (FileInputStream fis = new FileInputStream(dbFile);
			 OutputStream output = new FileOutputStream(outFileName)) {
			// Transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
		}

	}

	/**
	 * Looks for a row of type 'table' with that name in sqlite_master.
	 */
	boolean tableExist(String table){
		int count = countRows("sqlite_master","type='table' AND (name='"+table+"' )");
		return count > 0;
	}

	/**
	 * Copies any file into the fixed visuaplus directory under its own name; mkdir creates only
	 * the last directory level.
	 */
	static void saveFileStream(Context ctx,String inFileName) throws IOException {
		File dbFile = new File(inFileName);
		FileInputStream fis = new FileInputStream(dbFile);
		String directorio="/storage/emulated/0/visuaplus/";
		File d = new File(directorio);
		if(!d.exists()) d.mkdir();
		String outFileName = directorio+dbFile.getName();
		OutputStream output = new FileOutputStream(outFileName);
		// Transfer bytes from the input file to the output file
		byte[] buffer = new byte[1024];
		int length;
		while ((length = fis.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}
		// Close and clear the streams
		output.flush();
		output.close();
		fis.close();
	}

	/**
	 * The fetched text is a CREATE statement, and "__0__" means there is none, so the local table
	 * is left as it is. param[0], when given, is the name dropped before the fetched SQL runs.
	 */
	void createUrlTableDrop(String table, String ...param) throws Exception {
		String sql = HelperHtml.runUrl(HTML_GET_TABLE, table);
		String tablename=table;
		if(param.length>0) tablename=param[0];
		if (!sql.equals("__0__")){
			handleTable(TABLE_DROP,tablename);
			handleTable(TABLE_CREATE,tablename,sql);
		}
	}

	/**
	 * No drop here, so the fetched SQL runs against whatever table already exists.
	 */
	void createUrlTable(String table) throws Exception {
		String sql = HelperHtml.runUrl(HTML_GET_TABLE, table);
		if (!sql.equals("__0__")) handleTable(TABLE_CREATE, table, sql);

	}

	/**
	 * Returns the stored counter plus one; with isNew that value is saved, otherwise the call only
	 * peeks. For example, a stored 4 returns 5, and with isNew the next call returns 6.
	 */
	int getSeq(String key, boolean isNew) {
		int seq=0;
		checkSeq(key);
		SQLiteDatabase dbr = this.getReadableDatabase();
		Cursor row = dbr.rawQuery("select seq from seq where key=\""+key+"\"", null);
		if (row != null){
			row.moveToFirst();
			seq=row.getInt(0);
			row.close();
		}
		seq++;
		if(isNew)resetSeq(key,seq);
		return seq;
	}

	/**
	 * Makes sure both the seq table and a row for key exist; the new row starts at the column
	 * default of 0.
	 */
	private void checkSeq(String key) {
		String sql = "CREATE TABLE IF NOT EXISTS \"seq\" (\n" +
				"\"key\" TEXT(12) PRIMARY KEY,\n"+
				"\"seq\" int default 0\n"+
				");";
		create(TABLE_SEQ,sql,false);
		int exist = countRows(TABLE_SEQ, " key=\""+key+"\"");
		if (exist==0) {
			ContentValues cv = new ContentValues();
			cv.put("key", key);
			getWritableDatabase().insert(TABLE_SEQ, null, cv);
		}
	}

	/**
	 * After this, getSeq(key, ...) returns seq + 1.
	 */
	void resetSeq(String key, int seq) {
		checkSeq(key);
		ContentValues cv = new ContentValues();
		cv.put("seq", seq);
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(TABLE_SEQ, cv, "key=\""+key+"\"", null);
	}

	/**
	 * cWhere is appended raw after the table name, so it must carry its own "where" or be empty;
	 * the open cursor goes to HelperJson.jsonSqlSet.
	 */
	String rows2json(String table,String cWhere){
		SQLiteDatabase dbr = this.getReadableDatabase();
		String sql = "select * from " + table + " " + cWhere;
		Cursor row = dbr.rawQuery( sql, null );
		return HelperJson.jsonSqlSet(row);
	}

	boolean columnExists(String table,String colName){
		SQLiteDatabase dbr = this.getReadableDatabase();
		Cursor c = dbr.rawQuery("PRAGMA table_info(" + table + ")",null);
		int nameIdx = c.getColumnIndexOrThrow("name");
		while (c.moveToNext()) {
			String name = c.getString(nameIdx);
			if(name.equals(colName)){ c.close(); return true; }
		}
		c.close();
		return false;
	}

	/**
	 * alterTable is a full ALTER statement, run only while the column is missing, so the call can
	 * be repeated.
	 */
	void addColumn(String table,String colName,String alterTable){
		if(!columnExists(table,colName)) sqlexec(alterTable);
	}

	/**
	 * sql must give text in column 0 and an int id in column 1. Each item is trimmed, cut to len
	 * characters, passed through Tools.proper and suffixed with "|id". Items are joined with
	 * commas and then split, so a name containing a comma becomes two items, and an empty result
	 * gives one empty item.
	 */
	ArrayAdapter<String> query2ArrayAdapter(String sql,Context context,int len) {
		SQLiteDatabase dbr = this.getReadableDatabase();
		Cursor c = dbr.rawQuery(sql , null);
		int i=0;
		StringBuilder sb=new StringBuilder();
		String s;
		while(c.moveToNext()){
				if(i++>0) sb.append(",");
				s=c.getString(0);s=s.trim();
				s=s.substring(0,len<s.length()?len:s.length());
				s=Tools.proper(s);
				s+="|"+c.getInt(1);
				sb.append(s);
			}
		c.close();
		String cad=sb.toString();
		String[] str = cad.split(",");
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, str);
		return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
	}

	ArrayAdapter<String> fillSpinner(String sql, Context context, boolean ifTodos) {
		SQLiteDatabase dbr = this.getReadableDatabase();
		Cursor c = dbr.rawQuery(sql , null);
		int i=0;
		StringBuilder sb=new StringBuilder();
		String s;
		while(c.moveToNext()){
			if(i++>0) sb.append(",");
			s=c.getString(0);s=s.trim();
			sb.append(s);
		}
		if(ifTodos)sb.append(",- TODOS -");
		c.close();
		String cad=sb.toString();
		String[] str = cad.split(",");
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, str);
		return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
	}

	/**
	 * tipo is placed unquoted, so it is compared as a number.
	 */
	ArrayAdapter<String> catalogoAdapter(String tipo,Context context,int len) {
		String sql="select name, idsource as id from catalogo where tipo=" + tipo;
		return query2ArrayAdapter(sql,context,len);
	}

	/**
	 * min(vence) returns one NULL row when the customer has no cxc rows, so the result stays 0;
	 * otherwise it is Tools.daysBetween from Tools.getDate() to the earliest due date.
	 */
	public long diasVenc(String idcustomer){
		String sql = "select min(vence) as vence from cxc  where idcustomer = " + idcustomer;
		Cursor row = getCursor(sql);
		long dias_venc=0;
		if (row != null)
			if (row.moveToFirst()) {
				String vence = row.getString(row.getColumnIndex("vence"));
				if(vence!=null)
					dias_venc = Tools.daysBetween(Tools.getDate(),vence);
			}
		if (row != null) row.close();
		return dias_venc;
	}

	/**
	 * Returns "" when there is no row or the value is NULL. Like the other scalar readers, it goes
	 * through getCursor and closes that cursor, so the shared cursor then points at a closed
	 * cursor and get() needs a new query.
	 */
	public String getString(String sql, String field){
		Cursor row = getCursor(sql);
		String temp, ret="";
		if (row != null)
			if (row.moveToFirst()) {
				temp = row.getString(row.getColumnIndex(field));
				if(temp!=null)ret=temp;
			}
		if (row != null) row.close();
		return ret;
	}

	/**
	 * Returns 0 when there is no row; the long, double and float readers below work the same way.
	 */
	public int getInt(String sql, String field){
		Cursor row = getCursor(sql);
		int ret=0;
		if (row != null)
			if (row.moveToFirst()) {
				ret = row.getInt(row.getColumnIndex(field));
			}
		if (row != null) row.close();
		return ret;
	}

	public long getLong(String sql, String field){
		Cursor row = getCursor(sql);
		long ret=0;
		if (row != null)
			if (row.moveToFirst()) {
				ret = row.getLong(row.getColumnIndex(field));
			}
		if (row != null) row.close();
		return ret;
	}

	public double getDouble(String sql, String field){
		Cursor row = getCursor(sql);
		double ret=0;
		if (row != null)
			if (row.moveToFirst()) {
				ret = row.getDouble(row.getColumnIndex(field));
			}
		if (row != null) row.close();
		return ret;
	}

	public float getFloat(String sql, String field){
		Cursor row = getCursor(sql);
		float ret=0;
		if (row != null)
			if (row.moveToFirst()) {
				ret = row.getFloat(row.getColumnIndex(field));
			}
		if (row != null) row.close();
		return ret;
	}

	/**
	 * On true, the shared cursor sits on the first row and stays open for get and geti; on false,
	 * it holds the empty result.
	 */
	public boolean getRow(String sql){
		Cursor row = getCursor( sql );
		if (row != null)
			if (row.moveToFirst()) {
				cursor = row;
				return true;
			}
		return false;
	}

	public void useCursor(Cursor row){
		cursor=row;
	}

	/**
	 * Saves row as the main cursor; useCursor(row) switches away from it temporarily, and
	 * useCursor() returns to it.
	 */
	public void setCursor(Cursor row){
		mainCursor=cursor=row;
	}

	public void useCursor(){
		cursor=mainCursor;
	}

	/**
	 * The params fill the _p_N placeholders through sqlBuild.
	 */
	Cursor getCursor(String sql, String ...param) throws SQLException {
		SQLiteDatabase odb = this.getReadableDatabase();
		return cursor = odb.rawQuery( sqlBuild(sql,param) , null );
	}

	/**
	 * Reads the current row of the shared cursor; NULL becomes "" and the result is trimmed.
	 */
	public String get(String field){
		String cad = cursor.getString(cursor.getColumnIndex(field));
		if(cad==null) cad = "";
		return cad.trim();
	}

	public int geti(String field){
		return cursor.getInt(cursor.getColumnIndex(field));
	}

	public float getf(String field){
		return cursor.getFloat(cursor.getColumnIndex(field));
	}

	public double getd(String field){
		return cursor.getDouble(cursor.getColumnIndex(field));
	}

	public long getl(String field){
		return cursor.getLong(cursor.getColumnIndex(field));
	}

	/**
	 * Write-only counterpart of getCursor: placeholders are filled, then the statement runs with
	 * no result.
	 */
	public void sqlw(String sql,String ...param){
		String s=sqlBuild(sql,param);
		SQLiteDatabase dbw = this.getWritableDatabase();
		dbw.execSQL(s);
	}
}

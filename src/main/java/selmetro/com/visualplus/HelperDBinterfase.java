/*
 * Database write contract: insert, plus update and delete by where clause.
 */
package selmetro.com.visualplus;

public interface HelperDBinterfase {

	void db_insert();
	void db_update(String where);
	void db_delete(String where);

}

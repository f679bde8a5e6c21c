package selmetro.com.visualplus;

/**
 * Static state for the current invoice, shared by every screen. The String setters throw
 * NumberFormatException on non-numeric text.
 */
class InvoiceClass {
	private static long llave = 0l;
	private static int id=0, iddet=0, iditem=0, idtype=0;
	private static boolean issearch = false;
	static void setIssearch (boolean trueFalse) { issearch = trueFalse; }
	static boolean getIssearch () { return issearch; }
	static void setLlave (String lv) { llave = Long.valueOf(lv); }
	static void setId (String rg) { id = Integer.valueOf(rg); }
	static void setIddet (String rn) { iddet = Integer.valueOf(rn); }
	static void setIditem (String dd) { iditem = Integer.valueOf(dd); }
	static void setIdtype (String mm) { idtype = Integer.valueOf(mm); }
	static void setLlave (long lv) { llave = lv; }
	static void setId (int rg) { id = rg; }
	static void setIddet (int rn) { iddet = rn; }
	static void setIditem (int dd) { iditem = dd; }
	static void setIdtype (int mm) { idtype = mm; }
	static String getLlave () { return String.valueOf(llave); }
	static String getId () { return String.valueOf(id); }
	static String getIddet () { return String.valueOf(iddet); }
	static String getIditem () { return String.valueOf(iditem); }
	static String getIdtype () { return String.valueOf(idtype); }
	/**
	 * Builds an SQL condition from the numeric key, e.g. llave 42 gives "where llave=42".
	 */
	static String getCondWhere () { return "where llave=" + String.valueOf(llave); }
	static String getCondKey () { return "llave=" + String.valueOf(llave); }
}

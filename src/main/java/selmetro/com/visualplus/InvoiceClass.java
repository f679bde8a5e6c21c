/*
 * Static holder for the identifiers of the invoice being worked on: key, invoice id, detail id,
 * item id and type. Every screen shares one copy, so the last value set wins. String setters parse
 * with Long/Integer.valueOf and throw NumberFormatException on non-numeric text, and getters
 * return strings. getCondWhere and getCondKey build SQL condition fragments from the key, so a key
 * of 42 gives "where llave=42".
 */
package selmetro.com.visualplus;

class InvoiceClass {
	/**
	 * All identifiers read as 0 until they are set.
	 */
	private static long llave = 0l;
	private static int id=0, iddet=0, iditem=0, idtype=0;
	private static boolean issearch = false;
	static void setIssearch (boolean value) { issearch = value; }
	static boolean getIssearch () { return issearch; }
	static void setLlave (String value) { llave = Long.valueOf(value); }
	static void setId (String value) { id = Integer.valueOf(value); }
	static void setIddet (String value) { iddet = Integer.valueOf(value); }
	static void setIditem (String value) { iditem = Integer.valueOf(value); }
	static void setIdtype (String value) { idtype = Integer.valueOf(value); }
	static void setLlave (long value) { llave = value; }
	static void setId (int value) { id = value; }
	static void setIddet (int value) { iddet = value; }
	static void setIditem (int value) { iditem = value; }
	static void setIdtype (int value) { idtype = value; }
	static String getLlave () { return String.valueOf(llave); }
	static String getId () { return String.valueOf(id); }
	static String getIddet () { return String.valueOf(iddet); }
	static String getIditem () { return String.valueOf(iditem); }
	static String getIdtype () { return String.valueOf(idtype); }
	static String getCondWhere () { return "where llave=" + String.valueOf(llave); }
	static String getCondKey () { return "llave=" + String.valueOf(llave); }
}

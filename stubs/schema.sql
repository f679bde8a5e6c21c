-- Stand-in of the company server (stubs/), not part of the app: its database schema.
-- server.py builds its own database from this file, and get_table hands the first seventeen
-- tables to the phone as "CREATE TABLE IF NOT EXISTS ..." (the app runs them on its own SQLite).
-- Columns are the ones the app reads or writes.

-- Orders: header (llave = the phone's unique document key) and lines.
CREATE TABLE IF NOT EXISTS invoice (
  id INTEGER PRIMARY KEY AUTOINCREMENT, tipo INTEGER DEFAULT 0, llave INTEGER DEFAULT 0,
  claveacceso TEXT DEFAULT '', idcustomer INTEGER DEFAULT 0, idsalesman INTEGER DEFAULT 0,
  iduser INTEGER DEFAULT 0, fecha_ini TEXT DEFAULT '', hora_ini TEXT DEFAULT '',
  fecha_fin TEXT DEFAULT '', hora_fin TEXT DEFAULT '', pvp INTEGER DEFAULT 1, nota TEXT DEFAULT '',
  idbodega INTEGER DEFAULT 0, idruta INTEGER DEFAULT 0, idzona INTEGER DEFAULT 0,
  cliente TEXT DEFAULT '', ruc TEXT DEFAULT '', address TEXT DEFAULT '', phone TEXT DEFAULT '',
  subtx REAL DEFAULT 0, subt0 REAL DEFAULT 0, iva REAL DEFAULT 0, piva REAL DEFAULT 0,
  total REAL DEFAULT 0, longitude REAL DEFAULT 0, latitude REAL DEFAULT 0, serie INTEGER DEFAULT 0,
  numdoc INTEGER DEFAULT 0, n_rows INTEGER DEFAULT 0, n_cant REAL DEFAULT 0,
  sincronizado INTEGER DEFAULT 0, facturado INTEGER DEFAULT 0, void INTEGER DEFAULT 0);

-- piva: 12 for a taxed line, 0 otherwise; promocion: 0 sold, 1 gift added by a promotion.
CREATE TABLE IF NOT EXISTS invoicedet (
  id INTEGER PRIMARY KEY AUTOINCREMENT, llave INTEGER DEFAULT 0, orden INTEGER DEFAULT 0,
  iditem INTEGER DEFAULT 0, pvp INTEGER DEFAULT 1, precio REAL DEFAULT 0, piva REAL DEFAULT 0,
  iva REAL DEFAULT 0, pdesc REAL DEFAULT 0, descunit REAL DEFAULT 0, cantidad REAL DEFAULT 0,
  uc INTEGER DEFAULT 1, unds INTEGER DEFAULT 0, caja INTEGER DEFAULT 0, unidad TEXT DEFAULT 'UND',
  cubicaje TEXT DEFAULT '0', subtotal REAL DEFAULT 0, total REAL DEFAULT 0,
  promocion INTEGER DEFAULT 0);

-- Receipts: one row per payment (idtipopago 3 cash, 10 RET, 1 CH, 16 DEP, 4 TR, 2 TC), all
-- sharing the receipt's llave; fechadoc is the date of its document; sincronizado 0 new, 1 sent,
-- 2 send failed.
CREATE TABLE IF NOT EXISTS recaudacion (
  id INTEGER PRIMARY KEY AUTOINCREMENT, llave INTEGER DEFAULT 0, idcustomer INTEGER DEFAULT 0,
  idsalesman INTEGER DEFAULT 0, idbodega INTEGER DEFAULT 0, idruta INTEGER DEFAULT 0,
  idzona INTEGER DEFAULT 0, iduser INTEGER DEFAULT 0, tiempo_ini TEXT DEFAULT '',
  tiempo_fin TEXT DEFAULT '', tiempo_sync TEXT DEFAULT '', longitude REAL DEFAULT 0,
  latitude REAL DEFAULT 0, idtipopago INTEGER DEFAULT 3, monto REAL DEFAULT 0,
  referencia TEXT DEFAULT '', recibo_nro INTEGER DEFAULT 0, nota TEXT DEFAULT '',
  codretfte TEXT DEFAULT '', idbanco INTEGER DEFAULT 0, cuenta_nro TEXT DEFAULT '',
  fechadoc TEXT DEFAULT '', sincronizado INTEGER DEFAULT 0, void INTEGER DEFAULT 0);

-- What a receipt pays of each cuota (cxc.idcuota).
CREATE TABLE IF NOT EXISTS recaudaciondet (
  id INTEGER PRIMARY KEY AUTOINCREMENT, llave INTEGER DEFAULT 0, idcuota INTEGER DEFAULT 0,
  cuota INTEGER DEFAULT 0, idinvoice INTEGER DEFAULT 0, totalcxc REAL DEFAULT 0,
  total REAL DEFAULT 0, monto REAL DEFAULT 0, saldo REAL DEFAULT 0);

-- pvp: price level 1..5 (A..E); mayorista 0/1 wholesale, 2 retail; m_* are filled on the phone
-- (sql.xml update_counts).
CREATE TABLE IF NOT EXISTS customer (
  id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT DEFAULT '', name TEXT DEFAULT '',
  comercio TEXT DEFAULT '', ruc TEXT DEFAULT '', address TEXT DEFAULT '', city TEXT DEFAULT '',
  phone TEXT DEFAULT '', email TEXT DEFAULT '', pvp INTEGER DEFAULT 1, idruta INTEGER DEFAULT 0,
  idzona INTEGER DEFAULT 0, idsalesman INTEGER DEFAULT 0, mayorista INTEGER DEFAULT 0,
  lat REAL DEFAULT 0, lon REAL DEFAULT 0, referencia TEXT DEFAULT '',
  m_pendiente INTEGER DEFAULT 0, m_visitado INTEGER DEFAULT 0, m_cxc REAL DEFAULT 0);

-- Receivables, one row per cuota. saldo and rectime are the server's balance and when it was
-- computed; recmovil is what the phone collected after rectime (ClientClass.upEstado).
CREATE TABLE IF NOT EXISTS cxc (
  idcuota INTEGER PRIMARY KEY, idinvoice INTEGER DEFAULT 0, referencia TEXT DEFAULT '',
  cuota INTEGER DEFAULT 1, idcustomer INTEGER DEFAULT 0, idsalesman INTEGER DEFAULT 0,
  fecha TEXT DEFAULT '', vence TEXT DEFAULT '', total REAL DEFAULT 0, saldo REAL DEFAULT 0,
  recmovil REAL DEFAULT 0, rectime TEXT DEFAULT '', ca TEXT DEFAULT '');

-- Items of one warehouse (idbodega): uc units a box, iva 1 taxed, stock from the server, ventas
-- sold on the phone (sql.xml update_stock); foto 1 has a picture in imgStore.
CREATE TABLE IF NOT EXISTS item (
  id INTEGER PRIMARY KEY, name TEXT DEFAULT '', partnumber TEXT DEFAULT '',
  unidad TEXT DEFAULT 'UND', uc INTEGER DEFAULT 1, cubicaje TEXT DEFAULT '0',
  iva INTEGER DEFAULT 0, stock REAL DEFAULT 0, ventas REAL DEFAULT 0, pvp1 REAL DEFAULT 0,
  pvp2 REAL DEFAULT 0, pvp3 REAL DEFAULT 0, pvp4 REAL DEFAULT 0, pvp5 REAL DEFAULT 0,
  porcdesc1 REAL DEFAULT 0, porcdesc2 REAL DEFAULT 0, porcdesc3 REAL DEFAULT 0,
  porcdesc4 REAL DEFAULT 0, porcdesc5 REAL DEFAULT 0, idgrupo INTEGER DEFAULT 0,
  idbrand INTEGER DEFAULT 0, idsupplier INTEGER DEFAULT 0, idbodega INTEGER DEFAULT 0,
  foto INTEGER DEFAULT 0);

-- Promotion headers, as InvoiceControler.promociones reads them: tipo 1 by item, 2 by group,
-- 3 by brand, 4 by supplier; cantbase/cantprom/limmax and their tiers 0..5 give gifts (rango in
-- ghost_08prom), descuento/descuento1..5 the tier discounts; mixer needs each group of
-- ghost_08item.cantbase (1..5) to reach mixer_lim1..5; tipo_cliente 2 = mayorista 1, 3 = mayorista
-- 2; opcionPVP lists the price letters it applies to ('' all).
CREATE TABLE IF NOT EXISTS ghost_08 (
  id INTEGER PRIMARY KEY, name TEXT DEFAULT '', estado INTEGER DEFAULT 1, fini TEXT DEFAULT '',
  ffin TEXT DEFAULT '', tipo INTEGER DEFAULT 1, recursivo INTEGER DEFAULT 0,
  proporcional INTEGER DEFAULT 0, excedente INTEGER DEFAULT 0, base_excedente INTEGER DEFAULT 0,
  porcajas INTEGER DEFAULT 0, mixer INTEGER DEFAULT 0, porvalor INTEGER DEFAULT 0,
  tipo_cliente INTEGER DEFAULT 0, opcionPVP TEXT DEFAULT '', negativo INTEGER DEFAULT 0,
  seguro INTEGER DEFAULT 0, cantbase INTEGER DEFAULT 0, cantbase0 INTEGER DEFAULT 0,
  cantbase1 INTEGER DEFAULT 0, cantbase2 INTEGER DEFAULT 0, cantbase3 INTEGER DEFAULT 0,
  cantbase4 INTEGER DEFAULT 0, cantbase5 INTEGER DEFAULT 0, cantprom INTEGER DEFAULT 0,
  cantprom0 INTEGER DEFAULT 0, cantprom1 INTEGER DEFAULT 0, cantprom2 INTEGER DEFAULT 0,
  cantprom3 INTEGER DEFAULT 0, cantprom4 INTEGER DEFAULT 0, cantprom5 INTEGER DEFAULT 0,
  limmax INTEGER DEFAULT 0, limmax0 INTEGER DEFAULT 0, limmax1 INTEGER DEFAULT 0,
  limmax2 INTEGER DEFAULT 0, limmax3 INTEGER DEFAULT 0, limmax4 INTEGER DEFAULT 0,
  limmax5 INTEGER DEFAULT 0, descuento REAL DEFAULT 0, descuento1 REAL DEFAULT 0,
  descuento2 REAL DEFAULT 0, descuento3 REAL DEFAULT 0, descuento4 REAL DEFAULT 0,
  descuento5 REAL DEFAULT 0, mixer_lim1 INTEGER DEFAULT 0, mixer_lim2 INTEGER DEFAULT 0,
  mixer_lim3 INTEGER DEFAULT 0, mixer_lim4 INTEGER DEFAULT 0, mixer_lim5 INTEGER DEFAULT 0);

-- What a promotion counts: iditem (or the group/brand/supplier id for tipo 2..4); cantbase is
-- the mixer group.
CREATE TABLE IF NOT EXISTS ghost_08item (
  id INTEGER PRIMARY KEY, id_ghost_08 INTEGER DEFAULT 0, iditem INTEGER DEFAULT 0,
  cantbase INTEGER DEFAULT 1);

-- What a promotion gives: cantidad of iditem for each promotion reached in tier rango.
CREATE TABLE IF NOT EXISTS ghost_08prom (
  id INTEGER PRIMARY KEY, id_ghost_08 INTEGER DEFAULT 0, rango INTEGER DEFAULT 0,
  iditem INTEGER DEFAULT 0, cantidad INTEGER DEFAULT 0);

-- Customers a promotion is meant for.
CREATE TABLE IF NOT EXISTS ghost_09 (
  id INTEGER PRIMARY KEY, id_ghost_08 INTEGER DEFAULT 0, idcustomer INTEGER DEFAULT 0);

-- Monthly goals (periodo yyyy-MM): units of an item, and dollars of a salesman.
CREATE TABLE IF NOT EXISTS meta_item (
  id INTEGER PRIMARY KEY, idsalesman INTEGER DEFAULT 0, iditem INTEGER DEFAULT 0,
  periodo TEXT DEFAULT '', meta REAL DEFAULT 0, venta REAL DEFAULT 0);

CREATE TABLE IF NOT EXISTS meta_sales (
  id INTEGER PRIMARY KEY, idsalesman INTEGER DEFAULT 0, periodo TEXT DEFAULT '',
  meta REAL DEFAULT 0, venta REAL DEFAULT 0);

-- Routes (visit days) and their customers.
CREATE TABLE IF NOT EXISTS visitas (
  id INTEGER PRIMARY KEY, name TEXT DEFAULT '');

CREATE TABLE IF NOT EXISTS visitascustomer (
  id INTEGER PRIMARY KEY, idvisitas INTEGER DEFAULT 0, idcustomer INTEGER DEFAULT 0,
  idsalesman INTEGER DEFAULT 0);

-- Catalog lists by tipo: 10 banks (cheques), 25 withholding codes, 50 cards, 75 the company's
-- bank accounts (deposits, transfers); idsource is the id stored in recaudacion.idbanco.
CREATE TABLE IF NOT EXISTS catalogo (
  id INTEGER PRIMARY KEY, tipo INTEGER DEFAULT 0, idsource INTEGER DEFAULT 0,
  name TEXT DEFAULT '');

CREATE TABLE IF NOT EXISTS salesman (
  id INTEGER PRIMARY KEY, name TEXT DEFAULT '', email TEXT DEFAULT '', idbodega INTEGER DEFAULT 0);

-- Server-only tables (never handed to the phone).
-- One row per site: the settings get_site returns, one column per key of App.saveFields.
CREATE TABLE IF NOT EXISTS site (
  id INTEGER PRIMARY KEY, name TEXT, cbWebSite TEXT UNIQUE, cbLoginUser TEXT, cbSerie TEXT,
  UserConfig TEXT, cbRUC TEXT, cbRazonSocial TEXT, cbNombreComercial TEXT, cbDireccion TEXT,
  cbWeb TEXT, cbPhone TEXT, cbContEspecial TEXT);

-- Users: login answers every column but site (keys read by UserClass.set).
CREATE TABLE IF NOT EXISTS usuario (
  id INTEGER PRIMARY KEY, site TEXT, login TEXT, password TEXT, name TEXT, emailuser TEXT,
  seriepv TEXT, idsalesman TEXT, idbodega TEXT, pvp TEXT, multibodega TEXT, lprint TEXT,
  hora_i TEXT, hora_f TEXT, tipo_prn INTEGER, venta_en_linea TEXT, habilitarpvp TEXT,
  lprom_multiples TEXT, bi_menu TEXT);

CREATE TABLE IF NOT EXISTS bodega (id INTEGER PRIMARY KEY, name TEXT, address TEXT);

-- Taxpayer registry that get_ruc looks in after the customers.
CREATE TABLE IF NOT EXISTS registro_ruc (
  ruc TEXT PRIMARY KEY, name TEXT, address TEXT, phone TEXT, email TEXT);

-- Problems found in transmitted documents, handed out by gateway_get_error.
CREATE TABLE IF NOT EXISTS gateway_error (
  id INTEGER PRIMARY KEY AUTOINCREMENT, llave TEXT, msg TEXT);

-- Route-map markers posted to /server/gmap_load.php.
CREATE TABLE IF NOT EXISTS gmap (
  func TEXT, ruc TEXT, makers TEXT, tiempo TEXT, PRIMARY KEY (func, ruc));

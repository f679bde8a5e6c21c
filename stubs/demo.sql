-- Stand-in of the company server (stubs/), not part of the app: its demo data, loaded by
-- server.py after schema.sql. Dates are relative to the day the server starts.
-- Site "prueba" (the app's default site). Logins: vendedor1 / clave1 (online sale, 80 mm
-- printer), vendedor2 / clave2 (orders only, 58 mm printer).

INSERT INTO site VALUES (1, 'Distribuidora Prueba', 'prueba', 'vendedor1', '001001', '{}',
  '1790001237001', 'DISTRIBUIDORA PRUEBA S.A.', 'Distribuidora Prueba',
  'Av. Amazonas N34-120 y Atahualpa, Quito', 'www.orders-portal.example', '022456789', '5368');

INSERT INTO usuario VALUES
 (1, 'prueba', 'vendedor1', 'clave1', 'Juan Pérez', 'jperez@orders-portal.example', '001001',
  '1', '1', '1', '0', '1', '08H00', '18H00', 2, '1', '0', '1', '1'),
 (2, 'prueba', 'vendedor2', 'clave2', 'María López', 'mlopez@orders-portal.example', '001002',
  '2', '1', '2', '0', '1', '08H00', '17H00', 1, '0', '1', '0', '0');

INSERT INTO bodega VALUES (1, 'Bodega Quito Norte', 'Panamericana Norte km 5, Quito');

INSERT INTO salesman VALUES (1, 'Juan Pérez', 'jperez@orders-portal.example', 1),
 (2, 'María López', 'mlopez@orders-portal.example', 1);

INSERT INTO visitas VALUES (1, 'LUNES - NORTE'), (2, 'MARTES - SUR'), (3, 'MIERCOLES - VALLE');

INSERT INTO customer (id, codigo, name, comercio, ruc, address, city, phone, email, pvp, idruta,
  idzona, idsalesman, mayorista, lat, lon, referencia) VALUES
 (1, 'C001', 'Pepe Almeida', 'Tienda Don Pepe', '1704567898001', 'Av. 10 de Agosto N25-30',
  'Quito', '0991234567', 'donpepe@mail.example', 1, 1, 1, 1, 2, -0.1807, -78.4884, 'Frente al parque'),
 (2, 'C002', 'Comercial Andrade S.A.', 'Comercial Andrade', '1791234561001', 'Av. América N30-12',
  'Quito', '022551234', 'compras@andrade.example', 2, 1, 1, 1, 1, -0.1760, -78.4950, ''),
 (3, 'C003', 'Rosa Cevallos', 'Minimarket La Esquina', '0912345675', 'Calle Versalles 1120',
  'Quito', '0987001122', 'rcevallos@mail.example', 1, 1, 1, 1, 2, -0.1985, -78.4990, 'Esquina azul'),
 (4, 'C004', 'Luis Ortega', 'Abarrotes Santa Clara', '0103456786001', 'Av. Colón E4-55',
  'Quito', '022223344', 'lortega@mail.example', 3, 1, 1, 1, 1, -0.2010, -78.4920, ''),
 (5, 'C005', 'Distribuidora El Sol S.A.', 'El Sol', '0993456780001', 'Av. 6 de Diciembre N40-10',
  'Quito', '022445566', 'pedidos@elsol.example', 2, 1, 1, 1, 1, -0.1650, -78.4790, ''),
 (6, 'C006', 'María Guamán', 'Tienda María', '1709876542', 'Calle Chimborazo S2-45',
  'Quito', '0998877665', 'mguaman@mail.example', 1, 2, 2, 1, 2, -0.2350, -78.5200, ''),
 (7, 'C007', 'Jorge Vera', 'Bodega Central', '0601234560001', 'Av. Maldonado S10-200',
  'Quito', '022667788', 'jvera@mail.example', 4, 2, 2, 1, 1, -0.2600, -78.5250, 'Junto al mercado'),
 (8, 'C008', 'Ana Zambrano', 'Panadería La Delicia', '1304567124', 'Calle Ajaví S15-30',
  'Quito', '0976543210', 'azambrano@mail.example', 1, 2, 2, 1, 2, -0.2700, -78.5300, ''),
 (9, 'C009', 'Pedro Jaramillo', 'Farmacia San José', '1102345673001', 'Av. Rodrigo de Chávez',
  'Quito', '022889900', 'pjaramillo@mail.example', 5, 2, 2, 1, 2, -0.2450, -78.5150, ''),
 (10, 'C010', 'Carmen Loor', 'Micromercado Los Andes', '0923456784', 'Av. Teniente Hugo Ortiz',
  'Quito', '0965432109', 'cloor@mail.example', 1, 2, 2, 1, 2, -0.2800, -78.5400, ''),
 (11, 'C011', 'Fausto Tapia', 'Tienda El Valle', '1803456712001', 'Av. General Enríquez',
  'Sangolquí', '022334455', 'ftapia@mail.example', 1, 3, 3, 2, 2, -0.3300, -78.4480, ''),
 (12, 'C012', 'Comisariato Sangolquí Cía. Ltda.', 'Comisariato Sangolquí', '0702345604001',
  'Av. Luis Cordero', 'Sangolquí', '022998877', 'compras@comisariato.example', 2, 3, 3, 2, 1,
  -0.3350, -78.4520, '');

INSERT INTO visitascustomer (idvisitas, idcustomer, idsalesman) VALUES
 (1, 1, 1), (1, 2, 1), (1, 3, 1), (1, 4, 1), (1, 5, 1), (2, 6, 1), (2, 7, 1), (2, 8, 1),
 (2, 9, 1), (2, 10, 1), (3, 11, 2), (3, 12, 2);

-- Cuotas: some overdue (vence before today), one partly paid (103).
INSERT INTO cxc VALUES
 (101, 5001, '001-001-000005001', 1, 1, 1, date('now', '-45 days'), date('now', '-15 days'),
  120.50, 120.50, 0, datetime('now', 'localtime', '-1 day'), '0211202601179000123700120010010000050011234567810'),
 (102, 5002, '001-001-000005002', 1, 1, 1, date('now', '-10 days'), date('now', '+20 days'),
  80.00, 80.00, 0, datetime('now', 'localtime', '-1 day'), '0712202601179000123700120010010000050021234567815'),
 (103, 5003, '001-001-000005003', 1, 2, 1, date('now', '-60 days'), date('now', '-30 days'),
  150.00, 50.00, 0, datetime('now', 'localtime', '-1 day'), '1810202601179000123700120010010000050031234567816'),
 (104, 5003, '001-001-000005003', 2, 2, 1, date('now', '-60 days'), date('now', '+5 days'),
  150.00, 150.00, 0, datetime('now', 'localtime', '-1 day'), '1810202601179000123700120010010000050031234567816'),
 (105, 5004, '001-001-000005004', 1, 4, 1, date('now', '-20 days'), date('now', '+10 days'),
  45.80, 45.80, 0, datetime('now', 'localtime', '-1 day'), '2711202601179000123700120010010000050041234567817'),
 (106, 5005, '001-001-000005005', 1, 5, 1, date('now', '-90 days'), date('now', '-60 days'),
  560.00, 560.00, 0, datetime('now', 'localtime', '-1 day'), '1809202601179000123700120010010000050051234567819'),
 (107, 5006, '001-001-000005006', 1, 7, 1, date('now', '-5 days'), date('now', '+25 days'),
  230.40, 230.40, 0, datetime('now', 'localtime', '-1 day'), '1212202601179000123700120010010000050061234567818'),
 (108, 5007, '001-001-000005007', 1, 11, 2, date('now', '-40 days'), date('now', '-10 days'),
  99.90, 99.90, 0, datetime('now', 'localtime', '-1 day'), '0711202601179000123700120010010000050071234567816');

-- Items of warehouse 1: idgrupo 1 bebidas, 2 lácteos, 3 snacks, 4 limpieza, 5 abarrotes.
INSERT INTO item (id, name, partnumber, unidad, uc, cubicaje, iva, stock, pvp1, pvp2, pvp3, pvp4,
  pvp5, porcdesc1, porcdesc2, porcdesc3, porcdesc4, porcdesc5, idgrupo, idbrand, idsupplier,
  idbodega, foto) VALUES
 (1, 'AGUA SIN GAS 600ML', 'AG600', 'BOT', 24, '0.012', 1, 480, 0.40, 0.38, 0.37, 0.36, 0.35, 0, 0, 0, 0, 0, 1, 10, 100, 1, 1),
 (2, 'GASEOSA COLA 1L', 'GC1L', 'BOT', 12, '0.015', 1, 240, 0.90, 0.87, 0.85, 0.83, 0.80, 0, 0, 0, 0, 0, 1, 11, 101, 1, 1),
 (3, 'GASEOSA NARANJA 1L', 'GN1L', 'BOT', 12, '0.015', 1, 120, 0.85, 0.82, 0.80, 0.78, 0.75, 0, 0, 0, 0, 0, 1, 11, 101, 1, 0),
 (4, 'JUGO DE NARANJA 1L', 'JN1L', 'CAR', 12, '0.013', 1, 96, 1.60, 1.55, 1.50, 1.45, 1.40, 5, 5, 3, 0, 0, 1, 12, 102, 1, 0),
 (5, 'LECHE ENTERA 1L', 'LE1L', 'FUN', 12, '0.012', 0, 360, 0.95, 0.92, 0.90, 0.88, 0.85, 0, 0, 0, 0, 0, 2, 13, 103, 1, 1),
 (6, 'YOGUR FRESA 200G', 'YF200', 'VAS', 24, '0.005', 1, 200, 0.55, 0.53, 0.52, 0.50, 0.48, 0, 0, 0, 0, 0, 2, 13, 103, 1, 0),
 (7, 'QUESO FRESCO 500G', 'QF500', 'UND', 10, '0.006', 0, 50, 3.20, 3.10, 3.00, 2.95, 2.90, 0, 0, 0, 0, 0, 2, 14, 103, 1, 0),
 (8, 'MANTEQUILLA 250G', 'MT250', 'UND', 20, '0.003', 1, 60, 2.10, 2.05, 2.00, 1.95, 1.90, 0, 0, 0, 0, 0, 2, 14, 103, 1, 0),
 (9, 'PAPAS FRITAS 45G', 'PF45', 'FUN', 40, '0.004', 1, 400, 0.45, 0.44, 0.43, 0.42, 0.40, 0, 0, 0, 0, 0, 3, 15, 104, 1, 1),
 (10, 'GALLETAS CHOCOLATE 100G', 'GCH100', 'PAQ', 36, '0.003', 1, 300, 0.60, 0.58, 0.57, 0.55, 0.52, 3, 3, 2, 0, 0, 3, 16, 104, 1, 0),
 (11, 'CHIFLES 60G', 'CH60', 'FUN', 30, '0.004', 1, 150, 0.50, 0.48, 0.47, 0.46, 0.45, 0, 0, 0, 0, 0, 3, 15, 104, 1, 0),
 (12, 'DETERGENTE 1KG', 'DT1K', 'FUN', 12, '0.010', 1, 80, 3.50, 3.40, 3.30, 3.20, 3.10, 2, 2, 0, 0, 0, 4, 17, 105, 1, 0),
 (13, 'JABON DE TOCADOR X3', 'JT3', 'PAQ', 24, '0.004', 1, 120, 1.80, 1.75, 1.70, 1.65, 1.60, 0, 0, 0, 0, 0, 4, 17, 105, 1, 0),
 (14, 'CLORO 1L', 'CL1L', 'BOT', 12, '0.012', 1, 90, 0.95, 0.92, 0.90, 0.88, 0.85, 0, 0, 0, 0, 0, 4, 18, 105, 1, 0),
 (15, 'ARROZ 2KG', 'AR2K', 'FUN', 10, '0.020', 0, 200, 2.40, 2.35, 2.30, 2.25, 2.20, 0, 0, 0, 0, 0, 5, 19, 106, 1, 1),
 (16, 'AZUCAR 2KG', 'AZ2K', 'FUN', 10, '0.020', 0, 180, 2.10, 2.05, 2.00, 1.95, 1.90, 0, 0, 0, 0, 0, 5, 19, 106, 1, 0),
 (17, 'ACEITE 1L', 'AC1L', 'BOT', 12, '0.012', 0, 150, 2.75, 2.70, 2.65, 2.60, 2.55, 0, 0, 0, 0, 0, 5, 20, 106, 1, 0),
 (18, 'FIDEO TALLARIN 400G', 'FT400', 'FUN', 20, '0.004', 0, 240, 0.85, 0.83, 0.81, 0.80, 0.78, 0, 0, 0, 0, 0, 5, 21, 106, 1, 0),
 (19, 'ATUN EN ACEITE 180G', 'AT180', 'LAT', 48, '0.002', 0, 288, 1.45, 1.42, 1.40, 1.38, 1.35, 0, 0, 0, 0, 0, 5, 22, 107, 1, 0),
 (20, 'SAL 1KG', 'SL1K', 'FUN', 25, '0.010', 0, 0, 0.50, 0.49, 0.48, 0.47, 0.46, 0, 0, 0, 0, 0, 5, 19, 106, 1, 0),
 (21, 'VASO TERMICO PROMOCIONAL', 'VPROMO', 'UND', 50, '0.002', 1, 500, 1.00, 1.00, 1.00, 1.00, 1.00, 0, 0, 0, 0, 0, 1, 11, 101, 1, 0);

-- Promotions, active from 30 days ago to 335 days ahead.
-- 1: by quantity: each 2 boxes of GASEOSA COLA give 1 VASO TERMICO (at most 5).
-- 2: by tiers, price levels A to C: 12, 24 or 48 units of LECHE / YOGUR take 3 %, 5 % or 8 %.
-- 3: mixer: 6 snacks (group 1) with 2 gaseosas (group 2) give 1 GALLETAS (at most 3).
INSERT INTO ghost_08 (id, name, estado, fini, ffin, tipo, porcajas, mixer, opcionPVP, cantbase,
  cantprom, limmax, cantbase0, cantbase1, cantbase2, descuento, descuento1, descuento2,
  mixer_lim1, mixer_lim2) VALUES
 (1, 'COLA 2 CAJAS + VASO', 1, date('now', '-30 days'), date('now', '+335 days'), 1, 1, 0, '', 2, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0),
 (2, 'LACTEOS POR VOLUMEN', 1, date('now', '-30 days'), date('now', '+335 days'), 1, 0, 0, 'ABC', 0, 0, 0, 12, 24, 48, 3, 5, 8, 0, 0),
 (3, 'COMBO SNACK + GASEOSA', 1, date('now', '-30 days'), date('now', '+335 days'), 1, 0, 1, '', 0, 1, 3, 0, 0, 0, 0, 0, 0, 6, 2);

INSERT INTO ghost_08item (id, id_ghost_08, iditem, cantbase) VALUES
 (1, 1, 2, 1), (2, 2, 5, 1), (3, 2, 6, 1), (4, 3, 9, 1), (5, 3, 11, 1), (6, 3, 2, 2), (7, 3, 3, 2);

INSERT INTO ghost_08prom (id, id_ghost_08, rango, iditem, cantidad) VALUES
 (1, 1, 0, 21, 1), (2, 3, 0, 10, 1);

INSERT INTO ghost_09 VALUES (1, 2, 1), (2, 2, 3);

INSERT INTO meta_item VALUES (1, 1, 2, strftime('%Y-%m', 'now'), 240, 0),
 (2, 1, 5, strftime('%Y-%m', 'now'), 360, 0), (3, 2, 15, strftime('%Y-%m', 'now'), 100, 0);

INSERT INTO meta_sales VALUES (1, 1, strftime('%Y-%m', 'now'), 5000, 1250.50),
 (2, 2, strftime('%Y-%m', 'now'), 3000, 800);

INSERT INTO catalogo (tipo, idsource, name) VALUES
 (10, 1, 'Banco Pichincha'), (10, 2, 'Banco del Pacifico'), (10, 3, 'Banco de Guayaquil'),
 (10, 4, 'Produbanco'), (25, 312, 'Ret. Fuente 1%'), (25, 332, 'Ret. Fuente 0%'),
 (50, 1, 'Visa'), (50, 2, 'Mastercard'), (50, 3, 'Diners Club'), (50, 4, 'American Express'),
 (75, 11, 'Pichincha 3456789012'), (75, 12, 'Pacifico 7654321098');

INSERT INTO registro_ruc VALUES
 ('1712345675', 'Carlos Mendoza Ruiz', 'Calle Guayas 123, Quito', '0987654321', 'cmendoza@mail.example'),
 ('1792345677001', 'Importadora Andina Cia. Ltda.', 'Av. Eloy Alfaro N35-10, Quito', '022554433', 'ventas@andina.example');

#!/usr/bin/env python3
"""Stand-in for the company's web server (stubs/), not part of the app.

One HTTPS server on 127.0.0.1:443 (STUB_PORT overrides the port) answering the endpoints the app
posts to, whatever the host name; every answer is computed from an in-memory SQLite database built
at start from schema.sql and demo.sql. HelperHtml.runUrl posts site, p0, p1... to
/gs3/movil/<func>.php and reads the reply as one line.
"""
import json
import os
import re
import sqlite3
import ssl
import struct
import sys
import threading
import zlib
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
# Tables handed to the phone (get_table / num_rows / get_data); "cxc1" is the cxc download.
SERVED = ('invoice', 'invoicedet', 'recaudacion', 'recaudaciondet', 'customer', 'cxc', 'item',
          'ghost_08', 'ghost_08item', 'ghost_08prom', 'ghost_09', 'meta_item', 'meta_sales',
          'visitas', 'visitascustomer', 'catalogo', 'salesman')
ALIAS = {'cxc1': 'cxc'}
# Column that the download's filter id (p1) selects on: the salesman's or the warehouse's id.
FILTER = {'customer': 'idsalesman', 'cxc': 'idsalesman', 'visitascustomer': 'idsalesman',
          'item': 'idbodega'}
SITE_KEYS = ('cbWebSite', 'cbLoginUser', 'cbSerie', 'UserConfig', 'cbRUC', 'cbRazonSocial',
             'cbNombreComercial', 'cbDireccion', 'cbWeb', 'cbPhone', 'cbContEspecial')

db = sqlite3.connect(':memory:', check_same_thread=False, isolation_level=None)
lock = threading.RLock()
for name in ('schema.sql', 'demo.sql'):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        db.executescript(f.read())
bi_results = {}


def rows(sql, *args):
    with lock:
        cur = db.execute(sql, args)
        return [dict(zip([c[0] for c in cur.description], r)) for r in cur.fetchall()]


def one(sql, *args):
    found = rows(sql, *args)
    return found[0] if found else None


def execute(sql, *args):
    with lock:
        db.execute(sql, args)


def text(v):
    return '' if v is None else str(v)


def png(size, rgb):
    """A small solid PNG picture (placeholder for the item pictures)."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    raw = (b'\x00' + bytes(rgb) * size) * size
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


PICTURE = png(64, (230, 126, 34))


def table_of(name):
    name = ALIAS.get(name, name)
    return name if name in SERVED else None


def where_of(table, idsel):
    if idsel and table in FILTER:
        return ' WHERE %s = ?' % FILTER[table], (idsel,)
    return '', ()


# ---- /gs3/movil/*.php ----

def login(f):
    if not one('SELECT id FROM site WHERE cbWebSite = ?', f.get('site', '')):
        return '0'
    user = one('SELECT * FROM usuario WHERE site = ? AND login = ?', f.get('site', ''), f.get('p0', ''))
    if not user:
        return '2'
    if user['password'] != f.get('p1'):
        return '1'
    del user['site']
    return json.dumps({k: (v if k == 'tipo_prn' else text(v)) for k, v in user.items()})


def get_site(f):
    site = one('SELECT * FROM site WHERE cbWebSite = ?', f.get('p0', ''))
    if not site:
        return '@@'
    return '%s|%s|%s' % (site['id'], site['name'], json.dumps({k: text(site[k]) for k in SITE_KEYS}))


def get_table(f):
    table = table_of(f.get('p0', ''))
    found = table and one("SELECT sql FROM sqlite_master WHERE type = 'table' AND name = ?", table)
    if not found:
        return '__0__'
    # One line: the app reads the reply with readLine and joins the lines with nothing between.
    sql = re.sub(r'\s+', ' ', found['sql']).strip()
    return re.sub(r'^CREATE TABLE ', 'CREATE TABLE IF NOT EXISTS ', sql, flags=re.I)


def num_rows(f):
    table = table_of(f.get('p0', ''))
    if not table:
        return '0'
    where, args = where_of(table, f.get('p1', ''))
    return str(one('SELECT count(*) AS n FROM ' + table + where, *args)['n'])


def get_data(f):
    table = table_of(f.get('p0', ''))
    if not table:
        return '__0__'
    where, args = where_of(table, f.get('p1', ''))
    offset, limit = int(f.get('p2') or 0), int(f.get('p3') or 500)
    with lock:
        cur = db.execute('SELECT * FROM %s%s ORDER BY rowid LIMIT ? OFFSET ?' % (table, where),
                         args + (limit, offset))
        campos = [c[0] for c in cur.description]
        data = [[text(v) for v in r] for r in cur.fetchall()]
    return json.dumps({'length': len(data), 'campos': campos, 'data': data})


def store_rows(table, part):
    """Inserts the rows of one rows2json part (inside gateway_transmitir's transaction)."""
    cols = [r['name'] for r in rows('PRAGMA table_info(%s)' % table)]
    campos = part['campos']
    keep = [i for i, c in enumerate(campos) if c in cols and c != 'id']  # the server numbers its own rows
    if not keep:
        raise ValueError('sin columnas de %s' % table)
    sql = 'INSERT INTO %s (%s) VALUES (%s)' % (table, ', '.join(campos[i] for i in keep),
                                               ', '.join('?' * len(keep)))
    for row in part['data']:
        execute(sql, *[row[i] for i in keep])


def gateway_transmitir(f):
    """p0 user id, p1 type (3 or 2: receipt; else order), p2 llave, p3 "master|detail" JSON."""
    if not one('SELECT id FROM site WHERE cbWebSite = ?', f.get('site', '')):
        return '9'
    llave, body = f.get('p2', ''), f.get('p3', '')
    master, detail = ('recaudacion', 'recaudaciondet') if f.get('p1') in ('2', '3') else ('invoice', 'invoicedet')
    try:
        decoder = json.JSONDecoder()
        head, end = decoder.raw_decode(body)
        if body[end:end + 1] != '|':
            raise ValueError('falta el detalle')
        lines = decoder.raw_decode(body[end + 1:])[0]
        int(llave)
    except ValueError as e:
        execute('INSERT INTO gateway_error (llave, msg) VALUES (?, ?)', llave, 'Documento ilegible: %s' % e)
        return '4'
    with lock:
        if one('SELECT count(*) AS n FROM %s WHERE llave = ?' % master, llave)['n'] > 0:
            return '1'
        try:
            execute('BEGIN')
            store_rows(master, head)
            store_rows(detail, lines)
            execute('COMMIT')
        except (sqlite3.Error, ValueError, KeyError, IndexError, TypeError) as e:
            execute('ROLLBACK')
            execute('INSERT INTO gateway_error (llave, msg) VALUES (?, ?)', llave, 'Error bdd: %s' % e)
            return '5'
    # What the server can't match is kept for gateway_get_error.
    check = ("SELECT DISTINCT iditem AS id FROM invoicedet WHERE llave = ? AND iditem NOT IN (SELECT id FROM item)",
             'Item %s no existe') if master == 'invoice' else \
            ("SELECT DISTINCT idcuota AS id FROM recaudaciondet WHERE llave = ? AND idcuota NOT IN (SELECT idcuota FROM cxc)",
             'Cuota %s no existe')
    for r in rows(check[0], llave):
        execute('INSERT INTO gateway_error (llave, msg) VALUES (?, ?)', llave, check[1] % r['id'])
    return '0'


def gateway_get_error(f):
    return '~'.join('%s|%s|%s' % (r['id'], r['llave'], re.sub('[|~]', ' ', r['msg']))
                    for r in rows('SELECT * FROM gateway_error ORDER BY id'))


def get_ruc(f):
    ruc = f.get('p0', '').strip()
    r = (one('SELECT ruc, name, address, phone, email FROM customer WHERE ruc = ?', ruc)
         or one('SELECT ruc, name, address, phone, email FROM registro_ruc WHERE ruc = ?', ruc))
    if not r:
        return '__0__'  # what ClientEditActivity shows as "RUC/CI No encontrado!"
    # Java's split drops trailing empty parts, so an empty field travels as a blank.
    return '|'.join(text(r[k]).replace('|', ' ') or ' ' for k in ('ruc', 'name', 'address', 'phone', 'email'))


MOVIL = {'login': login, 'get_site': get_site, 'get_table': get_table, 'num_rows': num_rows,
         'get_data': get_data, 'gateway_transmitir': gateway_transmitir,
         'gateway_get_error': gateway_get_error, 'get_ruc': get_ruc}


# ---- pages: route map, BI ----

def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head>'
            '<body><h3>%s</h3>%s</body></html>' % (escape(title), escape(title), body))


def gmap_load(f):
    execute("INSERT OR REPLACE INTO gmap VALUES (?, ?, ?, datetime('now', 'localtime'))",
            f.get('func', ''), f.get('ruc', ''), f.get('makers', ''))
    return 'ok'


def gmap_page(f):
    if f.get('idcustomer'):
        c = one('SELECT name, address, lat, lon FROM customer WHERE id = ?', f['idcustomer'])
        markers = [c] if c else []
    else:
        g = one('SELECT makers FROM gmap WHERE func = ? AND ruc = ?', f.get('func', ''), f.get('ruc', ''))
        try:
            markers = json.loads(g['makers'])['data'] if g else []
        except (ValueError, KeyError, TypeError):
            markers = []
    items = ''.join('<li>%s, %s (%s, %s)</li>' % tuple(escape(text(m.get(k))) for k in
                    ('name', 'address', 'lat', 'lng' if 'lng' in m else 'lon')) for m in markers)
    return page('Mapa', '<p>Centro %s, zoom %s</p><ol>%s</ol>' % (
        escape(f.get('center', '')), escape(f.get('zoom', '')), items))


def bi_figures(f):
    return one('SELECT count(*) AS pedidos, round(total(v.total), 2) AS total FROM invoice AS v '
               'INNER JOIN usuario AS u ON u.id = v.iduser WHERE u.login = ? AND u.site = ?',
               f.get('login', ''), f.get('site', ''))


def bi_prepare(f):
    bi_results[(f.get('site'), f.get('login'), f.get('report'))] = bi_figures(f)
    return 'ok'


def bi_view(f):
    r = bi_results.get((f.get('site'), f.get('login'), f.get('report'))) or bi_figures(f)
    return page('BI %s' % f.get('report', ''), '<p>Usuario %s: %s pedidos recibidos, USD$ %.2f</p>' % (
        escape(f.get('login', '')), r['pedidos'], r['total']))


PAGES = {'/server/gmap_load.php': (gmap_load, 'text/plain'), '/server/gmap/': (gmap_page, 'text/html'),
         '/gs3/bi/bi_prepare.php': (bi_prepare, 'text/plain'), '/gs3/bi/bi_view.php': (bi_view, 'text/html')}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, kind, body):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', kind if kind.startswith('image') else kind + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length).decode('utf-8') if length else ''
        fields = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        fields.update({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})
        path = url.path
        m = re.fullmatch(r'/gs3/movil/(\w+)\.php', path)
        pic = re.fullmatch(r'/imgStore/(\w+)/a(\d+)\.webp', path)
        if m and m.group(1) in MOVIL:
            self.answer(200, 'text/plain', MOVIL[m.group(1)](fields))
        elif path in PAGES:
            func, kind = PAGES[path]
            self.answer(200, kind, func(fields))
        elif pic and one('SELECT i.id FROM item AS i, site AS s WHERE i.id = ? AND i.foto = 1 AND s.cbRUC = ?',
                         int(pic.group(2)), pic.group(1)):
            self.answer(200, 'image/png', PICTURE)
        else:
            self.answer(404, 'text/plain', 'no encontrado')


def main():
    port = int(os.environ.get('STUB_PORT', '443'))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, 'server.pem'))
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print('stub server on https://127.0.0.1:%d' % port, file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""
Stand-in for the guide's update server, the one behind the CNUpdateURL setting
(http://127.0.0.1:8765/cn/<idApplication>/<versionBdd>/index.php?f=...), which cannot be had here.

It answers what the app asks of it:
  - index.php?f=pack.php&ep=code%3D<key>%26ts%3D<secs>%26p%3D..%26av%3D..&nocache=..
    (UpdateDownloader): a zip of sqlite update packs holding what changed for <key> after <ts>,
    built on the fly, with Last-Modified (date of the key's newest change) and cnv-zipsize; or
    "304 Not Modified" when nothing is newer than ts.
  - index.php?f=misc.zip&p=..&av=.. (loading screen): a zip of the files in misc/.
  - a POST to index.php (UpdateUploader's user data): logged and answered OK.

Its content is plain SQL in data/*.sql, split into packs by "-- @pack J<offset> HH:MM" lines (J is
the day the server started, so J-2 08:00 is two days before at 08:00, local time). The packs are
run in date order on the app's own schema (src/main/res/raw/schema_*.sql); after each pack the
server notes which rows and columns it created, changed or deleted, and when. A key's answer
then holds, per database, one .sqlite file with PB_Meta(dbname, date) and the key's changed rows
marked by pb_sql_operation_type (1 insert, 2 update, 3 delete; '-pbsetnull-' clears a column),
as UpdateIntegrator reads them. SQL functions for the data: jour(offset_days, 'HH:MM') gives a
date 'yyyy-MM-dd HH:MM:00' relative to J; png(w, h, 'rrggbb') a small PNG; png_b64(w, h,
'rrggbb') the same in base64; wav(ms, hz) a short WAV tone.

Start: python3 stubs/update-server/server.py [--port 8765]
"""

import argparse
import base64
import datetime
import email.utils
import glob
import io
import math
import os
import re
import sqlite3
import struct
import sys
import tempfile
import time
import urllib.parse
import wave
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_SCHEMA_DIR = os.path.join(HERE, '..', '..', 'src', 'main', 'res', 'raw')
DB_FILES = {'main': 'main.sqlite', 'pub': 'pub.sqlite', 'user': 'user.sqlite'}
OP_INSERT, OP_UPDATE, OP_DELETE = 1, 2, 3
SET_NULL = '-pbsetnull-'
PACK_RE = re.compile(r'^--\s*@pack\s+J([+-]\d+)?\s+(\d\d):(\d\d)\s*$', re.M)

# Day J: the day the server started, fixed for its whole run.
START_DAY = datetime.date.today()


# ---------------------------------------------------------------- SQL functions for the data

def jour(offset, hhmm):
	d = START_DAY + datetime.timedelta(days=int(offset))
	return '%s %s:00' % (d.isoformat(), hhmm)


def png(w, h, rgb):
	"""A w x h PNG: the colour, with a lighter diagonal band so it is not a flat square."""
	r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
	light = (min(255, r + 80), min(255, g + 80), min(255, b + 80))
	raw = b''
	for y in range(h):
		raw += b'\x00' + b''.join(bytes(light if abs(x - y) < h // 6 else (r, g, b)) for x in range(w))

	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
			+ chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def png_b64(w, h, rgb):
	return base64.b64encode(png(w, h, rgb)).decode('ascii')


def wav(ms, hz):
	rate = 8000
	frames = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * hz * i / rate))) for i in range(rate * ms // 1000))
	out = io.BytesIO()
	w = wave.open(out, 'wb')
	w.setnchannels(1)
	w.setsampwidth(2)
	w.setframerate(rate)
	w.writeframes(frames)
	w.close()
	return out.getvalue()


# ---------------------------------------------------------------- building the history of changes

class Content:
	"""Every row the packs ever wrote, with the dates its row and columns changed."""

	def __init__(self, schema_dir, data_dir):
		self.table_db = {}      # table -> 'main' | 'pub' | 'user'
		self.columns = {}       # table -> [column]
		self.pks = {}           # table -> [pk column]
		self.track = {}         # (table, pk tuple) -> {'created', 'deleted', 'cols': {col: date}, 'row': {col: value}}
		con = sqlite3.connect(':memory:')
		con.create_function('jour', 2, jour)
		con.create_function('png', 3, png)
		con.create_function('png_b64', 3, png_b64)
		con.create_function('wav', 2, wav)
		for db in DB_FILES:
			with open(os.path.join(schema_dir, 'schema_%s.sql' % db), encoding='utf-8') as f:
				sql = f.read()
			for table in re.findall(r'CREATE TABLE\s+(\w+)', sql, re.I):
				self.table_db[table] = db
			con.executescript(sql)
		for table in self.table_db:
			info = con.execute('PRAGMA table_info(%s)' % table).fetchall()
			self.columns[table] = [c[1] for c in info]
			self.pks[table] = [c[1] for c in sorted(info, key=lambda c: c[5]) if c[5] > 0]
		packs = []
		for path in sorted(glob.glob(os.path.join(data_dir, '*.sql'))):
			with open(path, encoding='utf-8') as f:
				text = f.read()
			heads = list(PACK_RE.finditer(text))
			for i, m in enumerate(heads):
				day = START_DAY + datetime.timedelta(days=int(m.group(1) or 0))
				when = datetime.datetime(day.year, day.month, day.day, int(m.group(2)), int(m.group(3)))
				end = heads[i + 1].start() if i + 1 < len(heads) else len(text)
				packs.append((int(time.mktime(when.timetuple())), os.path.basename(path), text[m.end():end]))
		packs.sort(key=lambda p: p[0])
		previous = self.snapshot(con)
		for date, name, sql in packs:
			con.executescript(sql)
			current = self.snapshot(con)
			self.note_changes(previous, current, date)
			previous = current
		con.close()

	def snapshot(self, con):
		snap = {}
		for table, cols in self.columns.items():
			for values in con.execute('SELECT %s FROM %s' % (','.join(cols), table)):
				row = dict(zip(cols, values))
				snap[(table, tuple(row[c] for c in self.pks[table]))] = row
		return snap

	def note_changes(self, previous, current, date):
		for key, row in current.items():
			old = previous.get(key)
			t = self.track.get(key)
			if t is None:
				self.track[key] = {'created': date, 'deleted': None, 'cols': {c: date for c in row}, 'row': row}
			elif old is None or old != row:
				for c in row:
					if old is None or old[c] != row[c]:
						t['cols'][c] = date
				t['deleted'] = None
				t['row'] = row
		for key in previous:
			if key not in current:
				self.track[key]['deleted'] = date

	# ------------------------------------------------------------ what a key covers

	def scope(self, key):
		"""(table -> predicate on a row, columns left out or a function of the row giving them) for an
		update key such as G_ or R_12."""
		code, _, ident = key.partition('_')
		main = [t for t, db in self.table_db.items() if db == 'main']
		if code == 'G' and ident in ('', 'I'):
			# The guide: all of the main database but the media data (M_ keys). G_I, the diaporama,
			# is the complete guide: the same plus the images' data.
			data = (lambda r: set() if r['type_multimedia'] == 'I' else {'data'}) if ident else {'data'}
			return {t: (lambda r: True) for t in main}, {'multimedia': data}
		if code == 'CHRG':
			# Loading screen: the rubriques (reloaded once it ends), the events and their links.
			evmt = lambda v: str(v).startswith('EVMT-')
			return {'rubrique': lambda r: True, 'objet': lambda r: evmt(r['id_objet']), 'objet_rubrique': lambda r: evmt(r['id_objet']),
					'evenement_objet': lambda r: evmt(r['id_evenement'])}, {}
		if code in ('R', 'RV') and ident.isdigit():
			rub = int(ident)
			ids = {t['row']['id_objet'] for (table, _), t in self.track.items()
				   if table == 'objet_rubrique' and t['row']['id_rubrique'] == rub}
			return {'rubrique': lambda r: rub in (r['id_rubrique'], r['id_rubrique_pere']),
					'objet_rubrique': lambda r: r['id_rubrique'] == rub,
					'objet': lambda r: r['id_objet'] in ids}, {}
		if code == 'F' and ident:
			num = int(ident[5:]) if ident.startswith('VISI-') and ident[5:].isdigit() else None
			return {'objet': lambda r: r['id_objet'] == ident, 'objet_rubrique': lambda r: r['id_objet'] == ident,
					'evenement_objet': lambda r: ident in (r['id_evenement'], r['id_objet']),
					'etape': lambda r: r['id_visite'] == num,
					'multimedia': lambda r: r['id_objet'] == ident}, {'multimedia': {'data'}}
		if code == 'M' and ',' in ident:
			objet, _, types = ident.partition(',')
			return {'multimedia': lambda r: r['id_objet'] == objet and r['type_multimedia'] in types}, {}
		if code == 'E' and ident:
			return {'publicite': lambda r: r['espace'] == ident}, {}
		if code == 'P':
			return {t: (lambda r: True) for t in ('programme', 'programme_objet') if t in self.table_db}, {}
		# U_<email>: the user's data comes from the app (upload); the server holds none.
		return {}, {}

	def changes(self, key, ts):
		"""(newest change date of the key, {db: [(table, op, row)]} of what changed after ts)."""
		tables, left_out = self.scope(key)
		newest = 0
		out = {}
		for (table, pk), t in sorted(self.track.items(), key=lambda i: (i[0][0], str(i[0][1]))):
			if table not in tables or not tables[table](t['row']):
				continue
			left = left_out.get(table, ())
			cols = [c for c in self.columns[table] if c not in (left(t['row']) if callable(left) else left)]
			changed = {c: d for c, d in t['cols'].items() if c in cols}
			newest = max([newest, t['created'], t['deleted'] or 0] + list(changed.values()))
			row = None
			if t['deleted'] is not None:
				if t['deleted'] > ts and t['created'] <= ts:
					row = (OP_DELETE, {c: t['row'][c] for c in self.pks[table]})
			elif t['created'] > ts:
				row = (OP_INSERT, {c: t['row'][c] for c in cols})
			else:
				newer = [c for c in cols if c not in self.pks[table] and changed[c] > ts]
				if newer:
					values = {c: t['row'][c] for c in self.pks[table]}
					values.update({c: SET_NULL if t['row'][c] is None else t['row'][c] for c in newer})
					row = (OP_UPDATE, values)
			if row:
				out.setdefault(self.table_db[table], []).append((table,) + row)
		return newest, out

	def pack_file(self, db, rows, date):
		"""One update pack: the tables it touches, each with pb_sql_operation_type, and PB_Meta."""
		fd, path = tempfile.mkstemp(suffix='.sqlite')
		os.close(fd)
		con = sqlite3.connect(path)
		con.execute('CREATE TABLE PB_Meta (dbname TEXT, date TEXT)')
		when = time.strftime('%Y-%m-%d %H:%M:%S GMT', time.gmtime(date))
		con.execute('INSERT INTO PB_Meta VALUES (?, ?)', (DB_FILES[db], when))
		for table in sorted({r[0] for r in rows}):
			# Same columns and primary key as the app's table, every column untyped so a
			# '-pbsetnull-' fits anywhere, plus the operation column.
			pk = ', PRIMARY KEY (%s)' % ', '.join(self.pks[table])
			con.execute('CREATE TABLE %s (%s, pb_sql_operation_type INTEGER%s)'
						% (table, ', '.join(self.columns[table]), pk))
		for table, op, values in rows:
			cols = list(values) + ['pb_sql_operation_type']
			con.execute('INSERT INTO %s (%s) VALUES (%s)' % (table, ','.join(cols), ','.join('?' * len(cols))),
						list(values.values()) + [op])
		con.commit()
		con.close()
		with open(path, 'rb') as f:
			data = f.read()
		os.remove(path)
		return data


# ---------------------------------------------------------------- HTTP

def zip_of(files):
	out = io.BytesIO()
	with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
		for name, data in files:
			z.writestr(name, data)
	return out.getvalue()


class Handler(BaseHTTPRequestHandler):
	content = None
	misc_dir = None

	def log_message(self, fmt, *args):
		sys.stderr.write('update-server: %s\n' % (fmt % args))

	def send(self, code, body=b'', headers=()):
		self.send_response(code)
		for k, v in headers:
			self.send_header(k, v)
		if code != 304:
			self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		try:
			if body:
				self.wfile.write(body)
		except (BrokenPipeError, ConnectionResetError):
			# The app hangs up once it has read the headers when it does not want the pack.
			pass

	def do_GET(self):
		url = urllib.parse.urlsplit(self.path)
		q = urllib.parse.parse_qs(url.query)
		f = q.get('f', [''])[0]
		if not url.path.endswith('/index.php'):
			return self.send(404)
		if f == 'pack.php':
			ep = urllib.parse.parse_qs(q.get('ep', [''])[0])
			key = ep.get('code', [''])[0]
			ts = int(ep.get('ts', ['0'])[0] or 0)
			return self.pack(key, ts)
		if f == 'misc.zip':
			files = []
			for name in sorted(os.listdir(self.misc_dir)):
				with open(os.path.join(self.misc_dir, name), 'rb') as fh:
					files.append((name, fh.read()))
			return self.send(200, zip_of(files), [('Content-Type', 'application/zip')])
		return self.send(404)

	def pack(self, key, ts):
		content = self.content
		newest, changes = content.changes(key, ts)
		headers = [('Last-Modified', email.utils.formatdate(newest, usegmt=True))] if newest else []
		if newest <= ts:
			return self.send(304, headers=headers)
		if not changes:
			# Newer changes that cancel out (a row added then removed): a pack with only its date.
			tables, _ = content.scope(key)
			changes = {content.table_db[sorted(tables)[0]]: []}
		files = [('%s_%s' % (re.sub(r'[^A-Za-z0-9-]', '-', key), DB_FILES[db]), content.pack_file(db, rows, newest))
				 for db, rows in sorted(changes.items())]
		body = zip_of(files)
		self.send(200, body, headers + [('cnv-zipsize', str(len(body))), ('Content-Type', 'application/zip')])

	def do_POST(self):
		length = int(self.headers.get('Content-Length') or 0)
		body = self.rfile.read(length) if length else b''
		self.log_message('POST %s: %d bytes of user data', self.path, len(body))
		self.send(200, b'OK', [('Content-Type', 'text/plain')])


def main():
	ap = argparse.ArgumentParser(description='Stand-in for the guide update server (CNUpdateURL).')
	ap.add_argument('--port', type=int, default=8765)
	ap.add_argument('--schema-dir', default=DEFAULT_SCHEMA_DIR, help='folder of schema_main/pub/user.sql')
	args = ap.parse_args()
	Handler.misc_dir = os.path.join(HERE, 'misc')
	Handler.content = Content(os.path.abspath(args.schema_dir), os.path.join(HERE, 'data'))
	server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
	print('update-server: listening on http://127.0.0.1:%d/' % args.port, flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == '__main__':
	main()

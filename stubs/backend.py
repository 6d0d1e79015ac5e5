#!/usr/bin/env python3
"""Small stand-in for the app's backend, which cannot be had.

Implements the exchanges of the client contract (login, customer, address, household, meters,
reading merge, saving tips, comments, quiz, neighbourhood, efficiency, both RSS feeds, their
images, and the smart-meter live view). State is kept in memory, seeded from seed.json beside this
file; nothing is written back. Standard library only.

Run:  python3 stubs/backend.py [--port 8765] [--host 127.0.0.1] [--seed stubs/seed.json]
Prints "listening on <port>" once ready; stop it with Ctrl-C or SIGTERM.
"""
import argparse, base64, hashlib, html, json, math, os, re, sys, threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape as xesc

LOCK = threading.Lock()
S = {}  # in-memory state, filled by load()
HEATERS = {'electric', 'central heating', 'gas', 'oil', 'pellets', 'heat pump', 'heatpumpground',
           'heatpumpseparatemeter', 'solar', 'gassolar', 'oilsolar', 'district heating',
           'heatingseparatmeter', 'woodblocks', 'other'}
STATUSES = ('Promised', 'Done', 'New', 'Hidden')
DAYS = ('Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat', 'Sun')
MONTHS = ('Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec')


class HttpError(Exception):
    def __init__(self, code, msg=''):
        super().__init__(msg)
        self.code, self.msg = code, msg


def parse_dt(s):
    """'yyyy-MM-dd kk:mm:ss' (hour 00-24, 24 = midnight of the same date) -> naive UTC datetime."""
    m = re.fullmatch(r'(\d{4})-(\d{2})-(\d{2}) (\d{2}):(\d{2}):(\d{2})', str(s).strip())
    if not m:
        raise HttpError(400, 'bad date %r' % s)
    y, mo, d, h, mi, se = map(int, m.groups())
    try:
        return datetime(y, mo, d, 0 if h == 24 else h, mi, se)
    except ValueError:
        raise HttpError(400, 'bad date %r' % s)


def fmt_dt(dt):  # the client's own 'kk' style: midnight hour written as 24 on the same date
    return dt.strftime('%Y-%m-%d ') + '%02d' % (dt.hour or 24) + dt.strftime(':%M:%S')


def rss_date(dt):  # 'EEE, d MMM yyyy HH:mm:ss Z'
    return '%s, %d %s %d %02d:%02d:%02d +0000' % (DAYS[dt.weekday()], dt.day, MONTHS[dt.month - 1],
                                                  dt.year, dt.hour, dt.minute, dt.second)


def sha(s):
    return hashlib.sha256(s.encode('utf-8')).hexdigest()


def load(path):
    with open(path, encoding='utf-8') as f:
        seed = json.load(f)
    S['token'] = seed['app_token']
    S['customers'] = {c['ID']: c for c in seed['customers']}
    S['addresses'] = {a['ID']: a for a in seed['addresses']}
    S['households'] = {h['ID']: h for h in seed['households']}
    S['meters'] = {m['ID']: m for m in seed['meters']}
    S['readings'] = {}
    for r in seed['readings']:
        S['readings'][(r['MeterID'], parse_dt(r['datetime']), r['type'])] = {
            'reading': float(r['reading']), 'created': parse_dt(r['Created']), 'deleted': bool(int(r['deleted']))}
    S['tips'] = {t['ID']: t for t in seed['tips']}
    S['tip_status'] = {int(c): {int(t): s for t, s in d.items()} for c, d in seed['tip_status'].items()}
    S['comments'] = {c['ID']: c for c in seed['comments']}
    S['ratings'] = {(r['CommentID'], r['CustomerID']): r['Value'] for r in seed['ratings']}
    S['quiz'] = {int(k): v for k, v in seed['quiz'].items()}
    S['news'] = seed['news']
    S['images'] = {k: (v['mime'], base64.b64decode(v['b64'])) for k, v in seed['images'].items()}
    S['live'] = seed.get('live', {})


# ---------------------------------------------------------------- JSON renderings

def customer_json(c, base):
    return {'ID': c['ID'], 'Token': c['Token'], 'FirstName': c['FirstName'], 'Surname': c['Surname'],
            'HouseholdDetail': {'href': '%s/api/v2/HouseholdDetail/%d.json' % (base, c['HouseholdDetail'])},
            'Address': {'href': '%s/api/v2/Address/%d.json' % (base, c['Address'])}}


def address_json(a):
    return {k: a.get(k) for k in ('CountryName', 'City', 'PostCode', 'Street', 'StreetNR')}


def household_json(h):
    return {'HouseholdType': h['HouseholdType'], 'MainHeatingType': h['MainHeatingType'],
            'WaterHeatingType': h['WaterHeatingType'], 'NumDevices': h['NumDevices'],
            'LivingAreaM2': h['LivingAreaM2'], 'HouseholdMembers': h['HouseholdMembers'], 'MainHeatingConsumption': 0}


def meter_json(m):
    j = {k: m[k] for k in ('ID', 'Name', 'Type', 'Unit', 'Main', 'Kind', 'Smart')}
    if m.get('AssignedSensorEMINr'):
        j['AssignedSensorEMINr'] = m['AssignedSensorEMINr']
    return j


def reading_json(key, r):
    return {'ClassName': 'Reading', 'Created': fmt_dt(r['created']), 'datetime': fmt_dt(key[1]), 'MeterID': key[0],
            'deleted': '1' if r['deleted'] else '0', 'reading': r['reading'], 'type': key[2]}


def comment_json(c, viewer):
    votes = [v for (cid, _), v in S['ratings'].items() if cid == c['ID']]
    author = S['customers'].get(c['AuthorID'], {})
    city = S['addresses'].get(author.get('Address'), {}).get('City')
    return {'ID': c['ID'], 'Comment': c['Comment'], 'CommenterCity': city,
            'CommenterFirstName': author.get('FirstName', ''), 'CommenterID': c['AuthorID'],
            'Score': sum(votes), 'Spam': int(c.get('Spam', 0)), 'TotalRatings': len(votes),
            'UpVotes': sum(1 for v in votes if v > 0), 'UserRating': S['ratings'].get((c['ID'], viewer), 0),
            'Edited': int(c.get('Edited', 0))}


def tip_json(t, status, viewer, base):
    icon = t.get('Icon')
    if icon and '://' not in icon:
        icon = '%s/feed/images/%s' % (base, icon)
    comments = sorted((c for c in S['comments'].values() if c['TipID'] == t['ID']), key=lambda c: -c['ID'])
    return {'ID': t['ID'], 'Active': t['Active'], 'Points': t['Points'], 'Title': t.get('Title'),
            'Idea': t.get('Idea'), 'TipType': t.get('TipType'), 'AdditionalInfo': t.get('AdditionalInfo'),
            'Status': status, 'Icon': icon, 'LastModified': t.get('LastModified'),
            'Comments': [comment_json(c, viewer) for c in comments]}


# ---------------------------------------------------------------- computed answers

def weekly(meter_id):
    """kWh/week from the two newest non-deleted timestamps of a meter, as the client computes it."""
    by_ts = {}
    for (mid, ts, typ), r in S['readings'].items():
        if mid == meter_id:
            e = by_ts.setdefault(ts, {'sum': 0.0, 'deleted': False})
            e['deleted'] |= r['deleted']
            e['sum'] += r['reading'] if r['reading'] >= 0 else 0.0  # -9.9 = never set
    ts = sorted(t for t, e in by_ts.items() if not e['deleted'])[-2:]
    if len(ts) < 2:
        return None
    return (by_ts[ts[1]]['sum'] - by_ts[ts[0]]['sum']) * 7 * 86400 / (ts[1] - ts[0]).total_seconds()


def neighbourhood(q):
    norm = lambda s: (s or '').strip().lower()
    country, city, street, pc = (norm(q.get(k)) for k in ('country', 'city', 'street', 'postcode'))
    rows = []  # (address, weekly value) per customer with a Main meter and data
    for c in S['customers'].values():
        mains = [m for m in S['meters'].values() if m['CustomerID'] == c['ID'] and str(m['Main']) == '1']
        w = weekly(mains[0]['ID']) if mains else None
        if w is not None:
            rows.append((S['addresses'].get(c['Address'], {}), w))
    same = lambda a, k, v: norm(a.get(k)) == v
    levels = [('street', street and (pc or city), q.get('street'),
               lambda a: same(a, 'Street', street) and (not pc or same(a, 'PostCode', pc)) and (not city or same(a, 'City', city))),
              ('postcode', pc, q.get('postcode'), lambda a: same(a, 'PostCode', pc)),
              ('city', city, q.get('city'), lambda a: same(a, 'City', city)),
              ('country', True, q.get('country'), lambda a: True)]
    groups = [(lvl, inst, [w for a, w in rows if same(a, 'CountryName', country) and f(a)])
              for lvl, usable, inst, f in levels if usable]
    # finest level with a real group (>= 2 households), else finest with any data, else 0
    pick = next((g for g in groups if len(g[2]) >= 2), None) or next((g for g in groups if g[2]), None)
    if not pick:
        return {'WeeklyConsumption': 0, 'MatchLevel': 'country', 'MatchInstance': q.get('country', ''), 'Households': 0}
    lvl, inst, ws = pick
    return {'WeeklyConsumption': round(sum(ws) / len(ws), 1), 'MatchLevel': lvl, 'MatchInstance': inst,
            'Households': len(ws)}


def efficiency(q):
    num = lambda k, d: float(q[k]) if q.get(k) not in (None, '') and math.isfinite(float(q[k])) and float(q[k]) > 0 else d
    try:
        members, area, devices = num('householdMembers', 2.0), num('livingAreaM2', 100.0), num('numDevices', 10.0)
        month = int(q.get('month') or 1)
        wc = float(q.get('weeklyConsumption', 'nan'))
    except ValueError:
        raise HttpError(400, 'bad number')
    water, heat = q.get('waterHeatingType', 'other'), q.get('mainHeatingType', 'other')
    season = (1.0, 0.9, 0.7, 0.5, 0.2, 0, 0, 0, 0.2, 0.5, 0.8, 1.0)[(month - 1) % 12]
    expected = 15 + 10 * members + 0.04 * area + devices
    expected += members * {'electric': 6, 'heat pump': 2, 'heatpumpground': 2, 'partial': 3}.get(water, 0)
    expected += area * season * {'electric': 3.0, 'heat pump': 1.0, 'heatpumpground': 0.8}.get(heat, 0)
    guide = [{'rank': i, 'threshold': int(round(expected * f))}
             for i, f in enumerate((0.6, 0.75, 0.9, 1.0, 1.1, 1.25, 1.4))]
    if not math.isfinite(wc) or wc <= 0:
        level = 'NA'
    else:
        level = 'ABCDEFG'[next((g['rank'] for g in guide if wc <= g['threshold']), 6)]
    return {'EfficiencyLevel': level, 'EfficiencyGuide': guide}


def rss(feed, lang, base):
    items = S['news'][feed].get(lang) or S['news'][feed].get('de', [])
    title = {'F1': 'News', 'F2': 'Utility news'}[feed]
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<rss version="2.0">', '<channel>',
           '<title>%s</title>' % title, '<link>%s/</link>' % base, '<description>%s</description>' % title,
           '<language>%s</language>' % lang]
    for it in items:
        one = lambda s: ' '.join(str(s).split())
        desc = '<p>%s%s</p>' % ('<img alt="" src="%s/feed/images/%s"/> ' % (base, it['image']) if it.get('image') else '',
                                html.escape(one(it['text']), quote=False))
        out += ['<item>', '<title>%s</title>' % xesc(one(it['title'])), '<link>%s</link>' % xesc(it['link']),
                '<description>%s</description>' % xesc(desc),
                '<pubDate>%s</pubDate>' % rss_date(parse_dt(it['pubDate'])), '</item>']
    return '\n'.join(out + ['</channel>', '</rss>', ''])


def live_page(q):
    c = next((c for c in S['customers'].values() if c['Email'].lower() == (q.get('ben-subject-id') or '').lower()), None)
    if not c or q.get('ben-subject-secret') != c['Token']:
        raise HttpError(403, 'unknown subject')
    m = next((m for m in S['meters'].values() if m['CustomerID'] == c['ID'] and str(m['Smart']) == '1'
              and m.get('AssignedSensorEMINr') and m['AssignedSensorEMINr'] == q.get('emiNr')), None)
    if not m:
        raise HttpError(404, 'no such smart meter')
    live = S['live'].get(m['AssignedSensorEMINr'], {})
    rows = ''.join('<tr><td>%s</td><td>%s</td></tr>' % (html.escape(str(k)), html.escape(str(v))) for k, v in live.items())
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>Live</title></head><body><h1>%s</h1><p>%s %s</p><table>%s</table></body></html>'
            % (html.escape(m['Name']), html.escape(m['AssignedSensorEMINr']), html.escape(c['FirstName']), rows))


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self): self.handle_any('GET')
    def do_POST(self): self.handle_any('POST')
    def do_PUT(self): self.handle_any('PUT')

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.command, fmt % args))

    def send(self, code, body=b'', ctype='text/plain; charset=utf-8'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def handle_any(self, method):
        url = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        n = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(n) if n > 0 else b''
        try:
            with LOCK:
                res = self.route(method, url.path, q, raw)
            if isinstance(res, tuple):  # (content type, bytes)
                self.send(200, res[1], res[0])
            else:
                self.send(200, json.dumps(res, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8')
        except HttpError as e:
            self.send(e.code, (e.msg or str(e.code)).encode('utf-8'))

    def customer(self):
        """Customer from Basic auth; 401 for missing/wrong user or password."""
        h = self.headers.get('Authorization') or ''
        try:
            user, _, pw = base64.b64decode(h.split(' ', 1)[1]).decode('utf-8').partition(':') if h.lower().startswith('basic ') else ('', '', '')
        except Exception:
            user, pw = '', ''
        c = next((c for c in S['customers'].values() if c['Email'].lower() == user.lower()), None)
        if not c or c['PasswordSHA256'] != sha(pw):
            raise HttpError(401, 'wrong username or password')
        return c

    def route(self, method, path, q, raw):
        base = 'http://' + (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])
        if path == '/esb/OscarPlus/view':  # WebView page, no app token
            return 'text/html; charset=utf-8', live_page(q).encode('utf-8')
        if q.get('token') != S['token']:
            raise HttpError(403, 'bad app token')

        def body():
            try:
                b = json.loads(raw.decode('utf-8'))
            except ValueError:
                raise HttpError(400, 'body is not JSON')
            if not isinstance(b, dict):
                raise HttpError(400, 'body is not a JSON object')
            return b

        if path == '/api/v1/Customer':  # login
            c = self.customer()
            if q.get('Email', c['Email']).lower() != c['Email'].lower():
                raise HttpError(403, 'Email does not match credentials')
            return {'items': [customer_json(c, base)]}
        m = re.fullmatch(r'/api/v2/Customer/(\d+)\.json', path)
        if m:
            c = self.customer()
            if int(m.group(1)) != c['ID']:
                raise HttpError(403, 'not your customer record')
            return customer_json(c, base)
        m = re.fullmatch(r'/api/v2/(Address|HouseholdDetail)/(\d+)\.json', path)
        if m:
            c, kind, rid = self.customer(), m.group(1), int(m.group(2))
            table = S['addresses'] if kind == 'Address' else S['households']
            if rid not in table:
                raise HttpError(404, 'no such %s' % kind)
            if c[kind] != rid:
                raise HttpError(403, 'not your %s' % kind)
            rec = table[rid]
            if method in ('PUT', 'POST') and raw:
                b = body()
                if 'ID' in b and str(b['ID']) != str(rid):
                    raise HttpError(400, 'ID does not match URL')
                if kind == 'Address':
                    for k in ('City', 'PostCode', 'Street', 'StreetNR', 'CountryName', 'Country.Name'):
                        if b.get(k) is not None:
                            rec['CountryName' if k.startswith('Country') else k] = str(b[k])
                else:
                    try:
                        if 'HouseholdType' in b:
                            rec['HouseholdType'] = 'appartment' if b['HouseholdType'] == 'appartment' else 'house'
                        for k in ('MainHeatingType', 'WaterHeatingType'):
                            if k in b:
                                ok = HEATERS | ({'partial'} if k == 'WaterHeatingType' else set())
                                rec[k] = b[k] if b[k] in ok else 'other'
                        for k, conv in (('NumDevices', lambda v: max(0, int(float(v)))),
                                        ('LivingAreaM2', lambda v: int(round(float(v)))),
                                        ('HouseholdMembers', float)):
                            if b.get(k) not in (None, ''):
                                rec[k] = conv(b[k])
                    except (TypeError, ValueError):
                        raise HttpError(400, 'bad household value')
            return address_json(rec) if kind == 'Address' else household_json(rec)
        if path == '/api/v1/Meter':
            c = self.customer()
            if str(q.get('CustomerID', c['ID'])) != str(c['ID']):
                raise HttpError(403, 'not your meters')
            return {'items': [meter_json(m) for m in sorted(S['meters'].values(), key=lambda m: m['ID'])
                              if m['CustomerID'] == c['ID']]}
        if path == '/service/MeterService/mergeReadings':
            c, b = self.customer(), body()
            try:
                mid = int(b['MeterID'])
                items = (b.get('readings') or {}).get('items') or []
            except (KeyError, TypeError, ValueError, AttributeError):
                raise HttpError(400, 'MeterID/readings missing')
            meter = S['meters'].get(mid)
            if not meter:
                raise HttpError(404, 'no such meter')
            if meter['CustomerID'] != c['ID']:
                raise HttpError(403, 'not your meter')
            okt = ('DayTime', 'NightTime') if meter['Type'] == 'DayTime/NightTime' else ('Single',)
            parsed = []
            for it in items:
                try:
                    parsed.append((int(it['MeterID']), parse_dt(it['datetime']), str(it['type']), float(it['reading']),
                                   parse_dt(it['Created']), str(it.get('deleted', 0)).lower() in ('1', 'true')))
                except (KeyError, TypeError, ValueError):
                    raise HttpError(400, 'malformed reading %r' % (it,))
            for imid, ts, typ, val, created, deleted in parsed:
                if imid != mid or typ not in okt:
                    continue  # not this meter's or wrong type: the client would skip it as well
                old = S['readings'].get((mid, ts, typ))
                if old is None or created >= old['created']:  # newer Created wins
                    S['readings'][(mid, ts, typ)] = {'reading': val, 'created': created, 'deleted': deleted}
            mine = sorted((k for k in S['readings'] if k[0] == mid), key=lambda k: (k[1], k[2]))
            return {'response': {'items': [reading_json(k, S['readings'][k]) for k in mine]}}
        if path == '/v2/SavingTipWebService/getTips.json':
            c = self.customer()
            wanted = [s for s in re.split(r'[,\s]+', q.get('status', 'Promised,Done,New')) if s]
            out = {'Promised': [], 'Done': [], 'New': []}
            for t in sorted(S['tips'].values(), key=lambda t: t['ID']):
                st = S['tip_status'].get(c['ID'], {}).get(t['ID'], 'New')
                if st in out and st in wanted:
                    out[st].append(tip_json(t, st, c['ID'], base))
            return {'response': out}
        if path == '/v2/SavingTipWebService/updateStatus':
            c, b = self.customer(), body()
            try:
                tid, st = int(b['savingTipID']), b['status']
            except (KeyError, TypeError, ValueError):
                raise HttpError(400, 'savingTipID/status missing')
            if tid not in S['tips']:
                raise HttpError(404, 'no such tip')
            if st not in STATUSES:
                raise HttpError(400, 'unknown status')
            S['tip_status'].setdefault(c['ID'], {})[tid] = st
            return {'response': True}
        if path == '/v2/ContentItemWebService/addComment':
            c, b = self.customer(), body()
            try:
                tid, text = int(b['itemID']), b['comment']
            except (KeyError, TypeError, ValueError):
                raise HttpError(400, 'itemID/comment missing')
            if tid not in S['tips']:
                raise HttpError(404, 'no such tip')
            if not isinstance(text, str) or not text.strip():
                raise HttpError(400, 'empty comment')
            cid = max(S['comments'], default=0) + 1
            S['comments'][cid] = {'ID': cid, 'TipID': tid, 'AuthorID': c['ID'], 'Comment': text, 'Spam': 0, 'Edited': 0}
            return {'response': comment_json(S['comments'][cid], c['ID'])}
        if path == '/v2/ContentItemWebService/performCommentAction.json':
            c, b = self.customer(), body()
            try:
                cid, action = int(b['commentID']), b['action']
                text = (b.get('data') or {}).get('text')
            except (KeyError, TypeError, ValueError, AttributeError):
                raise HttpError(400, 'commentID/action missing')
            if action != 'updateComment':
                raise HttpError(400, 'unknown action')
            com = S['comments'].get(cid)
            if not com:
                raise HttpError(404, 'no such comment')
            if com['AuthorID'] != c['ID']:
                raise HttpError(403, 'not your comment')
            if not isinstance(text, str) or not text.strip():
                raise HttpError(400, 'empty comment')
            com['Comment'], com['Edited'] = text, 1
            return {'response': comment_json(com, c['ID'])}
        if path == '/v2/QuizWebService/MetaInformation.json':
            c = self.customer()
            try:
                quiz = S['quiz'][int(q.get('quizSetID', 0))]
            except (KeyError, ValueError):
                raise HttpError(404, 'no such quiz set')
            given = quiz['answers'].get(str(c['ID']), {})
            right = sum(1 for k, v in given.items() if quiz['answers_key'].get(k) == v)
            return {'response': {'totalNumberOfQuestions': len(quiz['answers_key']), 'numberOfAnsweredQuestions': len(given),
                                 'numberOfCorreclyAnsweredQuestions': right,
                                 'correctRatio': int(round(100.0 * right / len(given))) if given else 0}}
        if path == '/service/NeighborhoodDataService/getConsumptionCurrentWeek':
            return {'response': neighbourhood(q)}
        if path == '/service/EfficiencyLevelService/getEfficiencyLevel':
            return {'response': efficiency(q)}
        if path in ('/feed/news.xml', '/feed/utility.xml'):
            lang = 'fr' if q.get('lang') == 'fr' else 'de'
            feed = 'F1' if path == '/feed/news.xml' else 'F2'
            return 'application/rss+xml; charset=utf-8', rss(feed, lang, base).encode('utf-8')
        m = re.fullmatch(r'/feed/images/([\w.-]+)', path)
        if m and m.group(1) in S['images']:
            return S['images'][m.group(1)]
        raise HttpError(404, 'no such resource')


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('--port', type=int, default=8765)
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--seed', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'))
    a = ap.parse_args()
    load(a.seed)
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    srv.daemon_threads = True
    print('listening on %d' % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == '__main__':
    main()

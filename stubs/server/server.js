// Stand-in for the RalmeRen room server, on this machine only. The real server commands the phones
// of each room; this plain stand-in answers the Socket.IO events the app emits and sends the ones it
// listens for, with accounts from accounts.json, and serves over HTTP on the same port the recording
// upload, the update manifest and APK, /terms.html and /privacy.html. See README.md.
//
// Settings (environment): PORT (default 3000; 0 takes a free one), HOST (default 127.0.0.1),
// ACCOUNTS (accounts file), UPDATE_MANIFEST (the update manifest file; a run may change it),
// UPLOAD_DIR (saved recordings), LIVEKIT_URL (the live audio address given at login; default
// ws://HOST:PORT/livekit, empty for none).
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3000);
const HOST = process.env.HOST || '127.0.0.1';
const ACCOUNTS = process.env.ACCOUNTS || path.join(__dirname, 'accounts.json');
const MANIFEST = process.env.UPDATE_MANIFEST || path.join(__dirname, 'public', 'app', 'version.json');
const UPLOADS = process.env.UPLOAD_DIR || path.join(__dirname, 'uploads');
const PUBLIC = path.join(__dirname, 'public');
const DAY = 24 * 60 * 60 * 1000;

let nextId = 1;
const accounts = JSON.parse(fs.readFileSync(ACCOUNTS, 'utf8')).map(newAccount);
const meetings = {}; // room -> meeting live
const uploadTokens = new Map(); // token -> username

function newAccount(a) {
  return {
    id: String(nextId++), username: a.username, password: a.password, party: a.party || '',
    host: !!a.host, room: a.room, agentName: a.agentName || '', helpline: a.helpline || '',
    message: a.message || '', expiry: a.expiry || '', allowRecording: a.allowRecording !== false,
    partyOnly: a.partyOnly !== false, flag: a.flag || '',
    muted: false, speaking: false, live: false, audioOut: 'S', online: false, device: '', sockets: 0,
  };
}

const liveKitUrl = () => process.env.LIVEKIT_URL ?? `ws://${HOST}:${server.address().port}/livekit`;
const token = () => crypto.randomBytes(16).toString('hex');
const byId = (id) => accounts.find((a) => a.id === String(id));
const users = (room) => accounts.filter((a) => a.room === room && !a.host);
const hostOf = (room) => accounts.find((a) => a.room === room && a.host);
const hostOnline = (room) => accounts.some((a) => a.room === room && a.host && a.online);
const daysLeft = (expiry) => (expiry ? Math.ceil((Date.parse(expiry) - Date.now()) / DAY) : null);

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method === 'POST' && url.pathname === '/api/app/recording') return upload(req, res);
  if (req.method !== 'GET') return send(res, 405, 'text/plain', 'Method not allowed');
  if (url.pathname === '/app/version.json') {
    return fs.readFile(MANIFEST, (err, body) => (err ? send(res, 404, 'text/plain', 'No update')
      : send(res, 200, 'application/json', body)));
  }
  const file = path.normalize(path.join(PUBLIC, url.pathname));
  if (!file.startsWith(PUBLIC + path.sep)) return send(res, 404, 'text/plain', 'Not found');
  fs.readFile(file, (err, body) => {
    if (err) return send(res, 404, 'text/plain', 'Not found');
    const type = { '.html': 'text/html; charset=utf-8', '.apk': 'application/vnd.android.package-archive' };
    send(res, 200, type[path.extname(file)] || 'application/octet-stream', body);
  });
});

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function upload(req, res) {
  const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  const user = auth && uploadTokens.get(auth[1]);
  if (!user) { req.resume(); return send(res, 401, 'application/json', '{"info":"unauthorized"}'); }
  const parts = [];
  req.on('data', (c) => parts.push(c));
  req.on('end', () => {
    fs.mkdirSync(UPLOADS, { recursive: true });
    const name = `${Date.now()}_${user}_${crypto.randomBytes(3).toString('hex')}.wav`;
    fs.writeFileSync(path.join(UPLOADS, name), Buffer.concat(parts));
    console.log(`upload ${name} ${Buffer.concat(parts).length} bytes`);
    send(res, 200, 'application/json', JSON.stringify({ info: 'ok', file: name }));
  });
}

const io = new Server(server);

function roomState(room) {
  const host = hostOf(room);
  return {
    users: users(room).map((a) => ({
      id: a.id, username: a.username, party: a.party, muted: a.muted ? 1 : 0,
      speaking: a.speaking ? 1 : 0, live: a.live ? 1 : 0, audioOut: a.audioOut, flag: a.flag,
    })),
    meetingLive: !!meetings[room], hostOnline: hostOnline(room), partyOnly: host ? host.partyOnly : true,
  };
}
const publish = (room) => io.to(`room:${room}`).emit('room_state', roomState(room));
const toUser = (a) => io.to(`user:${a.id}`);

io.on('connection', (socket) => {
  let me = null; // the signed-in account
  const ack = (fn, info) => typeof fn === 'function' && fn(typeof info === 'string' ? { info } : info);
  const asHost = (handler) => (...args) => { if (me && me.host) handler(...args); };
  const signOut = () => {
    if (!me) return;
    const a = me;
    me = null;
    a.sockets = Math.max(0, a.sockets - 1);
    if (a.sockets === 0) { a.online = false; a.live = false; a.speaking = false; }
    socket.leave(`room:${a.room}`); socket.leave(`user:${a.id}`);
    publish(a.room);
  };

  socket.on('app_login', (body, fn) => {
    const b = body || {};
    const a = accounts.find((x) => x.username === b.user && x.password === b.pass);
    if (!a) return ack(fn, 'Wrong username or password.');
    if (me !== a) { signOut(); me = a; a.sockets += 1; }
    a.online = true;
    a.device = String(b.deviceId || '');
    socket.join(`room:${a.room}`); socket.join(`user:${a.id}`);
    const upload = token();
    uploadTokens.set(upload, a.username);
    ack(fn, {
      info: 'ok', username: a.username, party: a.party, agentName: a.agentName, room: a.room,
      helpline: a.helpline, message: a.message, expiry: a.expiry, daysLeft: daysLeft(a.expiry),
      allowRecording: a.allowRecording, partyOnly: a.partyOnly, muted: a.muted,
      meetingLive: !!meetings[a.room], hostOnline: hostOnline(a.room), host: a.host,
      livekit: { url: liveKitUrl(), token: token() }, uploadToken: upload,
    });
    publish(a.room);
  });

  socket.on('app_logout', signOut);
  socket.on('disconnect', signOut);
  socket.on('meeting_ui', (b) => { if (me) me.meetingUi = !!(b && b.on); });
  socket.on('live_joined', () => { if (me) { me.live = true; publish(me.room); } });
  socket.on('live_left', () => { if (me) { me.live = false; me.speaking = false; publish(me.room); } });
  socket.on('speaking', (b) => { if (me) { me.speaking = !!(b && b.speaking); publish(me.room); } });
  socket.on('set_audio_out', (b) => { if (me && b && b.audioOut) { me.audioOut = b.audioOut; publish(me.room); } });
  socket.on('change_password', (b, fn) => {
    if (!me) return ack(fn, 'Not signed in.');
    if (!b || b.old !== me.password) return ack(fn, 'Current password is wrong.');
    if (!b.next) return ack(fn, 'Enter a new password.');
    me.password = b.next;
    ack(fn, 'ok');
  });

  socket.on('start_meeting', asHost(() => {
    meetings[me.room] = true;
    socket.to(`room:${me.room}`).emit('host_ready');
    publish(me.room);
  }));
  socket.on('end_meeting', asHost(() => {
    meetings[me.room] = false;
    users(me.room).forEach((a) => { a.live = false; a.speaking = false; });
    socket.to(`room:${me.room}`).emit('meeting_ended');
    publish(me.room);
  }));
  const mute = (list, on) => {
    list.forEach((a) => { a.muted = on; if (on) a.speaking = false; toUser(a).emit('force_mute', { mute: on }); });
    publish(me.room);
  };
  const mine = (id) => { const a = byId(id); return a && a.room === me.room && !a.host ? a : null; };
  socket.on('set_mute', asHost((b) => { const a = mine(b && b.userId); if (a) mute([a], !!b.mute); }));
  socket.on('mute_all', asHost(() => mute(users(me.room), true)));
  socket.on('unmute_all', asHost(() => mute(users(me.room), false)));
  const listen = (list) => {
    list.forEach((a) => { a.audioOut = 'S'; toUser(a).emit('force_speaker'); });
    publish(me.room);
  };
  socket.on('listen_user', asHost((b) => { const a = mine(b && b.userId); if (a) listen([a]); }));
  socket.on('listen_all', asHost(() => listen(users(me.room))));
  socket.on('logout_all', asHost(() => users(me.room).forEach((a) => toUser(a).emit('force_logout'))));
  socket.on('host_user', asHost((b, fn) => {
    const a = mine(b && b.userId);
    if (!a) return ack(fn, 'No such user.');
    if (b.act !== 'flag') return ack(fn, 'Unknown action.');
    a.flag = String(b.flag || '');
    ack(fn, 'ok');
    publish(me.room);
  }));
  socket.on('room_users', asHost((b, fn) => ack(fn, {
    users: users(me.room).map((a) => ({
      id: a.id, username: a.username, party: a.party, muted: a.muted, flag: a.flag,
      password: a.password, online: a.online, device: a.device,
    })),
  })));
  socket.on('create_user', asHost((b, fn) => {
    if (!b || !b.username || !b.password) return ack(fn, 'Enter a username and a password.');
    if (accounts.some((a) => a.username === b.username)) return ack(fn, 'That username is taken.');
    accounts.push(newAccount({
      username: b.username, password: b.password, party: b.party, room: me.room,
      agentName: me.agentName, helpline: me.helpline, expiry: me.expiry,
      allowRecording: me.allowRecording, partyOnly: me.partyOnly,
    }));
    ack(fn, 'ok');
    publish(me.room);
  }));
});

server.listen(PORT, HOST, () => console.log(`listening on http://${HOST}:${server.address().port}`));

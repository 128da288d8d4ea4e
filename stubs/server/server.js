// Stand-in for the service's servers, on this machine (README: stubs/server/). It signs with the
// Ed25519 key whose public half is the app's assets/server-public-key.pem:
//  https://service.example:2443/time?nonce=N -> {"signed": token}, payload {type:"time", nonce, serverTime}
//  https://downloads.example/updates/android-latest.json -> {"signed": token}, the release manifest built
//     from the JSON file RELEASE_FILE names: its apk's size and SHA-256 are computed, other fields given
//  https://updates.example/downloads/DorleZo-<version>-android-universal.apk -> that apk
//  https://service.example:2443/socket.io/   -> socket.io: each client event is acknowledged with what
//     was computed from it; events meant for another connected client are forwarded to it.
// A token is base64url(payload) "." base64url(Ed25519 signature over the ASCII of the first part).
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Server } = require('socket.io');

const here = __dirname;
const signingKey = crypto.createPrivateKey(fs.readFileSync(path.join(here, 'signing-key.pem')));
const tls = { key: fs.readFileSync(path.join(here, 'tls-key.pem')), cert: fs.readFileSync(path.join(here, 'tls-cert.pem')) };

function sign(payload) {
  const encoded = Buffer.from(JSON.stringify(payload)).toString('base64url');
  return encoded + '.' + crypto.sign(null, Buffer.from(encoded, 'ascii'), signingKey).toString('base64url');
}

function reply(response, status, body) {
  response.writeHead(status, { 'Content-Type': 'application/json' });
  response.end(JSON.stringify(body));
}

const service = https.createServer(tls, (request, response) => {
  const url = new URL(request.url, 'https://service.example:2443');
  if (url.pathname === '/time' && url.searchParams.get('nonce')) {
    return reply(response, 200, { signed: sign({ type: 'time', nonce: url.searchParams.get('nonce'), serverTime: Date.now() }) });
  }
  if (!url.pathname.startsWith('/socket.io/')) reply(response, 404, { error: 'not found' });
});

const io = new Server(service, { transports: ['websocket'] });
const devices = new Map(); // deviceId -> socket

io.on('connection', (socket) => {
  socket.onAny((event, data, ack) => {
    if (typeof data === 'function') { ack = data; data = null; }
    const answer = { ok: true, event, socketId: socket.id };
    if (event === 'device:register' && data && /^\d{9}$/.test(String(data.deviceId))) {
      devices.set(String(data.deviceId), socket);
      answer.deviceId = String(data.deviceId);
    } else if (event === 'session:request' && data) {
      const target = devices.get(String(data.deviceId));
      if (!target) { answer.ok = false; answer.error = 'device-offline'; }
      else {
        answer.sessionId = crypto.randomUUID();
        target.emit('session:incoming', { sessionId: answer.sessionId, from: socket.id, deviceId: data.fromDeviceId || null });
      }
    } else if (data && typeof data.to === 'string') {
      const target = io.sockets.sockets.get(data.to);
      if (!target) { answer.ok = false; answer.error = 'peer-offline'; }
      else target.emit(event, Object.assign({}, data, { from: socket.id }));
    }
    if (typeof ack === 'function') ack(answer);
  });
  socket.on('disconnect', () => {
    for (const [id, held] of devices) if (held === socket) devices.delete(id);
  });
});

function release() {
  const given = JSON.parse(fs.readFileSync(process.env.RELEASE_FILE, 'utf8'));
  const apk = fs.readFileSync(given.apk);
  return Object.assign({ type: 'dorlezo-android-release', minSdk: 26, size: apk.length,
    sha256: crypto.createHash('sha256').update(apk).digest('hex'),
    url: 'https://updates.example/downloads/DorleZo-' + given.version + '-android-universal.apk' }, given.manifest, { version: given.version });
}

const downloads = https.createServer(tls, (request, response) => {
  try {
    if (request.url === '/updates/android-latest.json') return reply(response, 200, { signed: sign(release()) });
    const given = JSON.parse(fs.readFileSync(process.env.RELEASE_FILE, 'utf8'));
    if (request.url === '/downloads/DorleZo-' + given.version + '-android-universal.apk') {
      const apk = fs.readFileSync(given.apk);
      response.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': apk.length });
      return response.end(apk);
    }
    reply(response, 404, { error: 'not found' });
  } catch (error) {
    reply(response, 500, { error: String(error) });
  }
});
downloads.listen(Number(process.env.DOWNLOADS_PORT || 443), '127.0.0.1');

service.listen(Number(process.env.SERVICE_PORT || 2443), '127.0.0.1', () => console.log('service stand-in ready'));

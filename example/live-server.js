// The live room's server for runs and tests, on 127.0.0.1: socket.io 2 on the path /socket.io/web
// and POST /api/liveDataSign, as the app's class server answers them. The runs and tests drive it
// through /control/: emit (an ecEvent to every client), sign (the next answers of liveDataSign:
// true, false, error for a 500, or drop to close the connection unanswered), refuse (drop every
// client and refuse new ones; with "false", take them again), log (what it received).
// Usage: node example/live-server.js [port]; prints the port it listens on.
const http = require('http');
const path = require('path');

let sign = 'true';
let refuse = false;
const log = [];

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    if (req.url === '/api/liveDataSign') {
      log.push({ liveDataSign: body, cookie: req.headers.cookie || '' });
      if (sign === 'drop') return req.socket.destroy();
      if (sign === 'error') res.statusCode = 500;
      res.end(JSON.stringify({ code: 0, data: sign === 'true' }));
    } else if (req.url === '/control/emit') {
      io.emit('ecEvent', JSON.parse(body));
      res.end('ok');
    } else if (req.url === '/control/sign') {
      sign = body;
      res.end('ok');
    } else if (req.url === '/control/refuse') {
      refuse = body !== 'false';
      if (refuse) Object.values(io.sockets.sockets).forEach((socket) => socket.request.socket.destroy());
      res.end('ok');
    } else if (req.url === '/control/log') {
      res.setHeader('Content-Type', 'application/json');
      res.end(JSON.stringify(log));
    } else {
      res.statusCode = 404;
      res.end();
    }
  });
});

const io = require(path.join(__dirname, '..', 'npm', 'socket.io'))(server, {
  path: '/socket.io/web',
  allowRequest: (req, callback) => callback(null, !refuse),
});

io.on('connection', (socket) => {
  log.push({ connect: socket.handshake.headers.cookie || '' });
  socket.on('wsPUT', (key, query, body) => log.push({ wsPUT: key, body: JSON.parse(body) }));
});

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => console.log(server.address().port));

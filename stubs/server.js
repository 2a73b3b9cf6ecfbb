// Stand-in for GlobalChat's servers, all on this machine over TLS (cert.pem: the four names).
// Port 443: the room lists, /list.html per host from rooms.json, and the flags, /flags/NAME.png.
// Port 3000: the socket.io chat server. Each line typed on standard input goes to everyone as "global".
const fs = require('fs');
const https = require('https');
const path = require('path');
const readline = require('readline');

let waiting = 2;
function listening() {
  if (--waiting === 0) console.log('stand-in servers listening on 127.0.0.1:443 and 127.0.0.1:3000');
}

const tls = {key: fs.readFileSync(path.join(__dirname, 'key.pem')), cert: fs.readFileSync(path.join(__dirname, 'cert.pem'))};

https.createServer(tls, (req, res) => {
  const host = (req.headers.host || '').split(':')[0];
  const flag = /^\/flags\/([\w-]+\.png)$/.exec(req.url);
  if (req.url === '/list.html') {
    const list = JSON.parse(fs.readFileSync(path.join(__dirname, 'rooms.json')))[host];
    if (list) {
      res.writeHead(200, {'Content-Type': 'text/html'});
      return res.end('<html><body><pre>' + JSON.stringify(list) + '</pre></body></html>\n');
    }
  } else if (flag && fs.existsSync(path.join(__dirname, 'flags', flag[1]))) {
    res.writeHead(200, {'Content-Type': 'image/png'});
    return res.end(fs.readFileSync(path.join(__dirname, 'flags', flag[1])));
  }
  res.writeHead(404);
  res.end();
}).listen(443, '127.0.0.1', listening);

const chat = https.createServer(tls).listen(3000, '127.0.0.1', listening);
const io = require('socket.io')(chat);

function count(room) {
  const members = io.sockets.adapter.rooms[room];
  io.to(room).emit('client count', room, members ? members.length : 0);
}

io.on('connection', (socket) => {
  socket.on('join room', (room) => {
    socket.join(room, () => count(room));
  });
  socket.on('leave room', (room) => {
    socket.leave(room, () => count(room));
  });
  socket.on('send', (text, name, room) => {
    socket.to(room).emit('room message', text, name, room, socket.id);
  });
  socket.on('disconnecting', () => {
    const rooms = Object.keys(socket.rooms).filter((room) => room !== socket.id);
    setImmediate(() => rooms.forEach(count));
  });
});

readline.createInterface({input: process.stdin}).on('line', (line) => io.emit('global', line));

// Stand-in for the app's live-score and chat backend, which is not ours: a small socket.io 2.x server
// that speaks the protocol of io.socket's 1.0.x client, for SocketService's tests and tries.
//   PORT=0 node server.js    listens on 127.0.0.1, prints "LISTENING <port>", exits when stdin closes.
// Each stdin line "<namespace> <room> <event> <json>" is emitted to that room, in place of the
// backend's own data sources; it prints what clients join and send ("JOIN ...", "GOT ...").
const http = require('http');
const readline = require('readline');
const io = require('socket.io');

const server = http.createServer();
const sio = io(server);
const bans = {}; // schedule_id -> user -> time the ban ends
const scoreboards = {}; // schedule_id -> the last scoreboard fed

function joined(socket, room) {
  socket.join(room);
  console.log(`JOIN ${socket.nsp.name} ${room} ${socket.handshake.query.token}`);
}

sio.of('/socket/app_score').on('connection', (socket) => joined(socket, socket.handshake.query.game_category));

const chat = sio.of('/socket/scoreboard');
chat.on('connection', (socket) => {
  const { token: user, schedule_id: room } = socket.handshake.query;
  socket.use(([event], next) => {
    console.log(`GOT ${room} ${user} ${event}`);
    next();
  });
  socket.on('send_message', (data) => {
    const until = (bans[room] || {})[user] || 0;
    if (until > Date.now()) socket.emit('err', `forbidden for ${Math.ceil((until - Date.now()) / 60000)} minutes`);
    else chat.to(room).emit('message', { user, message: data.message });
  });
  socket.on('forbidden_user', (data) => {
    (bans[room] = bans[room] || {})[data.user_id] = Date.now() + data.minutes * 60000;
    Object.values(chat.connected)
      .filter((s) => s.handshake.query.token === String(data.user_id) && room in s.rooms)
      .forEach((s) => s.emit('forbidden', 'forbidden'));
  });
  socket.on('scoreboard', () => {
    if (room in scoreboards) socket.emit('scoreboard', scoreboards[room]);
  });
  joined(socket, room);
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [, namespace, room, event, json] = line.match(/^(\S+) (\S+) (\S+) (.*)$/) || [];
  if (!event) return;
  const data = JSON.parse(json);
  if (namespace === '/socket/scoreboard' && event === 'scoreboard') scoreboards[room] = data;
  sio.of(namespace).to(room).emit(event, data);
}).on('close', () => process.exit(0));

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => console.log(`LISTENING ${server.address().port}`));

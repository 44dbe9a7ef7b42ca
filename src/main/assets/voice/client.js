// The voice page's client, which VoiceService serves for <voice url>/client.js. It joins the page to
// the app's CobroNativeVoice bridge over a WebSocket at <voice url>/ws. The voice server is not part
// of this project. Its messages are JSON: {type: 'turn'}, {type: 'audio', data: <base64 of 20 ms of
// 16 kHz mono 16-bit PCM>} and {type: 'alert'}.
(function () {
  var voice = window.CobroNativeVoice;
  if (!voice || window.cobroVoiceClient) return;
  window.cobroVoiceClient = true;
  var socket = null;
  var delay = 1000;

  function connect() {
    if (socket) return;
    voice.connecting();
    socket = new WebSocket(location.href.replace(/^http/, 'ws') + '/ws');
    socket.onopen = function () {
      delay = 1000;
      voice.connected(true);
    };
    socket.onmessage = function (event) {
      var message = JSON.parse(event.data);
      if (message.type === 'turn') voice.begin();
      else if (message.type === 'audio') voice.play(message.data);
      else if (message.type === 'alert') voice.alert();
    };
    socket.onclose = function () {
      socket = null;
      voice.clear();
      voice.retry(delay);
      delay = Math.min(delay * 2, 30000);
    };
  }

  window.addEventListener('cobro-voice-ready', function () {
    if (voice.autoListen()) connect();
  });
  window.addEventListener('cobro-voice-reconnect', connect);
})();

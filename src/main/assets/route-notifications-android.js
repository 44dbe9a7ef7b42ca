// Runs after office-start.js: shows the route-notice bridge's messages and opens the route of a
// tapped notice.
(function () {
  if (window.cobroRouteNotifications) return;
  window.cobroRouteNotifications = true;
  window.addEventListener('cobro-native-push', function (event) {
    var box = document.createElement('div');
    box.setAttribute('role', 'status');
    box.style.cssText = 'position:fixed;left:1em;right:1em;bottom:1em;padding:1em;background:#333;color:#fff';
    box.textContent = String(event.detail);
    document.body.appendChild(box);
    setTimeout(function () { box.remove(); }, 4000);
  });
  window.addEventListener('cobro-route-open', function (event) {
    var office = location.pathname.match(/^\/oficina\/[a-z0-9_-]+\//);
    location.href = (office ? office[0] : '/') + 'rutas/' + encodeURIComponent(event.detail.route);
  });
})();

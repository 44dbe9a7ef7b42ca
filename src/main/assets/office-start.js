// Runs on every finished office page. It gives the login screen its window.login, which sends the
// login form; a page that brings its own login keeps it.
(function () {
  if (typeof window.login === 'function') return;
  window.login = function () {
    var form = document.getElementById('loginOficina');
    if (form) form.submit();
  };
})();

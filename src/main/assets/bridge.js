// The page side of the Vyrm bridge: window.VyrmAdapter.call(method, payload) sends the call to
// VyrmNative.postMessage and returns a Promise that VyrmJsInterface settles through __resolve.
(function () {
  if (window.VyrmAdapter) return;
  var pending = {};
  var nextId = 1;
  window.VyrmAdapter = {
    call: function (method, payload) {
      var id = String(nextId++);
      return new Promise(function (resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
        VyrmNative.postMessage(id, method, JSON.stringify(payload || {}));
      });
    },
    __resolve: function (id, ok, valueJson) {
      var call = pending[id];
      if (!call) return;
      delete pending[id];
      var value = JSON.parse(valueJson);
      if (ok) {
        call.resolve(value);
      } else {
        var error = new Error(value.message);
        error.code = value.code;
        call.reject(error);
      }
    }
  };
})();

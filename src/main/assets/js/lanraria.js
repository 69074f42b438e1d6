/*
 * Page side of the object model. App pages include it with
 *   <script src="file:///android_asset/js/lanraria.js"></script>
 * The web view registers its object model's Java interface as window._lanraRiaHost
 * (invokeHostRpc(json), getContextID()); this file wraps it as window._lanraRia.
 *
 *   _lanraRia.call("apps.current.guid", [])                 returns the result, throws on an error
 *   _lanraRia.call("lanraRia.registerBackListener", [fn])   a function becomes a callback handle
 *
 * The host reaches the page through _lanraRia.objectModelCallback(handle, ...params),
 * _lanraRia.unregisterCallback(handle), _lanraRia.dispatchHostCallbackResult(handle, result, error),
 * _lanraRia.onInterfaceRegistered(webViewId, obj), _lanraRia.invokeCallback(contextID, id, ...params)
 * and events LanraRia.on<Name>(...), which pages define on window.LanraRia.
 */
(function (window) {
	var host = window._lanraRiaHost;
	var callbacks = {};
	var nextHandle = 1;
	var nextRequestId = 1;

	var lanraRia = {
		// The object this page offers to its creator: ui.views.web.callInterfaceFunction calls
		// functions with it as this.
		interface: {},

		// Interfaces that child web views registered, by web view id.
		interfaces: {},

		getContextID: function () {
			return host.getContextID();
		},

		registerCallback: function (fn) {
			var handle = nextHandle++;
			callbacks[handle] = fn;
			return handle;
		},

		unregisterCallback: function (handle) {
			delete callbacks[handle];
		},

		objectModelCallback: function (handle) {
			var fn = callbacks[handle];
			if (typeof fn === 'function') {
				return fn.apply(window, Array.prototype.slice.call(arguments, 1));
			}
		},

		// The host has no receiver for callback results, so they end here.
		dispatchHostCallbackResult: function (handle, result, error) {
		},

		// Sends {"id","method","params"} to the host. Functions among the params are registered
		// as callbacks and sent as their handles.
		call: function (method, params) {
			var args = [];
			params = params || [];
			for (var i = 0; i < params.length; i++) {
				args.push(typeof params[i] === 'function' ? this.registerCallback(params[i]) : params[i]);
			}
			var response = host.invokeHostRpc(JSON.stringify({ id: nextRequestId++, method: method, params: args }));
			if (response === null || response === undefined) {
				throw new Error('call failed: ' + method);
			}
			response = JSON.parse(response);
			if (response.error) {
				throw new Error(response.error);
			}
			return response.result;
		},

		// Runs callback id of the page with context contextID, with the remaining arguments.
		invokeCallback: function (contextID, id) {
			return this.call('invoke.callbacks', [contextID, [id], Array.prototype.slice.call(arguments, 2)]);
		},

		onInterfaceRegistered: function (webViewId, obj) {
			this.interfaces[webViewId] = obj;
			if (typeof window.LanraRia.onInterfaceRegistered === 'function') {
				window.LanraRia.onInterfaceRegistered(webViewId, obj);
			}
		}
	};

	window._lanraRia = lanraRia;
	window.LanraRia = window.LanraRia || {};
}(window));

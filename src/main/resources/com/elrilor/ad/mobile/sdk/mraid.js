// MRAID 2.0 container API (window.mraid) for ads, backed by the native jsBridge object.
(function(window) {
	var bridge = window.jsBridge;
	var state = 'loading';
	var viewable = false;
	var listeners = {ready: [], error: [], stateChange: [], viewableChange: [], sizeChange: []};
	var expandProperties = {useCustomClose: false, isModal: true};
	var resizeProperties = {width: 0, height: 0, customClosePosition: 'top-right', offsetX: 0, offsetY: 0, allowOffscreen: true};
	var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};

	function copy(from, to, keys) {
		for (var i = 0; i < keys.length; i++) {
			if (from && from[keys[i]] !== undefined) {
				to[keys[i]] = from[keys[i]];
			}
		}
		return to;
	}

	function parse(json) {
		try {
			return JSON.parse(json);
		} catch (e) {
			return {};
		}
	}

	function fire(event) {
		var args = Array.prototype.slice.call(arguments, 1);
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			try {
				list[i].apply(window, args);
			} catch (e) {
			}
		}
	}

	var mraid = {
		getVersion: function() { return '2.0'; },
		getState: function() { return state; },
		getPlacementType: function() { return bridge.getPlacementType(); },
		isViewable: function() { return viewable; },

		addEventListener: function(event, listener) {
			if (!listeners[event] || typeof listener !== 'function') {
				fire('error', 'Invalid event or listener: ' + event, 'addEventListener');
			} else if (listeners[event].indexOf(listener) < 0) {
				listeners[event].push(listener);
			}
		},
		removeEventListener: function(event, listener) {
			var list = listeners[event];
			if (!list) {
				fire('error', 'Invalid event: ' + event, 'removeEventListener');
			} else if (listener === undefined) {
				list.length = 0;
			} else if (list.indexOf(listener) >= 0) {
				list.splice(list.indexOf(listener), 1);
			}
		},

		getExpandProperties: function() {
			var max = mraid.getMaxSize();
			return copy(expandProperties, {width: max.width, height: max.height}, ['width', 'height', 'useCustomClose', 'isModal']);
		},
		setExpandProperties: function(p) { copy(p, expandProperties, ['width', 'height', 'useCustomClose']); },
		useCustomClose: function(b) { expandProperties.useCustomClose = !!b; },
		getResizeProperties: function() { return copy(resizeProperties, {}, ['width', 'height', 'customClosePosition', 'offsetX', 'offsetY', 'allowOffscreen']); },
		setResizeProperties: function(p) { copy(p, resizeProperties, ['width', 'height', 'customClosePosition', 'offsetX', 'offsetY', 'allowOffscreen']); },
		getOrientationProperties: function() { return copy(orientationProperties, {}, ['allowOrientationChange', 'forceOrientation']); },
		setOrientationProperties: function(p) {
			copy(p, orientationProperties, ['allowOrientationChange', 'forceOrientation']);
			bridge.onOrientationPropertiesChanged(JSON.stringify(orientationProperties));
		},

		getMaxSize: function() { return parse(bridge.getMaxSize()); },
		getScreenSize: function() { return parse(bridge.getScreenSize()); },
		getDefaultPosition: function() { return parse(bridge.getDefaultPosition()); },
		getCurrentPosition: function() { return parse(bridge.getCurrentPosition()); },

		open: function(url) { bridge.open(url); },
		expand: function(url) {
			if (url) {
				bridge.expand(url);
			} else {
				bridge.expand();
			}
		},
		resize: function() { bridge.resize(); },
		close: function() { bridge.close(); },
		createCalendarEvent: function(params) { bridge.createCalendarEvent(JSON.stringify(params)); },
		storePicture: function(url) { bridge.storePicture(url); },
		playVideo: function(url) { bridge.playVideo(url); },
		supports: function(feature) { return bridge.supports(feature); },

		onReady: function() {
			if (state === 'loading') {
				state = 'default';
				fire('stateChange', state);
				fire('ready');
			}
		},
		onStateChange: function(s) {
			state = s;
			fire('stateChange', s);
		},
		onViewableChange: function(b) {
			viewable = !!b;
			fire('viewableChange', viewable);
		},
		onSizeChange: function() {
			var pos = mraid.getCurrentPosition();
			fire('sizeChange', pos.width, pos.height);
		},
		onError: function(message, action) { fire('error', message, action); }
	};

	window.mraid = mraid;
})(window);

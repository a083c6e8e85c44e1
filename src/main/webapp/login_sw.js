/*
 * login_sw.js - the service worker the login page registers. Network first: every GET of this
 * site that the server answers is kept in the browser's Cache Storage, and served from there
 * when the network is down, so the shell, its scripts and the pages opened before still load
 * while offline. Posts go to the network (pu.js keeps the ones that may wait).
 */
var CACHE = 'pu-offline';

self.addEventListener('install', function () { self.skipWaiting(); });
self.addEventListener('activate', function (e) { e.waitUntil(self.clients.claim()); });

self.addEventListener('fetch', function (e) {
	var req = e.request;
	if (req.method !== 'GET' || new URL(req.url).origin !== self.location.origin) { return; }
	e.respondWith(fetch(req).then(function (res) {
		if (res.ok) {
			var copy = res.clone();
			caches.open(CACHE).then(function (c) { c.put(req, copy); });
		}
		return res;
	}).catch(function () {
		return caches.match(req).then(function (hit) { return hit || Response.error(); });
	}));
});

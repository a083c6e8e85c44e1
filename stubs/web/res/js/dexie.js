/*
 * dexie.js - stand-in for the Dexie IndexedDB library, which no registry here serves. It holds only
 * what the program calls: new Dexie(name, options), db.version(n).stores({table: 'key,index,...'}),
 * db.open(), and on each table (db.<table>) put, bulkPut, get, delete, clear and toArray, each
 * answering a Promise. It works over the browser's own IndexedDB: the first name of a store's list
 * is its key, the others its indexes. `dexieOptions` is the options object the page shell hands in.
 */
var dexieOptions = {};

function Dexie(name, options) {
	this.name = name;
	this.options = options || {};
	this.schemas = {};
	this.versionNo = 0;
	this.idb = null;
}

Dexie.prototype.version = function (n) {
	var self = this;
	this.versionNo = Math.max(this.versionNo, n);
	return {
		stores: function (schema) {
			Object.keys(schema).forEach(function (t) {
				if (!self.schemas[t]) { self.schemas[t] = schema[t].split(',').map(function (s) { return s.trim(); }); }
				if (!self[t]) { self[t] = new Dexie.Table(self, t); }
			});
			return this;
		}
	};
};

Dexie.prototype.open = function () {
	var self = this;
	if (this.opening) { return this.opening; }
	this.opening = new Promise(function (resolve, reject) {
		if (!window.indexedDB) { reject(new Error('IndexedDB is not available')); return; }
		var req = window.indexedDB.open(self.name, self.versionNo || 1);
		req.onupgradeneeded = function () {
			var idb = req.result;
			Object.keys(self.schemas).forEach(function (t) {
				var keys = self.schemas[t];
				var store = idb.objectStoreNames.contains(t) ? req.transaction.objectStore(t) : idb.createObjectStore(t, { keyPath: keys[0] });
				keys.slice(1).forEach(function (k) { if (k && !store.indexNames.contains(k)) { store.createIndex(k, k); } });
			});
		};
		req.onsuccess = function () { self.idb = req.result; resolve(self); };
		req.onerror = function () { reject(req.error); };
	});
	return this.opening;
};

Dexie.Table = function (db, name) { this.db = db; this.name = name; };

// Runs fn(store) in a transaction on the table; the Promise answers the last request's result.
Dexie.Table.prototype.run = function (mode, fn) {
	var self = this;
	return this.db.open().then(function () {
		return new Promise(function (resolve, reject) {
			var tx = self.db.idb.transaction(self.name, mode), req = fn(tx.objectStore(self.name)), result;
			if (req) { req.onsuccess = function () { result = req.result; }; }
			tx.oncomplete = function () { resolve(result); };
			tx.onerror = tx.onabort = function () { reject(tx.error); };
		});
	});
};
Dexie.Table.prototype.put = function (row) { return this.run('readwrite', function (s) { return s.put(row); }); };
Dexie.Table.prototype.bulkPut = function (rows) {
	return this.run('readwrite', function (s) { var r = null; (rows || []).forEach(function (row) { r = s.put(row); }); return r; });
};
Dexie.Table.prototype.get = function (key) { return this.run('readonly', function (s) { return s.get(key); }); };
Dexie.Table.prototype.delete = function (key) { return this.run('readwrite', function (s) { return s.delete(key); }); };
Dexie.Table.prototype.clear = function () { return this.run('readwrite', function (s) { return s.clear(); }); };
Dexie.Table.prototype.toArray = function () { return this.run('readonly', function (s) { return s.getAll(); }); };

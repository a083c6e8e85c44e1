/*
 * pu.js - the application's client script, loaded by the page shell after jQuery, Bootstrap,
 * AdminLTE, select2 and moment. It holds the `pU` object the pages call and the small global
 * helpers ($$, $$$, filter, format, ...) that the pages' inline scripts use.
 *
 * Page loading: pU.load_atag_url (the menu's entries, links inside a window) fetches the page
 * with _noUI=1 into a new window (an "MDI" cell: a box at the top of the shell's content area);
 * a link in the content outside any window replaces the content (pU.geturl). A reply that is a
 * whole HTML document (printers) is shown in an iframe.
 *
 * Forms are sent by pU.ajaxAform with their rpMode: 4/5 (save) put the reply - the alert divs
 * and `<reply status=.. msg=.. error=..>` the server writes - into the form's response target;
 * 1 puts the html rows into the form's target; 0 replaces the page that holds the form.
 *
 * Pickers: an input with class PopupControl and popupclass="customerpicker" (or any picker
 * name below) opens that picker's popup over its picker page (Cust_PopJS.jsp, ...); choosing a
 * row sets the input's value (added to a comma list for multiselect="1"), fills the
 * .popupdisplay text, fires change, popupcallback(input,tr) and onchangecallback.
 *
 * Offline work (pU.partlyworkoffline): pages and picker lists are kept in pU.db (IndexedDB through
 * the Dexie stand-in res/js/dexie.js) while online; a save sent while offline is kept there and
 * sent once the connection returns.
 */
var pU = window.pU || {};

(function ($) {
	'use strict';

	// ---- data members the shell sets (defaults) ----
	pU.ps = pU.ps || {};
	pU.ajaxtimeout = 2 * 60 * 1000;
	pU.ajaxtimeoutfileupload = 5 * 60 * 1000;
	pU.ajaxgettimeout = 45 * 1000;
	pU.bid = ''; pU.userlang = ''; pU.os = ''; pU.bname = ''; pU.bversion = 0;
	pU.usingAppClient = false; pU.AppClientMobile = false; pU.AppClientDesktop = false;
	pU.NotificationAllowed = false; pU.intcheck = {}; pU.staticurlsuffixe = ''; pU.debugmode = false;
	pU.canunload = false; pU.loadedfromoffline = false; pU.partlyworkoffline = false;
	pU.serverpingresponse = ''; pU.db = null; pU.geolocation_debug = false; pU.geo_enableHighAccuracy = false;
	pU.doautolaodedmodule = false;
	pU.isbhtml = false;
	pU.isTouchMobileDevice = ('ontouchstart' in window) || (navigator.maxTouchPoints > 0);
	pU.viewPort = { width: window.innerWidth, height: window.innerHeight };
	pU.loadingHTML = '<div class="pu-loading text-center"><i class="fa fa-spinner fa-spin fa-2x"></i></div>';
	pU.moment = window.moment;

	// ---- offline cache (a user set to work partly offline; the shell opens pU.db over IndexedDB
	// and fills these lists): pages and picker lists are cached while online; a form of
	// offlinepostdeferable sent while offline is kept in offlinerequests and sent once online.
	pU.offlinepages = []; pU.offlinepostdeferable = []; pU.offlinepostpagedata = []; pU.indexdb_sync = [];
	function pathOf(url) { var a = document.createElement('a'); a.href = url; return a.pathname; }
	function cacheKey(url) { var a = document.createElement('a'); a.href = url; return a.pathname + a.search; }
	function pageName(url) { return pathOf(url).replace(/^.*\//, '').replace(/\.(jsp|cachehtml|cachexml)$/, ''); }
	function inList(list, url) {
		var n = pageName(url);
		return $.grep(list, function (u) { return pageName(u) === n; }).length > 0;
	}
	// Runs fn(db) once the shell has opened pU.db (it opens it two seconds after the page loads).
	function withDb(fn, tries) {
		if (pU.db) { return fn(pU.db); }
		if ((tries || 0) < 20) { setTimeout(function () { withDb(fn, (tries || 0) + 1); }, 1000); }
	}
	pU.fetchtocache = function (url, key) {
		withDb(function (db) {
			$.ajax({ url: url, type: 'GET', dataType: 'text', timeout: pU.ajaxgettimeout }).done(function (data) {
				db.caches.put({ reqUrl: key || cacheKey(url), data: data, time: Date.now() });
			});
		});
	};
	pU.pingtocache = function (url) { pU.fetchtocache(url); };
	// The picker lists the pickers read offline: each entry's rows (JSON) replace its store's rows.
	pU.syncindexdb = function () {
		withDb(function (db) {
			$.each(pU.indexdb_sync, function (i, s) {
				$.ajax({ url: s.url, type: 'GET', dataType: 'json', timeout: pU.ajaxgettimeout }).done(function (rows) {
					db[s.storename].clear().then(function () { return db[s.storename].bulkPut(rows); });
				});
			});
		});
	};
	// The home page, encrypted with the user's key and session, kept under its name.
	pU.homecotenttocache_encypt = function (name, key, token) {
		withDb(function (db) {
			$.ajax({ url: 'home.jsp?_forofflinecache=1', type: 'GET', dataType: 'text', timeout: pU.ajaxgettimeout }).done(function (html) {
				var data = window.CryptoJS ? window.CryptoJS.AES.encrypt(html, key + token).toString() : '';
				if (data) { db.caches.put({ reqUrl: name, data: data, time: Date.now() }); }
			});
		});
	};
	// Drops the cached entries whose URL holds one of the given marks (an older version's).
	pU.cleanentrycache = function (marks) {
		withDb(function (db) {
			db.caches.toArray().then(function (rows) {
				$.each(rows, function (i, r) {
					$.each(marks || [], function (j, m) { if (String(r.reqUrl).indexOf(m) >= 0) { db.caches.delete(r.reqUrl); } });
				});
			});
		});
	};
	// Keeps a form's post, with its offline id, for later; a fresh LastUpdate lets the form make the next entry.
	// A multipart post (FormData) is kept as its [name, value] pairs, its files as they are where the store can hold them.
	function queueOffline(f, url, data, target) {
		// the page keeps the offline id in its OF_ID column, an INT
		var id = Date.now() % 2000000000, row = { offlineid: id, url: url, time: Date.now() }, note = '';
		if (typeof data === 'string') { row.data = data + '&offlineid=' + id; } else {
			row.data = [];
			data.forEach(function (v, k) { row.data.push([k, v]); });
			row.data.push(['offlineid', String(id)]);
		}
		return pU.db.offlinerequests.put(row).catch(function (e) {
			if (typeof data === 'string') { throw e; }
			row.data = $.grep(row.data, function (p) { return !(p[1] instanceof Blob); });
			note = ' The chosen file could not be kept with it.';
			return pU.db.offlinerequests.put(row);
		}).then(function () {
			pU.setHtml(target, alertHtml('info', 'You are offline: the entry is kept and will be sent when the connection returns.' + note));
			if (!f.hasClass('noformreset')) { f[0].reset(); }
			f.find('[name="LastUpdate"]').val((Date.now() / 1000).toFixed(3));
			// the page clears itself as after a save
			$.each(['resetHandler', 'onpostformreset'], function (i, n) { var h = fnByPath(attr(f, n)); if (h) { h.call(f[0], f[0], $()); } });
		});
	}
	// Sends the kept posts, oldest first, each once; a session that has ended keeps them.
	var queueRunning = false;
	pU.offlinequeexec = function () {
		if (queueRunning || !pU.db || navigator.onLine === false) { return; }
		queueRunning = true;
		pU.db.offlinerequests.toArray().then(function (rows) {
			rows.sort(function (a, b) { return a.time - b.time; });
			(function next(i) {
				if (i >= rows.length) { queueRunning = false; return; }
				var data = rows[i].data, fd = typeof data === 'string' ? null : new FormData();
				if (fd) { $.each(data, function (j, p) { fd.append(p[0], p[1]); }); }
				$.ajax({ url: rows[i].url, type: 'POST', data: fd || data, processData: !fd, contentType: fd ? false : undefined, dataType: 'html', timeout: pU.ajaxtimeout }).done(function (html) {
					var box = $('<div></div>').html(html), reply = box.find('reply').last();
					if (parseInt(reply.attr('status'), 10) === -1) { queueRunning = false; pU.showScreenLoginLock(); return; }
					pU.db.offlinerequests.delete(rows[i].offlineid).then(function () {
						// the reply shown as a save's reply is shown (its alert, its message's links, its scripts run), over the page
						var a = floatAlert(html);
						pU.handleFormResponseCode(5, null, a);
						a.find('.alert').first().children('.close').after('Offline entry sent: ');
						next(i + 1);
					});
				}).fail(function () { queueRunning = false; });
			}(0));
		}, function () { queueRunning = false; });
	};
	// A picker list asked for offline: the cached rows, else the rows of its synced store.
	function offlineRows(f, url, rpMode, target) {
		var key = '/' + pageName(url) + (rpMode === 2 ? '.cachexml' : '.cachehtml');
		return pU.db.caches.get(key).then(function (hit) {
			if (hit) { pU.setHtml(target, hit.data); return; }
			var sync = $.grep(pU.indexdb_sync, function (s) { return pageName(s.url) === pageName(url) + '_offline'; })[0];
			if (!sync || !OFFLINE_ROWS[sync.storename]) { pU.setHtml(target, alertHtml('warning', 'Not available offline')); return; }
			return pU.db[sync.storename].toArray().then(function (rows) {
				var words = $.trim(f.find('input[type=text],input[type=search],input:not([type])').map(function () { return this.value; }).get().join(' ')).toLowerCase().split(/\s+/);
				rows = $.grep(rows, function (r) {
					var text = $.map(r, function (v) { return [v]; }).join(' ').toLowerCase();
					return $.grep(words, function (w) { return w && text.indexOf(w) < 0; }).length === 0;
				});
				pU.setHtml(target, OFFLINE_ROWS[sync.storename](rows));
			});
		});
	}
	function esc(v) { return $('<div>').text(v == null ? '' : v).html(); }
	function offlineTable(cls, heads, rows, rowHtml) {
		return '<div class="scrolldiv table-responsive"><table class="' + cls + ' advtablesorter table table-condensed table-striped table-hover"><thead><tr>'
			+ $.map(heads, function (h) { return '<th' + (h ? '' : ' class="hide"') + '>' + esc(h) + '</th>'; }).join('') + '</tr></thead><tbody>'
			+ $.map(rows, rowHtml).join('') + '</tbody></table></div>';
	}
	function offlineTr(attrs, cells, shown, cellAttrs) {
		return '<tr onclick="jQuery(this).closest(\'.pu-picker\').data(\'pu-picker\').setSelectedValue_Hide(this)" ' + attrs + '>'
			+ $.map(cells, function (c, i) { return '<td' + (shown[i] ? '' : ' class="hide"') + ((cellAttrs || {})[i] || '') + '>' + esc(c) + '</td>'; }).join('') + '</tr>';
	}
	// The rows of the synced stores laid out as their picker pages lay them out.
	var OFFLINE_ROWS = {
		customers: function (rows) {
			return offlineTable('customerpoptable', ['ID', 'Name', 'Company', 'Mobile', '', '', '', '', '', '', '', ''], rows, function (r) {
				return offlineTr('class="link R_' + esc(r.i) + '"', [r.i, r.n, r.c, r.m, '', '', '', r.a, r.sd, '0', r.ia, r.pp], [1, 1, 1, 1]);
			});
		},
		salesitems: function (rows) {
			return offlineTable('invoiceitempoptable', ['Name', 'Price', '', 'ID', 'Units In Stock', 'Warehouse', '', '', '', '', '', '', '', ''], rows, function (r) {
				var t = String(r.i).split('_');
				return offlineTr('class="link R_' + esc(r.i) + ' ' + esc(r.bv) + '" barcodevaried="' + esc(r.bv) + '" ssid="R_' + esc(r.i) + '" cid="' + esc(r.cid) + '"'
					+ (r.b ? ' barcode="R_' + esc(t[0] + '_' + r.b) + '"' : ''),
					[r.n, $('<div>').html(r.p).text(), t[0] === '1' ? 'Stock' : 'Service', t[1], r.u, r.wh, r.t, r.m, r.s, r.ps, r.d, r.c, r.b, r.pv],
					[1, 1, 0, 1, 1, 1], { 2: ' type="' + esc(t[0]) + '"' });
			});
		}
	};
	pU.updateOnlineStatus = function (online) { $('body').toggleClass('pu-offline', online === false); };

	// ---- small utilities ----
	function fnByPath(path) {
		if (typeof path === 'function') { return path; }
		if (!path) { return null; }
		var o = window, parts = String(path).replace(/\(\s*\)\s*;?\s*$/, '').split('.');
		for (var i = 0; i < parts.length; i++) {
			if (o == null) { return null; }
			o = o[parts[i]];
		}
		return typeof o === 'function' ? o : null;
	}

	function decodeMsg(s) {
		if (!s) { return ''; }
		try { return decodeURIComponent(s); } catch (e) { return unescape(s); }
	}

	function addParam(url, params) {
		if (!params) { return url; }
		var hash = '', i = url.indexOf('#');
		if (i >= 0) { hash = url.substring(i); url = url.substring(0, i); }
		return url + (url.indexOf('?') >= 0 ? '&' : '?') + params + hash;
	}

	pU.addUItoURL = function (url) {
		return /[?&]_noUI=/.test(url) ? url : addParam(url, '_noUI=1');
	};

	pU.hashCode = function (s) {
		var h = 0;
		s = String(s);
		for (var i = 0; i < s.length; i++) { h = (h * 31 + s.charCodeAt(i)) | 0; }
		return h;
	};

	function pad(n, l) { n = String(n); while (n.length < (l || 2)) { n = '0' + n; } return n; }

	pU.gettoday_int = function () {
		var d = new Date();
		return d.getFullYear() * 10000 + (d.getMonth() + 1) * 100 + d.getDate();
	};
	pU.gettime_int = function () {
		var d = new Date();
		return d.getHours() * 100 + d.getMinutes();
	};
	pU.getcurrenttimeformarted = function () {
		if (window.moment) { return window.moment().format('YYYY-MM-DD hh:mm A'); }
		var d = new Date();
		return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()) + ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes());
	};

	pU.numberword = {
		ones: ['', 'One', 'Two', 'Three', 'Four', 'Five', 'Six', 'Seven', 'Eight', 'Nine', 'Ten', 'Eleven', 'Twelve',
			'Thirteen', 'Fourteen', 'Fifteen', 'Sixteen', 'Seventeen', 'Eighteen', 'Nineteen'],
		tens: ['', '', 'Twenty', 'Thirty', 'Forty', 'Fifty', 'Sixty', 'Seventy', 'Eighty', 'Ninety'],
		scales: ['', ' Thousand', ' Million', ' Billion', ' Trillion'],
		hundreds: function (n) {
			var w = [];
			if (n >= 100) { w.push(this.ones[Math.floor(n / 100)] + ' Hundred'); n = n % 100; }
			if (n >= 20) { w.push(this.tens[Math.floor(n / 10)] + (n % 10 ? '-' + this.ones[n % 10] : '')); }
			else if (n > 0) { w.push(this.ones[n]); }
			return w.join(' and ');
		},
		toword: function (num) {
			num = Math.abs(filter(num));
			var whole = Math.floor(num), cents = Math.round((num - whole) * 100), parts = [], i = 0;
			if (whole === 0) { parts.push('Zero'); }
			while (whole > 0 && i < this.scales.length) {
				var chunk = whole % 1000;
				if (chunk) { parts.unshift(this.hundreds(chunk) + this.scales[i]); }
				whole = Math.floor(whole / 1000); i++;
			}
			return parts.join(' ') + (cents ? ' and ' + cents + '/100' : '');
		}
	};

	pU.playtone = function (tone) {
		var C = window.AudioContext || window.webkitAudioContext;
		if (!C) { return; }
		try {
			var ctx = new C(), o = ctx.createOscillator(), g = ctx.createGain();
			o.frequency.value = 440 + 110 * (parseInt(tone, 10) || 0);
			o.connect(g); g.connect(ctx.destination);
			g.gain.value = 0.2; o.start(); o.stop(ctx.currentTime + 0.4);
		} catch (e) { }
	};

	// ---- messages ----
	function alertHtml(kind, msg) {
		return '<div class="alert alert-' + kind + ' alert-dismissible"><button aria-hidden="true" data-dismiss="alert" class="close" type="button">'
			+ '<i class="fa fa-times"></i></button>' + msg + '</div>';
	}

	// Shows html over the page for a while (its scripts run); returns what holds it.
	function floatAlert(html) {
		var box = $('#pu-alerts');
		if (!box.length) { box = $('<div id="pu-alerts"></div>').appendTo('body'); }
		var a = $('<div></div>').appendTo(box).html(html);
		setTimeout(function () { a.fadeOut(400, function () { a.remove(); }); }, 8000);
		return a;
	}
	pU.showErrorAlert = function (msg) { floatAlert(alertHtml('danger', '<i class="icon fa fa-warning"></i> ' + $('<div>').text(msg || '').html())); };

	pU.showScreenLoginLock = function () {
		var lock = $('#lockscreen');
		if (lock.length) { lock.show().removeClass('hide'); return; }
		if ($('#pu-loginlock').length) { return; }
		$('<div id="pu-loginlock" class="pu-overlay"><div class="login-box-body text-center">'
			+ '<p class="login-box-msg">Login Session Expired</p>'
			+ '<a class="btn btn-primary" href="login.jsp">Sign-In</a></div></div>').appendTo('body');
		pU.canunload = true;
	};

	// ---- where pages go ----
	pU.contentArea = function () {
		var c = $('#maincontent');
		if (!c.length) { c = $('.content-wrapper section.content, .content-wrapper .content').first(); }
		if (!c.length) { c = $('.content-wrapper').first(); }
		return c;
	};

	function containerOf(el) {
		var c = $(el).closest('.pu-page, .pu-gadget-body, .mdicell-body');
		return c.length ? c : pU.contentArea();
	}

	function toTarget(t) {
		if (!t) { return $(); }
		if (typeof t === 'string') { return /^[#.\[]/.test(t) ? $(t) : $(document.getElementById(t)); }
		return $(t);
	}

	// Puts html into a target: a whole document goes into an iframe, a fragment gets the pU.ps
	// namespaces its scripts use, then its widgets are set up.
	pU.setHtml = function ($t, html) {
		$t = $(($t && $t.jquery) ? $t : toTarget($t));
		html = html == null ? '' : String(html);
		if (/^\s*(<!doctype|<html)/i.test(html)) {
			var fr = $('<iframe class="pu-docframe" frameborder="0"></iframe>');
			$t.empty().append(fr);
			var d = fr[0].contentWindow.document;
			d.open(); d.write(html); d.close();
			fr.on('load', function () { try { fr.height($(fr[0].contentWindow.document).height() + 20); } catch (e) { } });
			setTimeout(function () { fr.trigger('load'); }, 300);
			return $t;
		}
		var re = /pU\.ps\.([A-Za-z_$][\w$]*)/g, m;
		while ((m = re.exec(html)) !== null) {
			if (!pU.ps[m[1]]) { pU.ps[m[1]] = {}; }
		}
		$t.html(html);
		pU.init_form_url($t);
		return $t;
	};

	function ajaxGet(url, done, fail) {
		return $.ajax({ url: url, type: 'GET', dataType: 'html', timeout: pU.ajaxgettimeout })
			.done(done)
			.fail(function (x, s, e) {
				// offline: the copy kept by fetchtocache, if any
				if (!x.status && pU.db) {
					pU.db.caches.get(cacheKey(url.replace(/[?&]hookid=[^&#]*/, ''))).then(function (hit) {
						if (hit) { done(hit.data); } else { if (fail) { fail(x, s, e); } pU.showErrorAlert('Not available offline'); }
					});
					return;
				}
				if (fail) { fail(x, s, e); }
				pU.showErrorAlert('Error Occured Accessing The Server' + (x && x.status ? ' (' + x.status + ')' : ''));
			});
	}

	// Loads a page (with _noUI=1) into an element, or into the shell's content area.
	pU.geturl = function (url, target, title) {
		var $t;
		if (target) {
			$t = toTarget(target);
		} else {
			var area = pU.contentArea();
			if (!area.length) { window.location.href = url; return null; }
			$t = $('<div class="pu-page mdicell-body"></div>');
			area.empty().append($t);
			if (title) { $('.content-header h1').first().text(title); }
		}
		if ($t.is('.pu-page, .pu-gadget-body, .mdicell-body')) { $t.attr('data-url', url); }
		$t.html(pU.loadingHTML);
		return ajaxGet(pU.addUItoURL(url), function (data) {
			pU.setHtml($t, data);
			pU.handleFormResponseCode(0, null, $t);
		}, function () { $t.empty(); });
	};
	pU.geturldata = function (url, target) { return pU.geturl(url, target); };

	// Reloads the page/gadget that holds an element with another URL of it.
	pU.getData = function (el, url) {
		return pU.geturl(url, containerOf(el));
	};
	pU.loadcustomurl = pU.getData;

	// ---- page windows (MDI cells) at the top of the content area, newest first ----
	pU.mdicount = 0;
	pU.openMDI = function (title) {
		var host = $('#pu-mdihost');
		if (!host.length) {
			host = $('<div id="pu-mdihost"></div>');
			var area = pU.contentArea();
			if (area.length) { area.prepend(host); } else { host.appendTo('body'); }
		}
		var id = 'pumdi_' + (++pU.mdicount);
		var cell = $('<div class="mdicell box box-primary" id="' + id + '">'
			+ '<div class="box-header with-border"><h3 class="box-title"></h3><div class="box-tools pull-right">'
			+ '<button type="button" class="btn btn-box-tool" data-mdi="max" title="Maximise"><i class="fa fa-expand"></i></button>'
			+ '<button type="button" class="btn btn-box-tool" data-mdi="close" title="Close"><i class="fa fa-times"></i></button>'
			+ '</div></div><div class="box-body mdicell-body"></div></div>');
		cell.find('.box-title').text(title || '');
		host.prepend(cell);
		if (cell[0].scrollIntoView) { cell[0].scrollIntoView(); }
		return cell;
	};
	pU.removeMDI = function (el) {
		$(el).closest('.mdicell').remove();
		if (!$('#pu-mdihost .mdicell').length) { $('#pu-mdihost').remove(); }
	};
	pU.toggleMaximiseMDI = function (el) {
		var c = $(el).closest('.mdicell');
		(c.length ? c : $(el)).toggleClass('pu-maximised');
	};

	// Opens a URL in a window over the content; hookid tells the page which window holds it.
	pU.load_atag_url = function (url, title) {
		var cell = pU.openMDI(title), body = cell.find('.mdicell-body');
		pU.geturl(addParam(url, 'hookid=' + cell.attr('id')), body);
		return cell;
	};
	pU.load_atag_ = function (a) { return pU.load_atag_url($(a).attr('href'), $(a).attr('title') || $(a).text()); };
	pU.load_pop_url = function (url, title) { return pU.load_atag_url(url, title); };

	// Printer template filled on the client: the template page defines putContent(pc).
	pU.loadPrintPopManual = function (frameid, title, url, pc) {
		var cell = pU.openMDI(title);
		var fr = $('<iframe class="pu-docframe" frameborder="0"></iframe>').attr('id', frameid).attr('src', addParam(url, 'hookid=' + cell.attr('id')));
		fr.on('load', function () {
			try {
				var w = fr[0].contentWindow;
				if (typeof w.putContent === 'function') { w.putContent(pc); }
				fr.height($(w.document).height() + 20);
			} catch (e) { console_log(e); }
		});
		cell.find('.mdicell-body').append(fr);
		return cell;
	};

	// ---- dashboard ----
	pU.addDashGadget = function (width, icon, url, title, opts) {
		var area = $('#pu-dashboard');
		if (!area.length) { area = $('<div id="pu-dashboard" class="row"></div>').appendTo(pU.contentArea()); }
		var w = Math.min(12, Math.max(1, parseInt(width, 10) || 1) * 6);
		var g = $('<div class="col-md-' + w + '"><div class="box box-default pu-gadget"><div class="box-header with-border">'
			+ '<h3 class="box-title"><i></i> <span></span></h3><div class="box-tools pull-right">'
			+ '<button type="button" class="btn btn-box-tool" data-widget="collapse"><i class="fa fa-minus"></i></button></div></div>'
			+ '<div class="box-body pu-gadget-body"></div></div></div>');
		g.find('.box-title i').attr('class', icon || 'fa fa-table');
		g.find('.box-title span').html(title || '');
		if (opts && opts.printable === false) { g.find('.pu-gadget').addClass('noprint'); }
		area.append(g);
		pU.geturl(url, g.find('.pu-gadget-body'));
		return g;
	};

	// ---- AJAX helpers ----
	pU.ajax = function (opts) {
		opts = $.extend({ type: 'GET', timeout: pU.ajaxtimeout }, opts);
		if (opts.rpMode != null && !/[?&]rpMode=/.test(opts.url)) { opts.url = addParam(opts.url, 'rpMode=' + opts.rpMode); }
		delete opts.rpMode;
		return $.ajax(opts).fail(function (x) {
			if (!opts.error) { pU.showErrorAlert('Error Occured Accessing The Server' + (x.status ? ' (' + x.status + ')' : '')); }
		});
	};

	pU.AjaxData = function (url, data, success, error) {
		return $.ajax({ url: url, type: 'POST', data: data, dataType: 'html', timeout: pU.ajaxtimeout })
			.done(function (d) { if (success) { success(d); } })
			.fail(function (x, s, e) {
				pU.showErrorAlert('Error Occured Accessing The Server' + (x.status ? ' (' + x.status + ')' : ''));
				if (error) { error(e); }
			});
	};

	// XML from a page (rpMode 2) turned into html by an XSL file of res/xslt/.
	pU.getXML = function (target, url, xsl, callback) {
		if (!/[?&]rpMode=/.test(url)) { url = addParam(url, 'rpMode=2'); }
		var xslUrl = /\//.test(xsl) ? xsl : 'res/xslt/' + xsl;
		$.when($.ajax({ url: url, dataType: 'xml', timeout: pU.ajaxgettimeout }),
			$.ajax({ url: xslUrl, dataType: 'xml', cache: true }))
			.done(function (x, s) {
				try {
					var p = new XSLTProcessor();
					p.importStylesheet(s[0]);
					var frag = p.transformToFragment(x[0], document);
					$(target).append(frag);
					pU.init_form_url($(target));
				} catch (e) { console_log(e); }
				if (callback) { callback(); }
			})
			.fail(function () { pU.showErrorAlert('Error Occured Accessing The Server'); });
	};

	// ---- forms ----
	function attr(f, n) { var v = f.attr(n); return v == null ? f.attr(n.toLowerCase()) : v; }

	function pageUrlOf(el) {
		var c = $(el).closest('[data-url]');
		return c.length ? c.attr('data-url') : window.location.pathname + window.location.search;
	}

	// Response target of a save: the page's <scriptname>responsetarget, else a .responsetarget
	// near the form, else a new one put before the form.
	function responseTargetOf(f) {
		var sel = attr(f, 'responsetarget');
		if (sel) { return toTarget(sel); }
		var id = f.attr('id') || '', m = id.match(/^(.*?)(regeditform|editid|editfiled|form\d*)$/);
		if (m && m[1] && document.getElementById(m[1] + 'responsetarget')) { return $(document.getElementById(m[1] + 'responsetarget')); }
		var t = f.find('.responsetarget').first();
		if (!t.length) { t = f.prevAll('.responsetarget').first(); }
		if (!t.length) { t = containerOf(f).find('.responsetarget').not(f.find('.responsetarget')).first(); }
		if (!t.length) { t = $('<div class="responsetarget"></div>').attr('id', m && m[1] ? m[1] + 'responsetarget' : null).insertBefore(f); }
		return t;
	}

	function targetOf(f, rpMode) {
		var t = attr(f, 'target');
		if (t && t.charAt(0) === '#' && $(t).length) { return $(t); } // a target the page never wrote: the reply goes where a form's reply goes
		var tc = attr(f, 'targetcontainer');
		if (tc && tc !== '1' && tc !== 'true') { return toTarget(tc); }
		if (tc) { return containerOf(f); }
		if (rpMode === 4 || rpMode === 5) { return responseTargetOf(f); }
		if (rpMode === 1 || rpMode === 2 || rpMode === 3) {
			var id = f.attr('id') || '', m = id.match(/^(.*?)(form\d*|regeditform)$/);
			var dt = m && m[1] ? $(document.getElementById(m[1] + 'datatarget')) : $();
			if (!dt.length) { dt = f.nextAll('.datatarget').first(); }
			if (!dt.length) { dt = $('<div class="datatarget"></div>').insertAfter(f); }
			return dt;
		}
		return containerOf(f);
	}

	// The plain textareas (a page's name: the field's name) that their pages read as an editor's HTML, URL-decoded:
	// the merged mail's body (its merge fields are typed in at the caret) and an achievement's comment.
	pU.urlencodedtextareas = { User_Mail_Merged: 'body', Achievement_ViewDetails: 'Comment' };

	// Sends a form by AJAX to its action (or the page it came from) with its rpMode and shows
	// the reply.
	pU.ajaxAform = function (form, extra, url) {
		var f = $(form).first();
		if (!f.length) { return false; }
		url = url || f.attr('action') || pageUrlOf(f);
		// the rich-text fields (their editors keep the textareas' HTML) and the page's plain textarea of pU.urlencodedtextareas
		// go URL-encoded: the server URL-decodes them (sanitizeRichHtml)
		var rich = f.find('textarea.htmleditable').add(f.find('textarea').filter(function () { return this.name === pU.urlencodedtextareas[pageName(url)]; }));
		var richNames = rich.map(function () { return this.name; }).get();
		var validator = fnByPath(attr(f, 'validator'));
		if (validator && validator.call(f[0], f[0]) === false) { return false; }
		var rpModeInput = f.find('[name="rpMode"]');
		var rpMode = parseInt(rpModeInput.length ? rpModeInput.val() : attr(f, 'rpMode'), 10) || 0;
		var method = (f.attr('method') || 'post').toUpperCase();
		var target = targetOf(f, rpMode);
		var params = (rpModeInput.length ? '' : 'rpMode=' + rpMode + '&') + '_noUI=1' + (extra ? '&' + extra : '');
		var opts = { url: url, type: method, dataType: 'html', timeout: pU.ajaxtimeout };
		if (method === 'POST' && /multipart/i.test(f.attr('enctype') || '')) {
			var fd = new FormData(f[0]);
			$.each(params.split('&'), function (i, kv) { var p = kv.split('='); fd.append(decodeURIComponent(p[0]), decodeURIComponent(p[1] || '')); });
			rich.each(function () { if (this.name && !this.disabled) { fd.set(this.name, encodeURIComponent(this.value)); } });
			opts.data = fd; opts.processData = false; opts.contentType = false; opts.timeout = pU.ajaxtimeoutfileupload;
		} else {
			var data = $.param($.map(f.serializeArray(), function (p) { return $.inArray(p.name, richNames) < 0 ? p : { name: p.name, value: encodeURIComponent(p.value) }; }));
			opts.data = data ? data + '&' + params : params;
		}
		// offline: a save of a page that may wait is kept, a picker list is read from the cache
		var offline = pU.partlyworkoffline && pU.db
			? ((rpMode === 4 || rpMode === 5) && inList(pU.offlinepostdeferable, url) ? function () { return queueOffline(f, url, opts.data, target); }
				: (rpMode === 1 || rpMode === 2) && typeof opts.data === 'string' && inList(pU.offlinepostpagedata, url) ? function () { return offlineRows(f, url, rpMode, target); } : null)
			: null;
		if (offline && navigator.onLine === false) { return offline(); }
		if (rpMode !== 4 && rpMode !== 5) { target.html(pU.loadingHTML); }
		var buttons = f.find('[type=submit]').prop('disabled', true);
		f.attr('ajaxrunning', '1');
		return $.ajax(opts).done(function (html) {
			var page = rpMode === 0 && target.is('.pu-page, .mdicell-body');
			if (page) { target.attr('data-url', url); }
			pU.setHtml(target, html);
			pU.handleFormResponseCode(rpMode, f, target);
			// the search form's callback (a page's drawchart) runs once its rows are shown
			var cb = fnByPath(attr(f, 'callback'));
			if (cb && rpMode !== 4 && rpMode !== 5) { try { cb.call(f[0], f[0], target); } catch (e) { console_log(e); } }
		}).fail(function (x) {
			if (offline && !x.status) { offline(); return; }
			if (rpMode !== 4 && rpMode !== 5) { target.empty(); }
			pU.showErrorAlert('Error Occured Accessing The Server' + (x.status ? ' (' + x.status + ')' : ''));
		}).always(function () {
			buttons.prop('disabled', false);
			f.attr('ajaxrunning', '0');
		});
	};

	// Acts on the <reply> a save put into target: session lock, message, form reset, handlers.
	pU.handleFormResponseCode = function (rpMode, form, target) {
		target = $(target);
		var reply = target.find('reply').last();
		if (!reply.length) { return 0; }
		var status = parseInt(reply.attr('status'), 10);
		if (isNaN(status)) { status = reply.attr('error') ? 0 : 1; }
		if (status === -1) { pU.showScreenLoginLock(); }
		if (!target.find('.alert').length) {
			var msg = decodeMsg(reply.attr('error')) || decodeMsg(reply.attr('msg'));
			if (msg) { reply.before(alertHtml(status === 1 ? 'success' : 'warning', msg)); }
		}
		if (form && form.length) {
			if (reply.attr('lastupdate')) { form.find('[name="LastUpdate"]').val(reply.attr('lastupdate')); }
			if (status === 1) {
				if (rpMode === 4 && !form.hasClass('noformreset')) { form[0].reset(); }
				var rh = fnByPath(attr(form, 'resetHandler'));
				if (rh) { rh.call(form[0], form[0], reply); }
				var pr = fnByPath(attr(form, 'onpostformreset'));
				if (pr) { pr.call(form[0], form[0], reply); }
			}
		}
		return status;
	};

	// Next page of a paged list: the form that filled the list is sent again from startRow.
	pU.submitpagenatedform2 = function (a, rowLimit, startRow, total) {
		var extra = 'startRow=' + startRow + '&TotalRecords=' + total;
		var el = $(a).parent();
		while (el.length && !el.is('body')) {
			var id = el.attr('id');
			if (id) {
				var f = $('form').filter(function () { return $(this).attr('target') === '#' + id; });
				if (f.length) { return pU.ajaxAform(f.first(), extra); }
			}
			el = el.parent();
		}
		var c = containerOf(a), f2 = c.find('form.datasearchform').first();
		if (f2.length) { return pU.ajaxAform(f2, extra); }
		return pU.geturl(addParam(pageUrlOf(a), extra), c);
	};

	// ---- table sort and filter for table.advtablesorter ----
	function sortValue(text, st) {
		if (st === '1' || st === '2') { return filter(text); }
		if (st === '3') { var t = Date.parse(text); return isNaN(t) ? 0 : t; }
		return String(text).toLowerCase();
	}

	pU.tablesorter_fn = function (scope) {
		$(scope || document).find('table.advtablesorter').each(function () {
			var table = $(this);
			if (table.data('pu-sorter')) { return; }
			table.data('pu-sorter', 1);
			var head = table.children('thead').children('tr').first();
			if (!head.length) { return; }
			var frow = $('<tr class="pu-filterrow hideonprint"></tr>');
			head.children().each(function () {
				var th = $(this), cell = $('<th></th>').attr('class', th.attr('class') || '');
				cell.append('<input type="text" class="filter form-control input-sm" />');
				frow.append(cell);
			});
			head.after(frow);
			// the rows shown carry class trshown (the labels of /Prod_BarcodePrint are made of them)
			table.children('tbody').children('tr').addClass('trshown');
			frow.on('keyup change', 'input.filter', function () {
				var vals = frow.find('input.filter').map(function () { return this.value.toLowerCase(); }).get();
				table.children('tbody').children('tr').each(function () {
					var tds = $(this).children(), show = true;
					for (var i = 0; i < vals.length && show; i++) {
						if (vals[i] && tds.eq(i).text().toLowerCase().indexOf(vals[i]) < 0) { show = false; }
					}
					$(this).toggle(show).toggleClass('trshown', show);
				});
			});
			head.children().css('cursor', 'pointer').on('click', function () {
				var th = $(this), idx = th.index(), st = th.attr('st') || '0', asc = !th.data('pu-asc');
				th.data('pu-asc', asc);
				var body = table.children('tbody'), rows = body.children('tr').get();
				rows.sort(function (x, y) {
					var a = sortValue($(x).children().eq(idx).text(), st), b = sortValue($(y).children().eq(idx).text(), st);
					return (a < b ? -1 : a > b ? 1 : 0) * (asc ? 1 : -1);
				});
				body.append(rows);
			});
		});
	};

	// Sets up what a loaded fragment holds: sortable tables, select2, auto-submitted searches.
	pU.init_form_url = function (scope) {
		scope = $(scope || document);
		pU.tablesorter_fn(scope);
		if ($.fn.select2) {
			scope.find('select.select2').each(function () { if (!$(this).data('select2')) { $(this).select2({ width: '100%' }); } });
		}
		// rich-text fields become HTML editors, shown also where the page wrote the textarea hidden
		if ($.fn.wysihtml5) {
			scope.find('textarea.htmleditable').each(function () { if (!$(this).data('wysihtml5')) { $(this).show().css('width', '100%').wysihtml5(); } });
			// the browser can't show its message at the hidden textarea of an empty required editor (it keeps the form from being sent): an alert says it
			scope.find('textarea.htmleditable').off('invalid.pu').on('invalid.pu', function () { pU.showErrorAlert(($.trim($(this).closest('.form-group').children('label').text()) || this.name) + ': ' + this.validationMessage); });
		}
		scope.find('form').each(function () {
			var f = $(this);
			if (!f.data('pu-autosubmitted') && f.find('input[name="autosubmit"]').filter(function () { return this.value === '1'; }).length) {
				f.data('pu-autosubmitted', 1);
				setTimeout(function () { f.submit(); }, 10);
			}
		});
	};

	// ---- pickers ----
	var PICKERS = {
		customerpicker: ['customerpop', 'Cust_PopJS.jsp', 0, 1],
		supplierpicker: ['supplierpop', 'Supp_PopJS.jsp', 0, 1],
		warehousepicker: ['warehousepop', 'Whou_PopJS.jsp', 0, 1],
		productpicker: ['productpop', 'Prod_PopJS.jsp', 0, 1],
		rawmaterialpicker: ['rawmaterialpop', 'RawM_PopJS.jsp', 0, 1],
		servicepicker: ['servicepop', 'Admin_ServPopJS.jsp', 0, 1],
		staffpicker: ['staffpop', 'Admin_StaffpopJS.jsp', 0, 3],
		userpicker: ['userpop', 'Admin_UserpopJS.jsp', 0, 3],
		bankaccountpicker: ['bankaccpop', 'Fin_BankAccPopJS.jsp', 0, 2],
		prodclasspicker: ['prodclasspop', 'Prod_ClaPopJS.jsp', 0, 1],
		accountpicker: ['accountpop', 'Account_PopJS.jsp', 0, 1],
		// no picker page for product categories is in the program
		prodcategorypicker: ['prodcategorypop', null, 0, 1]
	};

	function Picker(name, prefix, url, valueCol, textCol, callback) {
		this.name = name; this.prefix = prefix; this.url = url;
		this.valueCol = parseInt(valueCol, 10) || 0; this.textCol = parseInt(textCol, 10) || 0;
		this.callback = callback; this.loaded = false; this.current = $();
		this.dpDiv = $('<div class="modal fade pu-picker" tabindex="-1"><div class="modal-dialog modal-lg"><div class="modal-content">'
			+ '<div class="modal-header"><button type="button" class="close" data-dismiss="modal">&times;</button><h4 class="modal-title"></h4></div>'
			+ '<div class="modal-body"><div class="pu-popsearch"></div><div class="pu-popcontents"></div></div></div></div></div>');
		this.dpDiv.data('pu-picker', this).attr('id', prefix + '_dp').find('.pu-popcontents').attr('id', prefix + 'contents');
		this.dpDiv.find('.modal-title').text(name.replace(/picker$/, ''));
		var dp = this.dpDiv;
		if (document.body) { dp.appendTo(document.body); } else { $(function () { dp.appendTo(document.body); }); }
	}

	Picker.prototype.load = function () {
		var self = this, box = this.dpDiv.find('.pu-popsearch');
		this.loaded = true;
		if (!this.url) { box.html(alertHtml('warning', 'No picker page for ' + this.name)); return; }
		box.html(pU.loadingHTML);
		ajaxGet(pU.addUItoURL(this.url), function (html) {
			pU.setHtml(box, html);
			// the picker's search form (a picker page may hold a quick-create form before it)
			var f = box.find('form.popsearchform, form.datasearchform').first();
			if (!f.length) { f = box.find('form').first(); }
			if (!f.length) { return; }
			if (!f.attr('action')) { f.attr('action', self.url); }
			if (!attr(f, 'target')) { f.attr('target', '#' + self.prefix + 'contents'); }
			if (!attr(f, 'rpMode') && !f.find('[name="rpMode"]').length) { f.attr('rpMode', '1'); }
			if (!attr(f, 'noautopopsubmit')) { f.submit(); }
		});
	};

	Picker.prototype.show = function () {
		if (!this.loaded) { this.load(); }
		this.dpDiv.modal('show');
	};

	Picker.prototype.setCurrentinstance_Show = function (input) {
		this.current = $(input);
		this.show();
	};

	Picker.prototype.setSelectedValue_Hide = function (tr) {
		var cells = $(tr).children('td'), input = this.current;
		var value = $.trim(cells.eq(this.valueCol).text());
		if (input.length) {
			if (input.attr('multiselect') === '1' && input.val()) {
				var ids = input.val().split(',');
				if ($.inArray(value, ids) < 0) { ids.push(value); }
				input.val(ids.join(','));
			} else {
				input.val(value);
			}
			if (input.attr('setaltdata') !== '0') {
				var holder = input.closest('.contol-holder, .form-group');
				var alt = holder.find('.popupdisplay').first();
				if (!alt.length) { alt = $('<div class="popupdisplay"></div>').insertAfter(input.closest('.input-group').length ? input.closest('.input-group') : input); }
				if (alt.data('pu-initial') == null) { alt.data('pu-initial', alt.html()); }
				if (this.name === 'customerpicker') { alt.html(customerDisplay(cells)); } else {
					var words = cells.filter(function () { return !$(this).hasClass('hide') && $(this).index() !== 0; })
						.map(function () { return $.trim($(this).text()); }).get();
					alt.html('<span class="clear keyname"></span>').children().text(words.join(' : ') || $.trim(cells.eq(this.textCol).text()));
				}
			}
			input.trigger('change');
			var cb = fnByPath(input.attr('popupcallback'));
			if (cb) { cb(input[0], tr); }
			var occ = input.attr('onchangecallback');
			if (occ) { try { (new Function(occ)).call(input[0]); } catch (e) { console_log(e); } }
		}
		var pcb = fnByPath(this.callback);
		if (pcb) { pcb(input[0], tr); }
		this.dpDiv.modal('hide');
	};

	// A picked customer shown as appendCustomerPicker shows a chosen one, with the rates the invoice writers read
	// (span.SDiscount, IADiscount, PriceDiscountPercent, PointValue) from the row's hidden cells (Cust_PopJS).
	function customerDisplay(cells) {
		var t = function (i) { return esc($.trim(cells.eq(i).text())).replace(/'/g, '&#39;'); }, bal = cells.eq(5);
		return "<span class='clear'><span class='keyname'>" + t(1) + ' : ' + (cells.eq(2).hasClass('hide') ? '' : t(2)) + '</span> :::' + t(3)
			+ "<span class='clear'>" + t(7) + '</span>'
			+ (bal.hasClass('hide') ? '' : "<span class='clear'>Current Balance: <span class='" + (bal.hasClass('red') ? 'red' : 'green') + "'>" + t(5) + '</span></span>')
			+ "</span><span class='hide SDiscount' val='" + t(8) + "'></span><span class='hide IADiscount' val='" + t(10) + "'></span>"
			+ "<span class='hide PriceDiscountPercent' val='" + t(11) + "'></span>"
			+ ((window.UserPreferences || {}).PointAccuSystem === '1' ? "<span class='clear PointValue' val='" + t(9) + "'>Point Value(for discount): " + t(9) + '</span>' : '');
	}

	Picker.prototype.refresh = function () {
		var f = this.dpDiv.find('.pu-popsearch form').first();
		if (f.length) { f.submit(); } else { this.loaded = false; }
	};

	pU.createPopupPicker = function (name, prefix, url, valueCol, textCol, callback) {
		if (!pU[name]) { pU[name] = new Picker(name, prefix, url, valueCol, textCol, callback); }
		return pU[name];
	};

	function standardPicker(name) {
		var d = PICKERS[name];
		if (!d) { return pU[name] || null; }
		return pU.createPopupPicker(name, d[0], d[1], d[2], d[3], null);
	}
	pU.create_productpicker = function () { return standardPicker('productpicker'); };
	pU.create_rawmaterialpicker = function () { return standardPicker('rawmaterialpicker'); };
	pU.create_servicepicker = function () { return standardPicker('servicepicker'); };
	pU.create_accountpicker = function () { return standardPicker('accountpicker'); };
	pU.create_prodcategorypicker = function () { return standardPicker('prodcategorypicker'); };

	// A picker's list is fetched again after a new record of its kind was saved.
	pU.refreshPop = function (name) { if (pU[name] && pU[name].refresh) { pU[name].refresh(); } };

	// Makes an element open the picker its popupclass names when clicked.
	pU.attachPopupClass = function (el) { $(el).addClass('PopupControl'); };

	// Opens the file of a <dtag src=...> attachment link.
	pU.dodtagclick = function (el) { var s = $(el).attr('src'); if (s) { window.open(s, '_blank'); } };

	// ---- start-up (called by the shell on DOM ready) ----
	var started = false;
	pU.init = function () {
		pU.viewPort = { width: window.innerWidth, height: window.innerHeight };
		if (!started) {
			started = true;
			bindEvents();
		}
		pU.init_form_url(document);
		if (typeof pU.onreadyfunction === 'function') { pU.onreadyfunction(); }
	};

	function bindEvents() {
		$(window).on('resize', function () { pU.viewPort = { width: window.innerWidth, height: window.innerHeight }; });
		$(window).on('online offline', function (e) {
			pU.updateOnlineStatus(e.type === 'online');
			if (e.type === 'online') { pU.offlinequeexec(); }
		});

		$(document).on('submit', 'form', function (e) {
			var f = $(this);
			if (e.isDefaultPrevented() || f.hasClass('noformitevent') || f.attr('target') === '_blank') { return; }
			var ajaxForm = f.closest('.pu-page, .mdicell-body, .pu-gadget-body, .pu-picker, .content-wrapper').length
				|| attr(f, 'rpMode') != null || attr(f, 'targetcontainer') != null || /^#/.test(f.attr('target') || '');
			if (!ajaxForm) { return; }
			e.preventDefault();
			pU.ajaxAform(f);
		});

		$(document).on('click', 'a[href]', function (e) {
			var a = $(this), href = a.attr('href');
			if (e.isDefaultPrevented() || e.ctrlKey || e.metaKey || e.shiftKey || a.hasClass('noaclickevent') || a.attr('target')
				|| a.attr('data-toggle') || a.attr('download') || !href || /^(#|javascript:|mailto:|tel:)/i.test(href)) { return; }
			if (this.host && this.host !== window.location.host) { return; }
			var inMenu = a.closest('.main-sidebar, .sidebar-menu').length;
			var inWindow = a.closest('.mdicell, .pu-gadget, .pu-picker').length;
			if (!inMenu && !inWindow && !a.closest('.content-wrapper').length) { return; }
			e.preventDefault();
			var title = a.attr('title') || $.trim(a.text());
			if (inMenu || (!inWindow && !/[?&]_durl=1/.test(href))) {
				pU.geturl(href, null, title);
			} else {
				pU.load_atag_url(href, title);
			}
		});

		$(document).on('click', '.PopupControl', function () {
			var p = standardPicker($(this).attr('popupclass'));
			if (p && p.setCurrentinstance_Show) { p.setCurrentinstance_Show(this); }
		});

		// a form reset puts back the picked records' display text the page came with
		$(document).on('reset', 'form', function () {
			$(this).find('.popupdisplay').each(function () {
				var d = $(this);
				if (d.data('pu-initial') != null) { setTimeout(function () { d.html(d.data('pu-initial')); }, 0); }
			});
		});

		$(document).on('click', '.mdicell [data-mdi]', function () {
			if ($(this).attr('data-mdi') === 'close') { pU.removeMDI(this); } else { pU.toggleMaximiseMDI(this); }
		});

		$('<style>'
			+ '.mdicell.pu-maximised{position:fixed;top:0;left:0;right:0;bottom:0;z-index:1040;margin:0;overflow:auto}'
			+ '.pu-docframe{width:100%;min-height:400px;border:0}'
			+ '#pu-alerts{position:fixed;top:10px;right:10px;z-index:2000;max-width:420px}'
			+ '.pu-overlay{position:fixed;top:0;left:0;right:0;bottom:0;z-index:3000;background:rgba(0,0,0,.6);padding-top:15%}'
			+ '.pu-overlay .login-box-body{width:320px;margin:0 auto}'
			+ '.pu-filterrow input.filter{height:22px;padding:1px 4px}'
			+ '</style>').appendTo('head');
	}
}(jQuery));

// ---- global helpers the pages' scripts call ----
function $$(id) { return document.getElementById(id); }
function $$$(id) { var e = document.getElementById(id); return e ? (e.value === undefined ? e.innerHTML : e.value) : ''; }
function console_log(x) { if (window.console) { console.log(x); } }

// Number out of a text such as "N 1,234.50" or "12%"; 0 when none.
function filter(v) {
	if (typeof v === 'number') { return isNaN(v) ? 0 : v; }
	var n = parseFloat(String(v == null ? '' : v).replace(/&#?\w+;/g, '').replace(/[^0-9.\-]/g, ''));
	return isNaN(n) ? 0 : n;
}
function filter2(v) { return filter(v); }
// The same, keeping a "%" that the value holds: the rate pages read such a rate as a percentage.
function filter3(v) { return String(v).indexOf('%') > -1 ? filter(v) + '%' : filter(v); }
function filterAlphaNumeric(v) { return String(v == null ? '' : v).replace(/[^A-Za-z0-9]/g, ''); }
String.prototype.ATOZatoz_0to9 = function () { return filterAlphaNumeric(this); };
function todecimal(v, places) { var p = Math.pow(10, places == null ? 2 : places); return Math.round(filter(v) * p) / p; }
function format(v, places) {
	var n = todecimal(v, places == null ? 2 : places), parts = Math.abs(n).toFixed(places == null ? 2 : places).split('.');
	parts[0] = parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, ',');
	return (n < 0 ? '-' : '') + parts.join('.');
}
function formatcomma(v) { return format(v); }
function getcomboattr(sel, name) {
	if (sel && !sel.options && sel.getAttribute) { return sel.getAttribute(name) == null ? '' : sel.getAttribute(name); } // a lone currency stands as an input with the attributes
	if (!sel || !sel.options || sel.selectedIndex < 0) { return ''; }
	var o = sel.options[sel.selectedIndex], v = o.getAttribute(name);
	return v == null ? '' : v;
}
function getelementattr(el, name) { return getcomboattr(el, name); }
function getcombolabel(sel) { return sel && sel.options && sel.selectedIndex >= 0 ? sel.options[sel.selectedIndex].text : ''; }
// The currency picker (BaseServlet.appendCurrencyPicker): a picked currency (changed 1) sets the transaction's
// rate in <prefix>ToGCRate; at load (0) the rate the page wrote stays.
function TransactionCurrencyChanged(prefix, currencyId, name, symbol, rate, changed) {
	if (changed == 1) { jQuery('#' + prefix + 'ToGCRate').val(rate); }
}
// The new-password box: 20 for each rule the page states that the password meets, kept as password_score.
function checkPasswordVal(input, spanSelector) {
	var v = input.value, s = 0;
	jQuery.each([/.{8}/, /[A-Z]/, /[a-z]/, /[0-9]/, /[^A-Za-z0-9]/], function (i, r) { if (r.test(v)) { s += 20; } });
	jQuery(input).attr('password_score', s);
	jQuery(spanSelector).text((s < 50 ? 'Weak' : s < 100 ? 'Medium' : 'Strong') + ' (' + s + ')');
}
function toggleHide(id) { jQuery('#' + id).hide(); }
function toggleShow(id) { jQuery('#' + id).show(); }
function toggleDiv(id) { jQuery('#' + id).toggle(); }
// Removes the element's classes that start with prefix (a theme's "skin-...").
jQuery.fn.removeClassPrefix = function (prefix) { return this.removeClass(function (i, cls) { return jQuery.grep(cls.split(/\s+/), function (c) { return c.indexOf(prefix) === 0; }).join(' '); }); };
function doonenter(e, fn) {
	e = e || window.event;
	if ((e.keyCode || e.which) === 13) { if (e.preventDefault) { e.preventDefault(); } fn(); return false; }
	return true;
}
// The element as a panel over the page (the visual writers' extra fields); the caller shows it.
function setabsposition(el) {
	return jQuery(el).addClass('modal-content').css({ position: 'fixed', top: '10%', left: '50%', width: '460px', padding: '10px 30px', maxWidth: '96%', maxHeight: '80%', overflowY: 'auto', transform: 'translateX(-50%)', zIndex: 1050 });
}
function loadPrintPop(url, title) { return pU.load_atag_url(url, title); }
function setCookie(name, value, days) {
	var d = new Date();
	d.setTime(d.getTime() + (days || 0) * 86400000);
	document.cookie = name + '=' + encodeURIComponent(value) + ';expires=' + d.toUTCString() + ';path=/';
}
function trigershowsidemenu() { jQuery('body').toggleClass('sidebar-open'); }

// ---- charts (Chart.js, loaded by the page shell) of a page's data table ----
// The table's first row names the columns, its first column the rows; hidden columns (class
// "hide") and the footer are left out; the other cells are read as numbers.
function chartTableData(table) {
	var t = jQuery(table).first(), heads = [], rows = [];
	if (!t.is('table')) { t = t.find('table').first(); }
	var trs = t.find('tr').filter(function () { return !jQuery(this).closest('tfoot').length && jQuery(this).closest('table')[0] === t[0]; });
	var head = t.find('thead tr').first();
	if (!head.length) { head = trs.first(); }
	var keep = [];
	head.children().each(function (i) {
		if (i === 0 || !jQuery(this).hasClass('hide')) { keep.push(i); heads.push(jQuery.trim(jQuery(this).text())); }
	});
	trs.not(head).each(function () {
		var cells = jQuery(this).children('td');
		if (!cells.length) { return; }
		rows.push(jQuery.map(keep, function (i) { return [jQuery.trim(cells.eq(i).text())]; }));
	});
	return { heads: heads, rows: rows };
}
var chartColors = ['#3c8dbc', '#f39c12', '#00a65a', '#dd4b39', '#605ca8', '#39cccc', '#d81b60', '#ff851b', '#001f3f', '#3d9970', '#85144b', '#b5bbc8'];
function chartCanvas(targetId, w, h) {
	var c = jQuery('<canvas></canvas>').attr({ width: Math.round(filter(w)) || 700, height: Math.round(filter(h)) || 400 });
	jQuery(document.getElementById(targetId)).removeClass('hide').empty().append(c);
	return c[0].getContext('2d');
}
function drawTableChart(type, fill, table, targetId, w, h, titleY, titleX, title) {
	if (!window.Chart) { return null; }
	var d = chartTableData(table), sets = [];
	for (var j = 1; j < d.heads.length; j++) {
		sets.push({ label: d.heads[j], data: jQuery.map(d.rows, function (r) { return filter(r[j]); }), fill: fill, lineTension: 0,
			borderColor: chartColors[(j - 1) % chartColors.length], backgroundColor: chartColors[(j - 1) % chartColors.length] + (fill ? '66' : '') });
	}
	var axis = function (label) { return [{ scaleLabel: { display: !!label, labelString: label || '' } }]; };
	return new Chart(chartCanvas(targetId, w, h), { type: type,
		data: { labels: jQuery.map(d.rows, function (r) { return r[0]; }), datasets: sets },
		options: { responsive: false, animation: false, title: { display: !!title, text: title || '' },
			scales: { xAxes: axis(titleX), yAxes: [jQuery.extend(axis(titleY)[0], { ticks: { beginAtZero: true } })] } } });
}
function drawLineChart(table, targetId, w, h, titleY, titleX, title) { return drawTableChart('line', false, table, targetId, w, h, titleY, titleX, title); }
function drawAreaChart(table, targetId, w, h, titleY, titleX, title) { return drawTableChart('line', true, table, targetId, w, h, titleY, titleX, title); }
// A pie of the second column, one slice a row.
function drawPieChart(table, targetId, w, h, title) {
	if (!window.Chart) { return null; }
	var d = chartTableData(table);
	return new Chart(chartCanvas(targetId, w, h), { type: 'pie',
		data: { labels: jQuery.map(d.rows, function (r) { return r[0]; }),
			datasets: [{ data: jQuery.map(d.rows, function (r) { return filter(r[1]); }), backgroundColor: jQuery.map(d.rows, function (r, i) { return chartColors[i % chartColors.length]; }) }] },
		options: { responsive: false, animation: false, title: { display: !!title, text: title || '' } } });
}
// A financial summary: one bar a column (receipts, expenses, ...), one set of bars a row (a day or a currency).
function drawTFSChart(table, targetId, w, h, title) {
	if (!window.Chart) { return null; }
	var d = chartTableData(table);
	var sets = jQuery.map(d.rows, function (r, i) {
		return [{ label: r[0], data: jQuery.map(r.slice(1), function (v) { return filter(v); }), backgroundColor: chartColors[i % chartColors.length] }];
	});
	return new Chart(chartCanvas(targetId, w, h), { type: 'bar', data: { labels: d.heads.slice(1), datasets: sets },
		options: { responsive: false, animation: false, title: { display: !!title, text: title || '' }, scales: { yAxes: [{ ticks: { beginAtZero: true } }] } } });
}
